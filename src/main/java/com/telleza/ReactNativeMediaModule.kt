/*
 * Exposes the uploader to JavaScript as the native module "ReactNativeMedia". upload returns a
 * promise; uploadingFileCompleted and additionalUploadingFileCompleted mark a growing file as
 * finished; cancelFileUpload stops the upload. Progress arrives as "uploadProgress" device events.
 * It owns one FileUploader, created in init with itself as the delegate.
 */
package com.telleza

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactNativeMediaModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(
  reactContext
), FileUploaderDelegate {
  private val reactContext: ReactApplicationContext
  private val fileUploader: FileUploader

  @ReactMethod
  fun upload(uploadRequest: ReadableMap, promise: Promise) {
    fileUploader.upload(uploadRequest, promise)
  }

  @ReactMethod
  fun uploadingFileCompleted() {
    // Null marks the main file complete.
    fileUploader.fileCompleted(null)
  }

  @ReactMethod
  fun additionalUploadingFileCompleted(additionalFileIndex: Int) {
    // The index refers to the additionalFiles array passed to upload.
    fileUploader.fileCompleted(additionalFileIndex)
  }

  @ReactMethod
  fun cancelFileUpload() {
    fileUploader.cancel()
  }

  override fun getName(): String {
    return "ReactNativeMedia"
  }

  /**
   * Called from whatever thread the current tick runs on.
   */
  override fun uploadProgress(kbytesSent: Int, kbytesSize: Int?) {
    val event: WritableMap = Arguments.createMap()
    event.putInt("uploadedKBytes", kbytesSent)
    // sizeInKBytes is added only when the size is known, so JavaScript sees it only for files that
    // were ready at the start.
    kbytesSize?.let {
      event.putInt("sizeInKBytes", it)
    }
    this.reactContext
      .getJSModule(
        DeviceEventManagerModule.RCTDeviceEventEmitter::class.java
      )
      .emit("uploadProgress", event)
  }

  init {
    this.reactContext = reactContext
    fileUploader = FileUploader(this)
  }
}
