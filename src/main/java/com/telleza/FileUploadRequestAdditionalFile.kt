/*
 * One extra multipart file part, uploaded after the main file.
 */
package com.telleza

class FileUploadRequestAdditionalFile constructor(
    val filePath: String,
    val fileName: String,
    val mimeType: String,
    val headers: HashMap<String, String>?
)
