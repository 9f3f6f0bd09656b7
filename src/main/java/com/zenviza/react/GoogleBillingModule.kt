/*
 * Exposes Google Play billing and in-app review to JavaScript. Every bridge method forwards to one
 * GoogleBilling object, which holds this module as its GoogleBillingListener, and purchase
 * outcomes come back through onPurchaseSuccessful and onPurchaseFailed to be emitted as JavaScript
 * events. The connection can be ended both by JavaScript through endConnection and by invalidate,
 * so endConnection may run twice.
 */
package com.zenviza.react

import com.zenviza.react.billing.GoogleBilling
import com.zenviza.react.billing.GoogleBillingListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.WritableMap

class GoogleBillingModule(reactContext: ReactApplicationContext) :
  NativeZenviZaGoogleBillingSpec(reactContext), GoogleBillingListener {

  private val googleBilling = GoogleBilling(reactContext, this)

  companion object {
    const val NAME = "NativeZenviZaGoogleBilling"
  }

  override fun requestAppReview() {
    googleBilling.requestAppReview()
  }

  override fun startConnection(promise: Promise) {
    googleBilling.startConnection(promise)
  }

  override fun invalidate() {
    super.invalidate()
    googleBilling.endConnection()
  }

  override fun endConnection() {
    googleBilling.endConnection()
  }

  override fun getProducts(planIds: ReadableArray, promise: Promise) {
    googleBilling.getProducts(planIds, promise)
  }

  override fun getActiveSubscription(planIds: ReadableArray, promise: Promise) {
    googleBilling.getActiveSubscription(planIds, promise)
  }

  /**
   * purchaseToken may be null. It is passed on together with planId, unchanged, for GoogleBilling
   * to interpret.
   */
  override fun subscribe(planId: String, purchaseToken: String?, promise: Promise) {
    googleBilling.subscribe(planId, purchaseToken, promise)
  }

  override fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
    googleBilling.acknowledgePurchase(purchaseToken, promise)
  }

  override fun onPurchaseSuccessful(result: WritableMap) {
    emitOnPurchaseSuccessful(result)
  }

  override fun onPurchaseFailed(error: WritableMap) {
    emitOnPurchaseFailed(error)
  }
}
