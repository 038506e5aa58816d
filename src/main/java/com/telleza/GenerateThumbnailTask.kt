/*
 * Builds a video thumbnail for a file on a background thread and passes it to the callback on the
 * main thread, unless the task was cancelled. From API 29 (Q) it uses the size-based API with a
 * cancellation signal; earlier versions use MINI_KIND from the path. Failures are logged and yield
 * null, and then the callback is not called.
 */
package com.telleza

import android.graphics.Bitmap
import android.media.ThumbnailUtils
import android.os.AsyncTask
import android.os.Build
import android.os.CancellationSignal
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import java.io.File

class GenerateThumbnailTask(private val file: File, private val size: Size, private val callback: (Bitmap) -> Unit) : AsyncTask<Void, Void, Bitmap?>() {
    /**
     * Passed only to the API 29+ call; onCancelled triggers it.
     */
    private val cancellationSignal = CancellationSignal()

    override fun doInBackground(vararg voids: Void?): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ThumbnailUtils.createVideoThumbnail(file, size, cancellationSignal)
            } else {
                ThumbnailUtils.createVideoThumbnail(file.absolutePath, MediaStore.Video.Thumbnails.MINI_KIND)
            }
        } catch (e: Throwable) {
            // Catches Throwable, so errors of any kind just produce no thumbnail.
            Log.w("generate_thumbnail", e.message)
        }
        return bitmap
    }

    override fun onPostExecute(result: Bitmap?) {
        super.onPostExecute(result)
        result?.let {
            // A cancelled task never delivers its thumbnail, even when one was created.
            if (!isCancelled) {
                callback.invoke(it)
            }
        }
    }

    override fun onCancelled() {
        super.onCancelled()
        cancellationSignal.cancel()
    }
}
