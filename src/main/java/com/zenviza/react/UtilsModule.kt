/*
 * Lets JavaScript set and clear FLAG_SECURE on the current activity's window, which keeps the
 * window out of screenshots.
 */
package com.zenviza.react

import android.util.Log
import android.view.WindowManager
import com.facebook.react.bridge.ReactApplicationContext

class UtilsModule(reactContext: ReactApplicationContext) :
  NativeZenviZaUtilsSpec(reactContext) {

  companion object {
    const val NAME = "NativeZenviZaUtils"
  }

  override fun enableSecureWindow() {
    // Read once. It is null when no activity is attached, and this captured value is the one the
    // UI-thread block uses.
    val activity = currentActivity
    if (activity == null) {
      Log.w(NAME, "enable secure window failed: unable to obtain activity")
      return
    }
    // Window flags are changed on the UI thread because bridge calls arrive on another thread.
    activity.runOnUiThread {
      Log.d(NAME, "enabling secure window")
      activity.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }

  override fun disableSecureWindow() {
    val activity = currentActivity
    if (activity == null) {
      Log.w(NAME, "disable secure window failed: unable to obtain activity")
      return
    }

    activity.runOnUiThread {
      Log.d(NAME, "disabling secure window")
      activity.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
    }
  }
}
