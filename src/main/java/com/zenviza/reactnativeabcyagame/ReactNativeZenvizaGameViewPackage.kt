/*
 * Exposes the game view manager to React Native as the package's only view manager. It registers
 * no native modules, since createNativeModules returns an empty list.
 */
package com.zenviza.reactnativeabcyagame

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class ReactNativeZenvizaGameViewPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return ArrayList<ViewManager<*,*>>().apply {
      add(ReactNativeZenvizaGameViewManager())
    }
  }

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    return emptyList()
  }
}
