/*
 * Connects a React Native module to Google Play Billing and the in-app review API, turning
 * asynchronous billing callbacks into Promise results and listener events. The expected order is:
 * startConnection, which onBillingSetupFinished resolves; then getProducts, which fills the cached
 * product list; then getActiveSubscription or subscribe, both of which read that cache. subscribe
 * starts the purchase screen and keeps its promise in a single slot until onPurchasesUpdated
 * settles it. The connection promise has a similar slot. Each slot allows only one pending call at
 * a time. Billing failures are rejected with "googlebilling."-prefixed codes, and failed
 * preconditions are rejected with "invalid_state".
 */
package com.zenviza.react.billing

import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import java.util.concurrent.atomic.AtomicReference

internal class GoogleBilling(
  private val reactContext: ReactApplicationContext,
  private val listener: GoogleBillingListener
) : PurchasesUpdatedListener, BillingClientStateListener {

  /**
   * Registers this object as the purchase listener, so every purchase outcome, including ones
   * started elsewhere, arrives at onPurchasesUpdated.
   */
  private val billingClient: BillingClient =
    BillingClient.newBuilder(reactContext)
      .setListener(this)
      .enablePendingPurchases(
        PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
      )
      .build()

  /**
   * A non-null value means a connection start is waiting; onBillingSetupFinished clears it.
   */
  private val promiseStartConn = AtomicReference<Promise?>(null)

  /**
   * A non-null value means a purchase flow is waiting; onPurchasesUpdated clears it, as does a
   * failed launch.
   */
  private val promiseSubscribe = AtomicReference<Promise?>(null)

  /**
   * Null until getProducts succeeds, and getActiveSubscription and subscribe reject while it is
   * null; it is written in a billing callback and read by bridge calls.
   */
  @Volatile
  private var productDetailsList: MutableList<ProductDetails>? = null

  /**
   * Takes no promise, so the caller is never told the outcome; failures are only logged.
   */
  fun requestAppReview() {
    val activity = reactContext.currentActivity
    if (activity == null) {
      Log.w(TAG, "request app review failed: unable to obtain activity")
      return
    }
    Log.d(TAG, "requesting app review...")
    val reviewManager: ReviewManager = ReviewManagerFactory.create(activity)
    val flow = reviewManager.requestReviewFlow()
    flow.addOnCompleteListener { task ->
      if (task.isSuccessful) {
        Log.d(TAG, "launching app review flow")
        val reviewInfo = task.result
        reviewManager.launchReviewFlow(activity, reviewInfo)
      } else {
        // Logs -9999 in place of an error code when the exception is not a ReviewException.
        Log.w(TAG, "request app review failed: unable to retrieve review info ${(task.exception as? ReviewException)?.errorCode ?: -9999}")
      }
    }
  }

  fun startConnection(promise: Promise) {
    // The atomic swap lets exactly one caller wait; a second call is rejected while the first
    // keeps waiting.
    if (!promiseStartConn.compareAndSet(null, promise)) {
      Log.w(TAG, "already waiting for billing connection to start")
      promise.reject(ERROR_INVALID_STATE, "connection start already pending")
    } else {
      Log.d(TAG, "starting connection....")
      // The result arrives later at onBillingSetupFinished, which resolves the stored promise.
      billingClient.startConnection(this)
    }
  }

  fun endConnection() {
    Log.d(TAG, "closing connection")
    billingClient.endConnection()
  }

  fun getProducts(planIds: ReadableArray, promise: Promise) {
    if (!billingClient.isReady) {
      Log.w(TAG, "failed to retrieve products: billing client not ready")
      promise.reject(ERROR_INVALID_STATE, "failed to retrieve products: billing client not ready")
      return
    }
    Log.d(TAG, "getting products: $planIds")
    val list: MutableList<QueryProductDetailsParams.Product> = mutableListOf()
    // Entries that are not strings are skipped, so ["a", 3, "b"] queries two products, and every
    // ID is queried as a subscription.
    for (i in 0 until planIds.size()) {
      if (planIds.getType(i) == ReadableType.String) {
        planIds.getString(i)?.let { productId ->
          list.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build())
        }
      }
    }
    val queryProductDetailsParams = QueryProductDetailsParams.newBuilder().setProductList(list)
    billingClient.queryProductDetailsAsync(queryProductDetailsParams.build()) { billingResult, productDetailsResult ->
      if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
        Log.w(TAG, "Error retrieving products ($billingResult): ${billingResult.debugMessage}")
        promise.reject(billingErrorCode(billingResult.responseCode), "Error retrieving products. ${billingResult.debugMessage}")
        return@queryProductDetailsAsync
      }
      // Replaces the whole cache, and the promise resolves with true rather than with the details,
      // which stay native for subscribe to use.
      productDetailsList = productDetailsResult.productDetailsList
      Log.d(TAG, "successfully retrieved products: ${productDetailsList?.size}")
      promise.resolve(true)
    }
  }

  fun getActiveSubscription(planIds: ReadableArray, promise: Promise) {
    Log.d(TAG, "searching for active subscriptions to plans: $planIds")
    if (!billingClient.isReady) {
      Log.w(TAG, "Failed to retrieve active subscription: billing client not ready")
      promise.reject(ERROR_INVALID_STATE, "Failed to retrieve active subscription: billing client not ready")
      return
    } else {
      // The purchase query does not use the cache; this only enforces that getProducts ran first.
      if (productDetailsList == null) {
        Log.w(TAG, "unable to get active subscription - no product details")
        promise.reject(ERROR_INVALID_STATE, "attempt to retrive purchases before products")
        return
      }
      // Asks for every subscription purchase the user holds, not only the listed plans.
      val queryParams = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
      billingClient.queryPurchasesAsync(queryParams) { billingResult, purchases ->
        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
          Log.w(TAG, "Error retrieving active purchases (${billingResult.responseCode}): ${billingResult.debugMessage}")
          val errorCode = billingResult.responseCode
          promise.reject(billingErrorCode(errorCode), "Error retrieving purchases. ${billingResult.debugMessage}")
          return@queryPurchasesAsync
        } else if (purchases.size == 0) {
          Log.d(TAG, "no active purchases found")
          promise.resolve(null)
          return@queryPurchasesAsync
        } else {
          Log.d(TAG, "found ${purchases.size} active purchases")
          // Keeps the latest purchaseTime; for purchases at 100 and 250, the one at 250 wins.
          val purchase: Purchase = purchases.reduce() {
            acc: Purchase, p: Purchase -> if (p.purchaseTime > acc.purchaseTime) p else acc
          }
          // Only that latest purchase is checked, so if it belongs to an unlisted plan the result
          // is null even when an older purchase matches.
          if (plansArrayContainsPurchase(planIds, purchase)) {
            Log.d(TAG, "found most recent purchase $purchase")
            promise.resolve(buildPurchaseArgs(purchase))
            return@queryPurchasesAsync
          } else {
            Log.d(TAG, "no active purchase found with plan IDs $planIds")
            promise.resolve(null)
            return@queryPurchasesAsync
          }
        }
      }
    }
  }

  fun subscribe(planId: String, purchaseToken: String?, promise: Promise) {
    if (!billingClient.isReady) {
      Log.w(TAG, "subscribe failed: billing not ready")
      promise.reject(ERROR_INVALID_STATE, "billing not ready")
      return
    }
    val activity = reactContext.currentActivity
    if (activity == null) {
      Log.w(TAG, "subscribe failed: missing current activity")
      promise.reject(ERROR_INVALID_STATE, "missing current activity")
      return
    }
    // Matches the plan by productId in the cached list; a null cache gives null here as well.
    val productDetail = productDetailsList?.firstOrNull{it.productId == planId}
    if (productDetail == null) {
      Log.w(TAG, "product nod found: $planId")
      promise.reject(ERROR_INVALID_STATE, "product not found $planId")
      return
    }
    // The slot is claimed only after every check above, so those early rejections leave it empty.
    val success = promiseSubscribe.compareAndSet(null, promise)
    if (!success) {
      Log.w(TAG, "subscribe failed: pending purchase already queued")
      promise.reject(ERROR_INVALID_STATE, "purchase already pending")
      return
    }
    Log.d(TAG, "Building subscription flow for $planId")
    val billingFlowParamsBuilder: BillingFlowParams.Builder = BillingFlowParams
      .newBuilder()
      .setProductDetailsParamsList(
        listOf(BillingFlowParams.ProductDetailsParams.newBuilder()
          .setProductDetails(productDetail)
          .setOfferToken(productDetail.subscriptionOfferDetails!![0].offerToken)
          .build())
      )
    // A given old token turns the flow into a replacement of that subscription with time
    // proration.
    if (purchaseToken != null) {
      Log.d(TAG, "updating an existing subscription")
      billingFlowParamsBuilder.setSubscriptionUpdateParams(
        BillingFlowParams.SubscriptionUpdateParams.newBuilder()
          .setOldPurchaseToken(purchaseToken)
          .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
          .build()
      )
    }
    // The result only says whether the purchase screen opened; the purchase outcome reaches
    // onPurchasesUpdated.
    val result = billingClient.launchBillingFlow(activity, billingFlowParamsBuilder.build())
    if (result.responseCode != BillingClient.BillingResponseCode.OK) {
      Log.w(TAG, "failed to launch subscription flow  (${result.responseCode}): ${result.debugMessage}")
      // Frees the slot so a later subscribe is not rejected as pending.
      promiseSubscribe.set(null)
      promise.reject(billingErrorCode(result.responseCode), "failed to launch subscription flow  (${result.responseCode}): ${result.debugMessage}")
      return
    }
    Log.d(TAG, "subscription flow launched")
  }

  fun acknowledgePurchase(purchaseToken: String, promise: Promise) {
    val params = AcknowledgePurchaseParams.newBuilder()
      .setPurchaseToken(purchaseToken)
      .build()
    // Resolves true on OK; any other code rejects with the mapped error.
    billingClient.acknowledgePurchase(params) { billingResult ->
      if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
        Log.d(TAG, "acknowledged purchase")
        promise.resolve(true)
      } else {
        Log.w(TAG, "failed to acknowledge purchase: ${billingResult.debugMessage}")
        promise.reject(billingErrorCode(billingResult.responseCode), "Failed to acknowledge purchase: ${billingResult.debugMessage}")
      }
    }
  }


  override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
    // Taking and clearing the slot first means each subscribe promise is settled at most once; it
    // is null when no subscribe is waiting.
    var promise: Promise? = promiseSubscribe.getAndSet(null)
    Log.d(TAG, "purchase updated $billingResult")
    // An OK result with a null list is still treated as a failure, and the listener gets a map
    // with "code" and "message".
    if (billingResult.responseCode != BillingClient.BillingResponseCode.OK || purchases == null) {
      Log.d(TAG, "failed to complete purchase: ${billingResult.debugMessage}")
      val errorCode = billingErrorCode(billingResult.responseCode)
      promise?.reject(errorCode, billingResult.debugMessage)
      val error = Arguments.createMap()
      error.putString("code", errorCode)
      error.putString("message", billingResult.debugMessage)
      listener.onPurchaseFailed(error)
      return
    } else {
      // The promise resolves with the first purchase only, while the listener receives every
      // purchase.
      purchases.forEach {p ->
        val purchaseData = buildPurchaseArgs(p)
        // The promise gets its own copy, and the original map goes to the listener.
        promise?.resolve(purchaseData.copy())
        promise = null
        listener.onPurchaseSuccessful(purchaseData)
      }
    }
  }

  override fun onBillingServiceDisconnected() {
    Log.w(TAG, "billing service disconnected")
  }

  override fun onBillingSetupFinished(result: BillingResult) {
    Log.d(TAG, "billing client setup complete (${result.responseCode}): ${result.debugMessage}")
    val promise = promiseStartConn.getAndSet(null)
    if (promise == null) {
      Log.w(TAG, "billing client setup completed with no pending promise")
    } else {
      // Setup failure resolves false instead of rejecting, so callers must check the boolean.
      promise.resolve(result.responseCode == BillingClient.BillingResponseCode.OK)
    }
  }

  /**
   * Returns true when any string entry in planIds is among the purchase's product IDs.
   */
  private fun plansArrayContainsPurchase(planIds: ReadableArray, purchase: Purchase): Boolean {
    for (i in 0 until planIds.size()) {
      if (planIds.getType(i) == ReadableType.String) {
        planIds.getString(i).let {planId ->
          if (purchase.products.contains(planId)) {
            return true
          }
        }
      }
    }
    return false
  }

  private fun buildPurchaseArgs(purchase: Purchase): WritableMap {
    return Arguments.createMap().apply {
       // Reports only the first product ID of the purchase.
       putString("productId", purchase.products[0])
       putString("transactionReceipt", purchase.originalJson)
       putString("signatureAndroid", purchase.signature)
       putBoolean("isAcknowledgedAndroid", purchase.isAcknowledged)
       putString("purchaseToken", purchase.purchaseToken)
    }
  }

  /**
   * Maps a response code to a prefixed string; USER_CANCELED gives "googlebilling.cancelled", and
   * a code not listed gives "googlebilling.unknown".
   */
  private fun billingErrorCode(responseCode: Int): String {
    val errorCode: String = (when (responseCode) {
      BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
      BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer"
      BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "unsupported"
      BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "owned"
      BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "not_owned"
      BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
      BillingClient.BillingResponseCode.NETWORK_ERROR -> "network"
      BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "disconnected"
      BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
      BillingClient.BillingResponseCode.USER_CANCELED -> "cancelled"
      BillingClient.BillingResponseCode.ERROR -> "fatal"
      else -> "unknown"
    })
    return "googlebilling.$errorCode"
  }


  companion object {
     const val TAG: String = "GoogleBillingModule"

     const val ERROR_UNKNOWN: String = "unknown"

     /**
      * Rejection code for calls made in the wrong state, such as before connecting or before
      * loading products.
      */
     const val ERROR_INVALID_STATE: String = "invalid_state"
  }
}
