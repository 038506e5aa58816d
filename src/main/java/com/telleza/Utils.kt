/*
 * Turns a path string, whether plain or a file URI, into a File for its path part.
 */
package com.telleza

import android.net.Uri
import java.io.File

fun fileFromPath(path: String): File {
    val uri = Uri.parse(path)
    return File(uri.path)
}
