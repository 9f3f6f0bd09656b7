/*
 * Lets React Native build the Amazon purchase module by name. getModule creates a new
 * AmazonPurchaseModule only when asked for its NAME and returns null for any other name, while
 * getReactModuleInfoProvider describes that single module.
 */
package com.zenviza.react

import android.util.Log
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AmazonPurchasePackage() : BaseReactPackage() {
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? =
    if (name == AmazonPurchaseModule.NAME) {
      Log.i("ZenviZaAmazonBilling", "Creating module")
      AmazonPurchaseModule(reactContext)
    } else {
      null
    }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider = ReactModuleInfoProvider {
    // The name also serves as the class name. The flags mark the module as not overriding an
    // existing one, not eagerly initialized, not a C++ module, and a TurboModule.
    mapOf(
      AmazonPurchaseModule.NAME to ReactModuleInfo(
        AmazonPurchaseModule.NAME,
        AmazonPurchaseModule.NAME,
        false,
        false,
        false,
        true
      )
    )
  }
}
