package com.zenviza.nativeclientlibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log

import androidx.print.PrintHelper

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NativeClientLibraryModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "NativeClientLibrary"
  }

  companion object {
    val TAG = "ZenviZa"
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // The Android version emits no events.
    Log.w(TAG, "Android version of ZenviZa Native Client Library doesn't emit any events")
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // The Android version emits no events.
    Log.w(TAG, "Android version of ZenviZa Native Client Library doesn't emit any events")
  }

  @ReactMethod
  fun print(imageDataURI: String) {
    // Get a bitmap of the dataUri
    val bitmap: Bitmap
    // Base64.decode throws IllegalArgumentException on malformed input, as does data that decodes
    // to no image, so the print is dropped after logging.
    try {
      // Keeps only the text after the first comma, dropping a data URI header. With no comma,
      // indexOf gives -1, so the whole string is decoded.
      val imageData = imageDataURI.substring(imageDataURI.indexOf(",") + 1).toByteArray();
      val decodedBytes = Base64.decode(imageData, Base64.DEFAULT)
      bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.size)
        ?: throw IllegalArgumentException("Data is not a decodable image")
    } catch(e: IllegalArgumentException) {
      Log.w(TAG, "Exception parsing message payload", e)
      return
    }

    // With no current activity nothing is printed and no error is reported.
    currentActivity?.let {
      val printHelper = PrintHelper(it)
      // FIT shrinks or enlarges the whole image onto the page without cropping.
      printHelper.scaleMode = PrintHelper.SCALE_MODE_FIT
      printHelper.printBitmap("ZenviZa Print Job", bitmap)
    }
  }
}
