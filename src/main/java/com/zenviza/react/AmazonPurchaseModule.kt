/*
 * Exposes Amazon in-app purchasing to JavaScript by handing each bridge method's arguments,
 * nullable ids and callbacks included, unchanged to one AmazonPurchase object. When the module is
 * invalidated, the base teardown runs first and then the listener set through registerListener is
 * cleared.
 */
package com.zenviza.react

import com.zenviza.react.billing.AmazonPurchase
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

class AmazonPurchaseModule(reactContext: ReactApplicationContext) :
  NativeZenviZaAmazonPurchaseSpec(reactContext) {

  /**
   * Created once per module instance, so every bridge call below and the cleanup in invalidate
   * reach this same object.
   */
  private val amazonPurchase = AmazonPurchase(reactContext)

  companion object {
    const val NAME = "NativeZenviZaAmazonPurchase"
  }

  override fun registerListener(promise: Promise?) {
    amazonPurchase.registerListener(promise)
  }

  override fun invalidate() {
    super.invalidate()
    amazonPurchase.clearListener()
  }

  override fun doPurchase(planId: String?, success: Callback?, failure: Callback?) {
    amazonPurchase.doPurchase(planId, success, failure)
  }

  override fun fulfillPurchase(receiptId: String?) {
    amazonPurchase.fulfillPurchase(receiptId)
  }

  override fun checkForActiveSubscription(success: Callback?, failure: Callback?) {
    amazonPurchase.checkForActiveSubscription(success, failure)
  }

  override fun getLegacyReceipt(sku: String?, success: Callback?, failure: Callback?) {
    amazonPurchase.getLegacyReceipt(sku, success, failure)
  }
}
