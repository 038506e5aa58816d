/*
 * Streams one main file and any additional files to an HTTP endpoint as a single chunked
 * multipart/form-data body, while those files may still be growing on disk. Construction sets up
 * the connection, writes the first part's headers and runs the first tick. Each tick reads the
 * bytes available now, writes them, reports progress and schedules the next tick 500 ms later.
 * When a read returns nothing and the current file has been marked completed through
 * fileCompleted, the loop switches to the next additional file or closes the body, reads the
 * response and reports it. The disposing flag stops further ticks after cancel, error or
 * completion.
 */
package com.telleza

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import kotlin.math.min

/**
 * Low level file uploader implementation.
 */
class FileUpload constructor(private val request: FileUploadRequest, private val delegate: FileUploadDelegate) {
    companion object {
        private const val CRLF = "\r\n"
        /**
         * Upper bound for one read; each tick allocates min(available, 5 MB), so a 12 MB backlog
         * is sent over three ticks.
         */
        private const val BUFFER_SIZE = 1024 * 1024 * 5 // 5 MB
        /**
         * Passed to setChunkedStreamingMode so the body can be sent without knowing its total
         * length, which a still-growing file cannot give.
         */
        private const val CHUNK_SIZE = 1024 * 10 // 10 KB
        /**
         * Delay in milliseconds between ticks, used by nextTick.
         */
        private const val TICK_DELAY = 500
    }

    /**
     * A new random boundary for each upload; it opens every part and, followed by "--", ends the
     * body.
     */
    private val boundary: String = "----------${UUID.randomUUID()}"

    private val url: URL = URL(request.url)
    private val connection: HttpURLConnection = url.openConnection() as HttpURLConnection

    private var file: File
    private var fileInputStream: FileInputStream? = null
    /**
     * Running total over the main and all additional files, because it is never reset when
     * switching files; progress reports it in KB.
     */
    private var fileBytesWritten: Long = 0
    /**
     * Set only when the request says the file is ready; otherwise it stays null, so no
     * Content-Length is written and progress gets a null size.
     */
    private var fileSize: Long? = null
    private var fileComplete: Boolean
    /**
     * One flag per entry of request.additionalFiles, at the same index, and each starts as
     * request.fileReady.
     */
    private val additionalFileCompleted: Array<Boolean>
    /**
     * Null while the main file is being read; otherwise the index of the additional file being
     * read.
     */
    private var currentAdditionalFileIndex: Int? = null
    private val outputStream: DataOutputStream
    private var disposing = false

    /**
     * Mark the file that is being uploaded as completed.
     */
    fun fileCompleted(additionalFileIndex: Int?) {
        // The index must be within additionalFiles, or the array access throws
        // ArrayIndexOutOfBoundsException.
        if (additionalFileIndex != null) {
            additionalFileCompleted[additionalFileIndex] = true
        } else {
            fileComplete = true
        }
    }

    /**
     * Cancel the upload and dispose the object.
     */
    fun cancelUpload() {
        dispose()
    }

    /**
     * Completion flag of whichever file tick is reading now, chosen by currentAdditionalFileIndex.
     */
    private val currentFileCompleted: Boolean
        get() {
            val additionalFileIndex = currentAdditionalFileIndex
            return if (additionalFileIndex != null) additionalFileCompleted[additionalFileIndex] else fileComplete
        }

    init {
        connection.doInput = true
        connection.doOutput = true
        connection.useCaches = false
        connection.setChunkedStreamingMode(CHUNK_SIZE) // Force to chunk the request
        connection.requestMethod = request.method
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=${boundary}")

        // Applied after Content-Type, so a "Content-Type" entry in these headers replaces the
        // multipart value.
        request.headers?.forEach { (key, value) ->
            connection.setRequestProperty(key, value)
        }

        this.file = fileFromPath(this.request.filePath)
        // Unless fileReady is set, the main file stays open for reading until fileCompleted(null)
        // is called.
        this.fileComplete = request.fileReady

        if (this.request.fileReady) {
            this.fileSize = this.file.length()
        }

        // Getting the output stream connects, so every request property must already be set; it
        // can throw IOException, which FileUploader turns into a rejected promise.
        outputStream = DataOutputStream(connection.outputStream)

        val additionalFilesArraySize = request.additionalFiles?.size ?: 0
        additionalFileCompleted = Array(additionalFilesArraySize) { request.fileReady }

        // Only the main part can get a Content-Length, and only when fileSize is known.
        writeHeaders(this.request.fileName, this.request.mimeType, this.fileSize, null)
        // The first tick runs on the constructor's thread; later ticks run on Timer threads.
        tick()
    }

    /**
     * Controls the upload process and keeps sending partial chunks
     * of data while we have bytes available from the source file.
     * It keeps the task alive until all bytes have been sent.
     */
    private fun tick() {
        if (disposing) return
        // Opens the current file lazily; moveToNextAdditionalFile resets this to null so the next
        // file is opened here.
        val fis = this.fileInputStream ?: run {
            // A file that does not exist yet is polled until it exists or is marked completed; a
            // missing file that is already completed fails with FileNotFoundException.
            if (!this.file.exists() && !currentFileCompleted) {
                nextTick()
                return
            }

            try {
                val fileInputStream = FileInputStream(this.file)
                this.fileInputStream = fileInputStream
                fileInputStream
            } catch (error: FileNotFoundException) {
                error(error)
                return
            }
        }

        try {
            // available() counts the bytes that can be read now; for a file still being appended
            // this is what has been written past the read position.
            val bytesAvailable = fis.available()
            val bufferSize = min(bytesAvailable, BUFFER_SIZE)
            val buffer = ByteArray(bufferSize)

            // Read file
            val bytesRead = fis.read(buffer, 0, bufferSize)
            if (bytesRead > 0) {
                outputStream.write(buffer, 0, bytesRead)
                fileBytesWritten += bytesRead
                // Integer division by 1024: 3,145,728 bytes sent gives 3072, and a size of
                // 5,000,000 bytes gives 4882.
                delegate.onUploadProgress((fileBytesWritten / 1024).toInt(), this.fileSize?.let { (it / 1024).toInt() })
                nextTick()

            } else if (currentFileCompleted) {
                // No new bytes and the file is complete, so the loop moves to the next additional
                // file, or finishes when none are left.
                if (!moveToNextAdditionalFile()) {
                    completeRequest()
                }
            } else {
                // No new bytes yet, but more may still arrive, so poll again.
                nextTick()
            }
        } catch (error: IOException) {
            error(error)
        }
    }

    /**
     * Writes one part header: the boundary line, Content-Disposition with fileName as both field
     * name and filename, Content-Type, any extra headers, an optional Content-Length, then the
     * blank line before the data.
     */
    private fun writeHeaders(fileName: String, mimeType: String, fileSize: Long?, headers: HashMap<String, String>?) {
        outputStream.writeBytes("--" + boundary + CRLF)
        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\"; filename=\"" + fileName + "\"" + CRLF)
        outputStream.writeBytes("Content-Type: $mimeType$CRLF")

        headers?.forEach { entry ->
            outputStream.writeBytes("${entry.key}: ${entry.value}$CRLF")
        }

        fileSize?.let {
            outputStream.writeBytes("Content-Length: $it$CRLF")
        }

        outputStream.writeBytes(CRLF)
    }

    /**
     * Returns true after switching to the next additional file, false when there are none or the
     * last one is done; with two additional files the index goes null→0, 0→1, then false.
     */
    private fun moveToNextAdditionalFile(): Boolean {
        val additionalFiles = this.request.additionalFiles ?: return false
        val currentFileIndex = this.currentAdditionalFileIndex
        val lastFileIndex = additionalFiles.count() - 1

        if ((currentFileIndex ?: -1) < lastFileIndex) {
            this.currentAdditionalFileIndex = (this.currentAdditionalFileIndex ?: -1) + 1
            this.currentAdditionalFileIndex?.let {
                val additionalFile = additionalFiles[it]
                this.file = fileFromPath(additionalFile.filePath)
                this.fileInputStream = null

                // Ends the previous part's data before the next boundary line.
                outputStream.writeBytes(CRLF)
                writeHeaders(additionalFile.fileName, additionalFile.mimeType, null, additionalFile.headers)
                // Starts reading the new file at once; returning true keeps the calling tick from
                // completing the request.
                tick()
                return true
            }
        }
        return false
    }

    private fun completeRequest() {
        // Closing boundary; after it, no more parts can be added.
        outputStream.writeBytes(CRLF + "--" + boundary + "--" + CRLF)

        // Blocks until the server sends its status line.
        val status = connection.responseCode
        // 2xx responses are read from inputStream, all others from errorStream.
        val stream = if (status in 200..299) {
            BufferedInputStream(connection.inputStream)
        } else {
            BufferedInputStream(connection.errorStream)
        }

        val result = ByteArrayOutputStream()
        // Reads byte by byte until -1; the buffered stream groups the underlying reads.
        var i = stream.read()
        while (i != -1) {
            result.write(i)
            i = stream.read()
        }

        val bodyText = result.toString("UTF-8")
        // The delegate is notified before the connection is released.
        delegate.onUploadComplete(FileUploadResponse(status, bodyText))
        dispose()
    }

    /**
     * Idempotent: only the first call disconnects and closes, and setting disposing stops any
     * pending tick.
     */
    private fun dispose() {
        if (this.disposing) {
            return
        } else {
            this.disposing = true
        }

        connection.disconnect()
        try {
            fileInputStream?.close()
        } catch (_: IOException) {}
        try {
            outputStream.close()
        } catch (_: Exception) {}
    }

    private fun error(error: Exception) {
        // Disposing first keeps further ticks from running before the error is reported.
        dispose()
        delegate.onUploadError(error)
    }

    /**
     * Each call creates a new Timer and runs one tick on its thread after TICK_DELAY ms.
     */
    private fun nextTick() {
        val timer = Timer()
        val timerTask = object : TimerTask() {
            override fun run() {
                tick()
            }
        }
        timer.schedule(timerTask, TICK_DELAY.toLong())
    }
}
