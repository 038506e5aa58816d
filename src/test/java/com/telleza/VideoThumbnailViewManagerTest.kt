package com.telleza

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.widget.ImageView
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ThemedReactContext
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(RobolectricTestRunner::class)
class VideoThumbnailViewManagerTest {
    private val context = ReactApplicationContext(RuntimeEnvironment.getApplication())
    private val viewManager = ReactNativeMediaPackage().createViewManagers(context).single() as VideoThumbnailViewManager
    private val view = viewManager.createView(ThemedReactContext(context))
    private val frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    init {
        ShadowMediaMetadataRetriever.addMetadata("/videos/a.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64")
        ShadowMediaMetadataRetriever.addMetadata("/videos/a.mp4", MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48")
        ShadowMediaMetadataRetriever.addMetadata("/videos/a.mp4", MediaMetadataRetriever.METADATA_KEY_DURATION, "4000")
        ShadowMediaMetadataRetriever.addFrame("/videos/a.mp4", 2_000_000, frame)
    }

    private fun showThumbnail(vararg props: Pair<String, Any?>) {
        viewManager.updateProperties(view, JavaOnlyMap(*props))
        view.generateThumbnailTask?.get(10, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun showsTheVideoFrameUntilDropped() {
        showThumbnail("videoFilePath" to "file:///videos/a.mp4", "thumbnailWidth" to 100, "thumbnailHeight" to 80)

        assertTrue(frame.sameAs((view.drawable as BitmapDrawable).bitmap))
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.scaleType)
        viewManager.onDropViewInstance(view)
        assertTrue(view.generateThumbnailTask!!.isCancelled)
    }

    @Test
    fun showsNothingWithoutAllPropsOrAThumbnail() {
        showThumbnail("videoFilePath" to "/videos/a.mp4", "thumbnailWidth" to 100)
        assertNull(view.generateThumbnailTask)

        showThumbnail("thumbnailHeight" to 40)
        assertNull(view.drawable)
        assertTrue(ShadowLog.getLogsForTag("generate_thumbnail").isNotEmpty())
    }
}
