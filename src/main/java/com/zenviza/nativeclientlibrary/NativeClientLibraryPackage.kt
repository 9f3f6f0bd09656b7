/*
 * Gives React Native this package's native modules and view managers: a NativeClientLibraryModule
 * built from the passed context, and no view managers at all.
 */
package com.zenviza.nativeclientlibrary

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NativeClientLibraryPackage : ReactPackage {
  /**
   * Registers the single legacy native module.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
    // Each call makes a fresh instance tied to that call's context.
    return listOf(NativeClientLibraryModule(reactContext))
  }

  /**
   * The module has no views.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
    return emptyList()
  }
}
