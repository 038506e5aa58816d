// Stand-in for React Native's view managers: only what this module and the host's UI manager use.
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.annotations.ReactProp

class ThemedReactContext(base: Context) : ReactContext(base)

abstract class ViewManager<T : View, C> : NativeModule {
    protected abstract fun createViewInstance(context: ThemedReactContext): T

    /** How the host makes a view. */
    fun createView(context: ThemedReactContext): T = createViewInstance(context)

    /** How the host sets props: each one through the setter whose @ReactProp carries its name. */
    fun updateProperties(view: T, props: ReadableMap) {
        // An unknown prop throws here; React Native skips it.
        props.toHashMap().forEach { (name, value) ->
            javaClass.methods.first { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(this, view, value)
        }
    }

    open fun onDropViewInstance(view: T) {}
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()
