// Stand-in for React Native's image view: a plain ImageView with ReactImageView's constructor.
package com.facebook.react.views.image

import android.content.Context
import android.widget.ImageView
import com.facebook.drawee.controller.AbstractDraweeControllerBuilder

interface GlobalImageLoadListener

open class ReactImageView(
    context: Context?,
    draweeControllerBuilder: AbstractDraweeControllerBuilder<*, *, *, *>,
    globalImageLoadListener: GlobalImageLoadListener?,
    callerContext: Any?
) : ImageView(context)
