// Stand-in for Fresco's entry point: only the builder factory that this module calls.
package com.facebook.drawee.backends.pipeline

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder

object Fresco {
    @JvmStatic
    fun newDraweeControllerBuilder(): AbstractDraweeControllerBuilder<*, *, *, *> =
        object : AbstractDraweeControllerBuilder<Any, Any, Any, Any>() {}
}
