/*
 * Receives upload progress in kilobytes; the size is null when unknown.
 */
package com.telleza

interface FileUploaderDelegate {
    fun uploadProgress(kbytesSent: Int, kbytesSize: Int?)
}
