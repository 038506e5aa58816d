/*
 * An image view that also stores one element's thumbnail props and its latest generation job. The
 * view manager fills these fields and reads them back to decide when to start a new job.
 */
package com.telleza

import android.content.Context
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder
import com.facebook.react.views.image.GlobalImageLoadListener
import com.facebook.react.views.image.ReactImageView

class VideoThumbnailView(
    context: Context?,
    builder: AbstractDraweeControllerBuilder<*, *, *, *>,
    globalImageLoadListener: GlobalImageLoadListener?,
    callerContext: Any?
) : ReactImageView(
    context,
    builder,
    globalImageLoadListener,
    callerContext
) {

    var videoFilePath: String? = null
    var thumbnailWidthProp: Int? = null
    var thumbnailHeightProp: Int? = null
    /**
     * This is kept so that the manager can cancel the job when the view is dropped.
     */
    var generateThumbnailTask: GenerateThumbnailTask? = null
}
