/*
 * Runs the module and the view manager from a JVM test, steered by system properties, and prints
 * what a host would see. The upload path builds a request map from a comma-separated list of files
 * and calls the module with a FuturePromise. It then either cancels after a delay or signals file
 * completion, and prints how the promise settled. The thumbnail path registers a decoded frame for
 * a video path, sets the view's props and prints what the view shows. Device events emitted along
 * either path are printed.
 */
package com.telleza

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import com.facebook.react.uimanager.ThemedReactContext
import java.net.URLConnection
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import uploadserver.UploadServer

/** The promise that the host hands to a @ReactMethod, settled as a future. */
class FuturePromise : CompletableFuture<Any?>(), Promise {
    /**
     * complete makes get() return the value, so the caller can block on the promise with a
     * timeout.
     */
    override fun resolve(value: Any?) { complete(value) }
    /**
     * completeExceptionally makes get() throw an ExecutionException whose cause is this throwable,
     * which is why callers read .cause.
     */
    override fun reject(throwable: Throwable) { completeExceptionally(throwable) }
}

/** The device's decoder: gives the video at [path] the metadata of [frame], and [frame] as its middle frame. */
fun decodeVideo(path: String, frame: Bitmap) {
    // The width and height are taken from the frame itself, so the reported size always matches
    // the bitmap that is returned.
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "${frame.width}")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "${frame.height}")
    ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000")
    // With a 2000 ms duration the middle is 1000 ms, which is 1_000_000 microseconds, the unit
    // MediaMetadataRetriever frame times use.
    ShadowMediaMetadataRetriever.addFrame(path, 1_000_000, frame)
}

/** Sets the view's props as the UI manager does, then waits for its thumbnail task and for the main looper. */
fun VideoThumbnailViewManager.setProps(view: VideoThumbnailView, vararg props: Pair<String, Any?>) {
    // updateProperties calls each @ReactProp setter whose name matches a key, so only the props
    // passed here are set on this call.
    updateProperties(view, JavaOnlyMap(*props))
    // With no task (for example, props still incomplete) nothing is awaited, and get throws if the
    // task does not finish within 10 seconds.
    view.generateThumbnailTask?.get(10, TimeUnit.SECONDS)
    // Runs whatever is queued on the main looper, so work posted there is done before the caller
    // reads the view.
    shadowOf(Looper.getMainLooper()).idle()
}

/** The host's part: loads the package, then calls the module and the view manager as JavaScript and the UI manager do. */
@RunWith(RobolectricTestRunner::class)
class ReactNativeMediaExample {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val reactPackage = ReactNativeMediaPackage()

    @Test
    fun run() {
        // The emitter must be in jsModules before the module runs, because getJSModule looks it up
        // there and casts whatever it finds.
        context.jsModules[RCTDeviceEventEmitter::class.java] = RCTDeviceEventEmitter { name, data -> println("event $name $data") }
        // Either, both or neither part runs, depending on which properties are set; with neither,
        // the test does nothing.
        System.getProperty("files")?.let { upload(it.split(",")) }
        System.getProperty("video")?.let { showThumbnail(it) }
    }

    private fun upload(paths: List<String>) {
        val module = reactPackage.createNativeModules(context).single() as ReactNativeMediaModule
        val server = if (System.getProperty("url") == null) UploadServer() else null
        // An absent property counts as true; only the exact text "false" makes the module wait for
        // completion signals.
        val fileReady = System.getProperty("fileReady") != "false"
        val parts = paths.map { path ->
            val name = fileFromPath(path).name
            // Names whose type cannot be guessed get application/octet-stream.
            JavaOnlyMap("filePath" to path, "fileName" to name, "mimeType" to (URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"))
        }
        // The first path is the main file and the rest become additionalFiles; "method" is null
        // when its property is absent.
        val request = JavaOnlyMap(
            "url" to (System.getProperty("url") ?: server!!.url), "method" to System.getProperty("method"),
            "filePath" to paths[0], "fileName" to parts[0].getString("fileName"), "mimeType" to parts[0].getString("mimeType"),
            "fileReady" to fileReady, "additionalFiles" to JavaOnlyArray(*parts.drop(1).toTypedArray())
        )
        val promise = FuturePromise()
        module.upload(request, promise)
        // The value is a delay in milliseconds before cancelling, and toLong throws if it is not a
        // number.
        val cancel = System.getProperty("cancel")
        if (cancel != null) {
            Thread.sleep(cancel.toLong())
            module.cancelFileUpload()
            // Gives the module a second after the cancel before isDone is read.
            Thread.sleep(1000)
            println("cancelled; promise settled: ${promise.isDone}")
        } else {
            // When the files are not ready, the module is told after 3 s that the main file is
            // done, then each additional file by its index in additionalFiles: with 3 paths,
            // parts.indices.drop(1) is 1 and 2, giving indexes 0 and 1.
            if (!fileReady) {
                Thread.sleep(3000)
                module.uploadingFileCompleted()
                parts.indices.drop(1).forEach { module.additionalUploadingFileCompleted(it - 1) }
            }
            // A rejection prints the cause that get wraps in its ExecutionException; a timeout has
            // no cause and prints itself.
            println(runCatching { "resolved: ${promise.get(60, TimeUnit.SECONDS)}" }.getOrElse { "rejected: ${it.cause ?: it}" })
        }
        // Only a server made here is stopped; an outside url is left alone.
        server?.stop()
    }

    private fun showThumbnail(video: String) {
        val viewManager = reactPackage.createViewManagers(context).single() as VideoThumbnailViewManager
        // Sends Android log output to stdout, so the module's log lines appear next to this
        // output.
        ShadowLog.stream = System.out
        // The frame property must name a file that BitmapFactory can decode, because decodeVideo
        // reads the bitmap's width and height.
        decodeVideo(fileFromPath(video).absolutePath, BitmapFactory.decodeFile(System.getProperty("frame")))

        val view = viewManager.createView(ThemedReactContext(context))
        // Both size properties are required, since toInt fails on null.
        viewManager.setProps(view, "videoFilePath" to video,
            "thumbnailWidth" to System.getProperty("thumbnailWidth").toInt(), "thumbnailHeight" to System.getProperty("thumbnailHeight").toInt())
        // Any drawable that is not a BitmapDrawable is reported as showing nothing.
        val bitmap = (view.drawable as? BitmapDrawable)?.bitmap
        println(if (bitmap == null) "the view shows nothing" else "the view shows a ${bitmap.width}x${bitmap.height} bitmap, ${view.scaleType}")
        viewManager.onDropViewInstance(view)
        println("view dropped; task cancelled: ${view.generateThumbnailTask?.isCancelled}")
    }
}
