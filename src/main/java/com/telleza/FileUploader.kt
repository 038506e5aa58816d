/*
 * Turns React Native calls into FileUpload work: upload parses a ReadableMap into a
 * FileUploadRequest, keeps the promise and starts a FileUpload with itself as delegate. FileUpload
 * callbacks resolve or reject that promise and forward progress to the FileUploaderDelegate. It
 * tracks only one upload at a time, and complete clears both references after success, error or
 * cancel.
 */
package com.telleza

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import java.io.IOException
import java.util.concurrent.CancellationException

class FileUploader(delegate: FileUploaderDelegate) : FileUploadDelegate {
    private val delegate: FileUploaderDelegate
    /**
     * Only one promise is held; a new upload call overwrites it.
     */
    private var currentPromise: Promise? = null
    private var currentUpload: FileUpload? = null

    init {
        this.delegate = delegate
    }

    fun fileCompleted(additionalFileIndex: Int?) {
        currentUpload?.fileCompleted(additionalFileIndex)
    }

    /**
     * The upload is disposed, so it makes no further callback; the promise is rejected here
     * instead.
     */
    fun cancel() {
        currentUpload?.cancelUpload()
        currentPromise?.reject(CancellationException("Upload cancelled"))
        complete()
    }

    fun upload(uploadRequest: ReadableMap, promise: Promise) {
        currentPromise = promise
        // Any exception from these optional lookups becomes null, and FileUploadRequest then
        // defaults method to "POST" and fileReady to false.
        val method: String? = try {
            uploadRequest.getString("method")
        } catch (_: Exception) {
            null
        }

        val fileReady: Boolean? = try {
            uploadRequest.getBoolean("fileReady")
        } catch (_: Exception) {
            null
        }

        val rawAdditionalFiles: ReadableArray? = try {
            uploadRequest.getArray("additionalFiles")
        } catch (_: Exception) {
            null
        }
        // Each entry must be a map with filePath, fileName and mimeType; `!!` throws
        // NullPointerException when one is missing, and that escapes upload because only
        // IOException is caught below.
        val additionalFiles: Array<FileUploadRequestAdditionalFile>? = rawAdditionalFiles?.run {
            Array(this.size()) { i ->
                val additionalFileProperties = this.getMap(i)
                FileUploadRequestAdditionalFile(
                    filePath = additionalFileProperties?.getString("filePath")!!,
                    fileName = additionalFileProperties.getString("fileName")!!,
                    mimeType = additionalFileProperties.getString("mimeType")!!,
                    headers = getStringToStringHashmapFromMapProperty(additionalFileProperties, "headers")
                )
            }
        }

        // url, filePath, fileName and mimeType are required in the same way.
        val request = FileUploadRequest(
            url = uploadRequest.getString("url")!!,
            method = method,
            filePath = uploadRequest.getString("filePath")!!,
            fileName = uploadRequest.getString("fileName")!!,
            fileReady = fileReady,
            mimeType = uploadRequest.getString("mimeType")!!,
            headers = getStringToStringHashmapFromMapProperty(uploadRequest, "headers"),
            additionalFiles = additionalFiles
        )

        // IOException from the FileUpload constructor, including MalformedURLException for a bad
        // url, rejects the promise.
        try {
            this.currentUpload = FileUpload(request, this)
        } catch (error: IOException) {
            onUploadError(error)
        }
    }

    override fun onUploadProgress(kbytesSent: Int, kbytesSize: Int?) {
        delegate.uploadProgress(kbytesSent, kbytesSize)
    }

    /**
     * Resolves for any HTTP status, so callers must check statusCode to tell success from a server
     * error.
     */
    override fun onUploadComplete(response: FileUploadResponse) {
        val map = Arguments.createMap()
        map.putInt("statusCode", response.statusCode)
        map.putString("body", response.body)
        currentPromise?.resolve(map)
        complete()
    }

    override fun onUploadError(error: Exception) {
        currentPromise?.reject(error)
        complete()
    }

    /**
     * Returns an empty map when the property is missing or not a map; non-string values are
     * dropped.
     */
    private fun getStringToStringHashmapFromMapProperty(map: ReadableMap, property: String): HashMap<String, String> {
        val hashMap: HashMap<String, String> = hashMapOf()
        val rawHeaders: ReadableMap? = try {
            map.getMap(property)
        } catch (_: Exception) {
            null
        }
        rawHeaders?.toHashMap()?.forEach { (key, value) ->
            if (value is String) {
                hashMap[key] = value
            }
        }
        return hashMap
    }

    private fun complete() {
        currentUpload = null
        currentPromise = null
    }
}
