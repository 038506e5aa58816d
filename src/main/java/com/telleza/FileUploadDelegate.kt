/*
 * Callbacks reporting upload progress in kilobytes, the final response, or a failure.
 */
package com.telleza

interface FileUploadDelegate {
    fun onUploadProgress(kbytesSent: Int, kbytesSize: Int?)
    fun onUploadComplete(response: FileUploadResponse)
    fun onUploadError(error: Exception)
}
