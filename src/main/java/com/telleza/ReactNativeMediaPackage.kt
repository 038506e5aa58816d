/*
 * Registers this library with React Native. It supplies one view manager for video thumbnails and
 * one native module, each built from the React application context passed in.
 */
package com.telleza

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeMediaPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(VideoThumbnailViewManager(reactContext))

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(ReactNativeMediaModule(reactContext))
}
