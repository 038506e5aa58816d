package com.telleza

/**
 * Describes the request that will start generating the file upload task
 */
class FileUploadRequest constructor(
    val url: String,
    method: String?,
    val filePath: String,
    val fileName: String,
    fileReady: Boolean?,
    val mimeType: String,
    val headers: HashMap<String, String>?,
    val additionalFiles: Array<FileUploadRequestAdditionalFile>?
) {
    /**
     * Defaults are POST and not ready. A file that is not ready may still grow until it is marked
     * complete.
     */
    val method: String
    val fileReady: Boolean

    init {
        this.method = method ?: "POST"
        this.fileReady = fileReady ?: false
    }
}
