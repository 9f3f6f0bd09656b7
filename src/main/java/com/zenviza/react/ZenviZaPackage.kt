package com.zenviza.react

import android.util.Log
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

/**
 * Serves the assets, Google billing and utils TurboModules, each for its own name only.
 */
class ZenviZaPackage() : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    when (name) {
      AssetsModule.NAME -> AssetsModule(reactContext)
      GoogleBillingModule.NAME -> GoogleBillingModule(reactContext)
      UtilsModule.NAME -> UtilsModule(reactContext)
      else -> null
    }?.also { Log.i("ZenviZaPackage", "Creating module $name") }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The same flags as AmazonPurchasePackage: non-overridable, lazily created, not a C++ module,
    // and a TurboModule.
    listOf(AssetsModule.NAME, GoogleBillingModule.NAME, UtilsModule.NAME).associateWith {
      ReactModuleInfo(it, it, false, false, false, true)
    }
  }
}
