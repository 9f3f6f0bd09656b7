/*
 * Callback contract through which purchase outcomes are pushed as WritableMap payloads.
 */
package com.zenviza.react.billing

import com.facebook.react.bridge.WritableMap

internal interface GoogleBillingListener {
  fun onPurchaseFailed(error: WritableMap): Unit
  fun onPurchaseSuccessful(result: WritableMap): Unit
}
