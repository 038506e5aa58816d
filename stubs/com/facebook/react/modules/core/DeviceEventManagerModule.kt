// Stand-in for React Native's DeviceEventManagerModule: only the event emitter that this module uses.
package com.facebook.react.modules.core

class DeviceEventManagerModule {
    /** Implemented by whatever plays the JavaScript side, and reached through ReactContext.getJSModule. */
    fun interface RCTDeviceEventEmitter {
        fun emit(eventName: String, data: Any?)
    }
}
