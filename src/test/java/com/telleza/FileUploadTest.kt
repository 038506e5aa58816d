/*
 * Checks the module's upload against a local UploadServer and records every device event it emits.
 * The server answers a POST with one line per multipart part, so each test compares that text with
 * the parts it expects. The tests cover files that are ready at once, files still being written
 * that the test later marks complete, cancellation followed by a fresh upload, and ways the
 * promise can settle on failure.
 */
package com.telleza

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import uploadserver.UploadServer

@RunWith(RobolectricTestRunner::class)
class FileUploadTest {
    private val server = UploadServer()
    private val dir = Files.createTempDirectory("upload").toFile()
    private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
    /**
     * The emitter is registered before the module is created, and each event is stored as its name
     * with a HashMap copy of its data.
     */
    private val module = ReactApplicationContext(RuntimeEnvironment.getApplication()).let { context ->
        context.jsModules[RCTDeviceEventEmitter::class.java] =
            RCTDeviceEventEmitter { name, data -> events.add(name to (data as ReadableMap).toHashMap()) }
        ReactNativeMediaPackage().createNativeModules(context).single() as ReactNativeMediaModule
    }

    @After
    fun tearDown() {
        server.stop()
        dir.deleteRecursively()
    }

    /**
     * Each byte is its own index, truncated to a byte, so a file's length equals the size given.
     */
    private fun file(name: String, size: Int) = File(dir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * Extra fields come after the defaults, and hashMapOf keeps the last value for a key, so a
     * field such as "url" replaces the default.
     */
    private fun upload(file: File, vararg fields: Pair<String, Any?>) = FuturePromise().also {
        module.upload(JavaOnlyMap("url" to server.url, "filePath" to file.path, "fileName" to file.name, "mimeType" to "video/mp4", *fields), it)
    }

    /**
     * Each part the server answers with begins with its Content-Disposition header, so each
     * expected part line gets that prefix.
     */
    private fun body(vararg parts: String) = parts.joinToString("") { "Content-Disposition: form-data; $it\n" }

    @Test
    fun uploadsReadyFilesWithTheirHeaders() {
        val additionalFile = JavaOnlyMap("filePath" to file("b.txt", 5).path, "fileName" to "b.txt", "mimeType" to "text/plain", "headers" to JavaOnlyMap("X-Part" to "b"))
        val promise = upload(file("a.mp4", 15000), "method" to "POST", "fileReady" to true,
            "headers" to JavaOnlyMap("Authorization" to "token"), "additionalFiles" to JavaOnlyArray(additionalFile))

        val response = (promise.get(10, TimeUnit.SECONDS) as ReadableMap).toHashMap()
        // Only the ready main file carries a Content-Length header; the additional file's X-Part
        // header shows up in its part.
        assertEquals(mapOf("statusCode" to 200, "body" to body(
            "name=\"a.mp4\"; filename=\"a.mp4\"; Content-Type: video/mp4; Content-Length: 15000; bytes=15000",
            "name=\"b.txt\"; filename=\"b.txt\"; Content-Type: text/plain; X-Part: b; bytes=5"
        )), response)
        // 15000 bytes is 14.6 KB, which is reported as 14 for both values, so the sizes are
        // truncated to whole kilobytes.
        assertEquals("uploadProgress" to mapOf("uploadedKBytes" to 14, "sizeInKBytes" to 14), events.first())
    }

    @Test
    fun uploadsFilesWhileTheyAreWritten() {
        // The recording does not exist yet when the upload starts; it is created and grown while
        // the upload waits.
        val recording = File(dir, "a.mp4")
        val additionalFile = JavaOnlyMap("filePath" to "file://${dir.path}/b.txt", "fileName" to "b.txt", "mimeType" to "text/plain")
        val promise = upload(recording, "additionalFiles" to JavaOnlyArray(additionalFile))
        Thread.sleep(700)
        recording.writeBytes(ByteArray(2048))
        Thread.sleep(700)
        recording.appendBytes(ByteArray(2048))
        file("b.txt", 3)
        Thread.sleep(700)
        module.uploadingFileCompleted()
        Thread.sleep(1500)
        // Marking only the main file complete is not enough; the promise stays open until every
        // additional file is marked too.
        assertFalse(promise.isDone)

        module.additionalUploadingFileCompleted(0)
        assertEquals(body(
            "name=\"a.mp4\"; filename=\"a.mp4\"; Content-Type: video/mp4; bytes=4096",
            "name=\"b.txt\"; filename=\"b.txt\"; Content-Type: text/plain; bytes=3"
        ), (promise.get(10, TimeUnit.SECONDS) as ReadableMap).getString("body"))
        // Progress follows the file as it grows: 2048 bytes gives 2 KB, 4096 bytes gives 4 KB, and
        // 4 is reported again after that.
        assertEquals(listOf(2, 4, 4), events.map { it.second["uploadedKBytes"] })
        // While a file is still being written, no event carries a total size.
        assertTrue(events.all { it.first == "uploadProgress" && "sizeInKBytes" !in it.second })
    }

    @Test
    fun cancelDropsTheUploadAndANewOneWorks() {
        // With fileReady false the upload waits for a completion signal, so it is still open when
        // cancelled 200 ms later.
        val cancelled = upload(file("a.mp4", 2048), "fileReady" to false)
        Thread.sleep(200)
        module.cancelFileUpload()

        val next = upload(file("c.mp4", 1024), "fileReady" to true, "additionalFiles" to JavaOnlyArray())
        assertEquals(200, (next.get(10, TimeUnit.SECONDS) as ReadableMap).toHashMap()["statusCode"])
        Thread.sleep(500)
        // A cancelled CompletableFuture throws CancellationException from get directly, not
        // wrapped in an ExecutionException.
        assertTrue(runCatching { cancelled.get(0, TimeUnit.SECONDS) }.exceptionOrNull() is CancellationException)
        // The server answered only the second upload with 200, so the cancelled one never
        // completed a request.
        assertEquals(listOf(body("name=\"c.mp4\"; filename=\"c.mp4\"; Content-Type: video/mp4; Content-Length: 1024; bytes=1024")), server.answers)
    }

    @Test
    fun failedUploadsSettleThePromise() {
        // A directory as the file path is expected to reject with FileNotFoundException, wrapped
        // by get in an ExecutionException.
        val unreadable = upload(dir, "fileReady" to true)
        val error = runCatching { unreadable.get(10, TimeUnit.SECONDS) }.exceptionOrNull()
        assertTrue(error is ExecutionException && error.cause is FileNotFoundException)

        val missing = runCatching { upload(File(dir, "missing.mp4"), "fileReady" to true).get(10, TimeUnit.SECONDS) }.exceptionOrNull()
        assertTrue(missing?.cause is FileNotFoundException)

        // A url with no scheme replaces the server's url and is expected to reject with
        // MalformedURLException.
        val malformed = runCatching { upload(file("a.mp4", 10), "url" to "localhost/upload").get(10, TimeUnit.SECONDS) }.exceptionOrNull()
        assertTrue(malformed?.cause is MalformedURLException)

        val refused = upload(file("a.mp4", 10), "method" to "PUT", "fileReady" to true)
        // A non-2xx answer still resolves the promise, with the status code and the server's text
        // as the body.
        assertEquals(mapOf("statusCode" to 405, "body" to "PUT is not allowed\n"), (refused.get(10, TimeUnit.SECONDS) as ReadableMap).toHashMap())
    }
}
