/*
 * HTTP status and UTF-8 body text returned by a finished upload.
 */
package com.telleza

class FileUploadResponse constructor(
    val statusCode: Int,
    val body: String
)
