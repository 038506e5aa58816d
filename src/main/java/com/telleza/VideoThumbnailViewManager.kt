/*
 * Exposes the thumbnail view to JavaScript and turns its three props into a thumbnail job. Each
 * prop setter stores its value on the view and calls setBitmap only when the value changed.
 * setBitmap builds the job from the stored fields, and the job's callback puts the resulting
 * bitmap on the same view. Dropping a view cancels its latest job.
 */
package com.telleza

import android.util.Size
import android.widget.ImageView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class VideoThumbnailViewManager(private val applicationContext: ReactApplicationContext) :
    SimpleViewManager<VideoThumbnailView>() {

    /**
     * JavaScript uses this name to look up the native view component.
     */
    override fun getName(): String = "AndroidVideoThumbnail"

    override fun createViewInstance(context: ThemedReactContext): VideoThumbnailView {
        return VideoThumbnailView(
            context,
            Fresco.newDraweeControllerBuilder(),
            null,
            applicationContext
        )
    }

    /**
     * Asks the view's latest job, if there is one, to stop before the view is released. If no job
     * was ever started, nothing happens.
     */
    override fun onDropViewInstance(view: VideoThumbnailView) {
        view.generateThumbnailTask?.cancel(true)
        super.onDropViewInstance(view)
    }

    @ReactProp(name = "videoFilePath")
    fun setVideoFilePath(view: VideoThumbnailView, newFilePath: String) {
        // Setting the same path again is ignored, so an unchanged prop starts no new job.
        if (view.videoFilePath != newFilePath) {
            view.videoFilePath = newFilePath
            setBitmap(view)
        }
    }

    @ReactProp(name = "thumbnailWidth")
    fun setThumbnailWidth(view: VideoThumbnailView, newThumbnailWidthProp: Int) {
        // A first or changed value is stored and generation is retried. For example, 200 followed
        // by 200 does nothing, while 200 followed by 300 regenerates.
        if (view.thumbnailWidthProp == null || view.thumbnailWidthProp != newThumbnailWidthProp) {
            view.thumbnailWidthProp = newThumbnailWidthProp
            setBitmap(view)
        }
    }

    @ReactProp(name = "thumbnailHeight")
    fun setThumbnailHeight(view: VideoThumbnailView, newThumbnailHeightProp: Int) {
        if (view.thumbnailHeightProp == null || view.thumbnailHeightProp != newThumbnailHeightProp) {
            view.thumbnailHeightProp = newThumbnailHeightProp
            setBitmap(view)
        }
    }

    // Starts thumbnail generation once path, width and height are all set.
    private fun setBitmap(view: VideoThumbnailView) {
        val filePath = view.videoFilePath
        val width = view.thumbnailWidthProp
        val height = view.thumbnailHeightProp
        // Each call returns without work until all three props have arrived. For example, with the
        // path and width set but the height still null, no job starts.
        if (filePath != null && width != null && height != null) {
            val file = fileFromPath(filePath)

            val thumbnailSize = Size(width, height)
            val generateThumbnailTask =
                GenerateThumbnailTask(file, thumbnailSize) { bitmap ->
                    view.scaleType = ImageView.ScaleType.CENTER_CROP
                    view.setImageBitmap(bitmap)
                }
            // The job is stored before execute so that onDropViewInstance can reach it. This
            // replaces any earlier job reference on the view.
            view.generateThumbnailTask = generateThumbnailTask
            generateThumbnailTask.execute()
        }
    }
}
