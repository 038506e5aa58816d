/*
 * Checks the thumbnail view against a video frame registered with the retriever's shadow. One test
 * sets all props and expects that frame, scaled with CENTER_CROP, then expects the task to be
 * cancelled when the view is dropped. The other sets props in two calls and expects no task while
 * one is missing, and no picture but a log entry once all are set.
 */
package com.telleza

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailViewManagerTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val viewManager = ReactNativeMediaPackage().createViewManagers(context).single() as VideoThumbnailViewManager
    private val view = viewManager.createView(ThemedReactContext(context))
    /**
     * A 64x48 frame, smaller than the 100x80 thumbnail asked for.
     */
    private val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    init {
        // Runs before each test, so the frame is registered by the time props are set.
        decodeVideo("/videos/a.mp4", frame)
    }

    @Test
    fun showsTheVideoFrameUntilDropped() {
        viewManager.setProps(view, "videoFilePath" to "file:///videos/a.mp4", "thumbnailWidth" to 100, "thumbnailHeight" to 80)

        assertTrue(frame.sameAs((view.drawable as BitmapDrawable).bitmap))
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
        viewManager.onDropViewInstance(view)
        assertTrue(view.generateThumbnailTask!!.isCancelled)
    }

    @Test
    fun showsNothingWithoutAllPropsOrAThumbnail() {
        viewManager.setProps(view, "videoFilePath" to "/videos/a.mp4", "thumbnailWidth" to 100)
        // With the height missing, no thumbnail task is started.
        assertNull(view.generateThumbnailTask)

        // Props set in separate calls add up, so this call completes the set and starts a task
        // with the earlier path and width.
        viewManager.setProps(view, "thumbnailHeight" to 40)
        assertNull(view.drawable)
        assertTrue(ShadowLog.getLogsForTag("generate_thumbnail").isNotEmpty())
    }
}
