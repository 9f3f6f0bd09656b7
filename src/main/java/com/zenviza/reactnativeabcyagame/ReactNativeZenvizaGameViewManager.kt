/*
 * Registers the game view with React Native under NAME, creates each instance with the themed
 * React context, and maps three props onto view methods. Prop updates reach the setters through
 * the generated delegate held in mDelegate.
 */
package com.zenviza.reactnativeabcyagame

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.ReactNativeZenvizaGameViewManagerDelegate
import com.facebook.react.viewmanagers.ReactNativeZenvizaGameViewManagerInterface

@ReactModule(name = ReactNativeZenvizaGameViewManager.NAME)
class ReactNativeZenvizaGameViewManager : SimpleViewManager<ReactNativeZenvizaGameView>(),
  ReactNativeZenvizaGameViewManagerInterface<ReactNativeZenvizaGameView> {
  /**
   * Generated delegate that routes prop updates by name to the setters below.
   */
  private val mDelegate: ViewManagerDelegate<ReactNativeZenvizaGameView>

  init {
    mDelegate = ReactNativeZenvizaGameViewManagerDelegate(this)
  }

  override fun getDelegate(): ViewManagerDelegate<ReactNativeZenvizaGameView>? {
    return mDelegate
  }

  override fun getName(): String {
    return NAME
  }

  public override fun createViewInstance(context: ThemedReactContext): ReactNativeZenvizaGameView {
    // ThemedReactContext is a ReactContext, so this uses the constructor that enables config
    // loading and event dispatch.
    return ReactNativeZenvizaGameView(context)
  }

  @ReactProp(name = "config")
  override fun setConfig(view: ReactNativeZenvizaGameView?, value: ReadableMap?) {
    Log.d("ReactNativeZenvizaGameView", "setConfig? $value")
    // A null config is ignored, so the game already shown stays in place.
    if (value != null) {
      Log.d("ReactNativeZenvizaGameView", "found view setting config")
      view?.setConfig(value)
    }
  }

  @ReactProp(name = "clearCacheRequest")
  override fun setClearCacheRequest(view: ReactNativeZenvizaGameView?, value: Int) {
    Log.d("ReactNativeZenvizaGameView", "setClearCacheRequest? $value")
    // Only positive values clear the cache, so 0 does nothing and values such as 1, 2 or 3 each
    // trigger a clear.
    if (value > 0) {
      view?.clearCache()
    }
  }

  @ReactProp(name = "externalStorageResponse")
  override fun setExternalStorageResponse(view: ReactNativeZenvizaGameView?, value: Boolean) {
    Log.d("ReactNativeZenvizaGameView", "permissionRequestResponse: $value")
    // Every update of this prop answers the pending permission request if there is one, and
    // otherwise does nothing.
    view?.setExternalStorageRequestResponse(value)
  }

  companion object {
    const val NAME = "ReactNativeZenvizaGameView"
  }
}
