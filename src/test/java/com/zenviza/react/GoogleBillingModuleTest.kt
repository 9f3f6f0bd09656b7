/*
 * Tests the Play billing module in two settings. create() uses the real billing and review
 * libraries, which fail without a Play Store. playStore() instead swaps in a mocked BillingClient
 * and captures the listener it receives, so tests can answer every request as Play would.
 * getActiveSubscription and subscribe reject with invalid_state until loadProducts has answered a
 * product query. Because of that, the tests that use them load products first. Emitted events are
 * read from runtime.moduleEvents.
 */
package com.zenviza.react

import android.app.Activity
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.ReadableMap
import com.zenviza.ReactTestRuntime
import com.zenviza.TestPromise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.RETURNS_SELF
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * Without a Play Store the real billing and review libraries fail as they do on such a device;
 * elsewhere the tests play the Play Store with a mocked BillingClient, handed to GoogleBilling
 * through BillingClient.newBuilder.
 */
@RunWith(RobolectricTestRunner::class)
class GoogleBillingModuleTest {
  private lateinit var activity: Activity
  private lateinit var runtime: ReactTestRuntime
  /**
   * Set only by playStore(); tests that call create() alone must not touch it.
   */
  private lateinit var client: BillingClient
  private lateinit var module: GoogleBillingModule
  /**
   * The listener the module registered on the client builder. Calling it delivers purchase updates
   * as Play would.
   */
  private lateinit var purchasesUpdated: PurchasesUpdatedListener

  @Before
  fun setUp() {
    activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    runtime = ReactTestRuntime(activity)
  }

  /**
   * Attaches the recording emitter so the module's emits land in runtime.moduleEvents.
   */
  private fun create() = (ZenviZaPackage().getModule(GoogleBillingModule.NAME, runtime.context) as GoogleBillingModule)
    .also { runtime.attachEventEmitter(it) }

  private fun playStore() {
    client = mock(BillingClient::class.java)
    // The client reports ready by default; tests switch this to false to reach the not-ready
    // rejections.
    `when`(client.isReady).thenReturn(true)
    // RETURNS_SELF makes every chained builder setter return the same mock, so build() hands back
    // the mocked client.
    val builder = mock(BillingClient.Builder::class.java, RETURNS_SELF)
    `when`(builder.build()).thenReturn(client)
    // The static mock is active only inside use, so the module must call BillingClient.newBuilder
    // while it is created; after the block the real static method returns.
    mockStatic(BillingClient::class.java).use {
      it.`when`<BillingClient.Builder> { BillingClient.newBuilder(any()) }.thenReturn(builder)
      module = create()
    }
    // verify also proves that setListener was called on the builder exactly once.
    purchasesUpdated = captor<PurchasesUpdatedListener>().also { verify(builder).setListener(it.capture()) }.value
  }

  /**
   * Reified, so a captor can be made for a generic listener type without passing a Class.
   */
  private inline fun <reified T> captor(): ArgumentCaptor<T> = ArgumentCaptor.forClass(T::class.java)

  /**
   * The debug message carries the code, for example "code 6" for code 6.
   */
  private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code $code").build()

  /** Product details as Play sends them; the library parses them itself. */
  private fun product(id: String): ProductDetails = ProductDetails::class.java.getDeclaredConstructor(String::class.java)
    .apply { isAccessible = true }
    .newInstance("""{"productId":"$id","type":"subs","title":"$id","name":"$id","description":"","skuDetailsToken":"details-$id",
      "subscriptionOfferDetails":[{"basePlanId":"monthly","offerIdToken":"offer-$id","pricingPhases":[],"offerTags":[]}]}""")

  /**
   * Each purchase has a fixed token, "token-" plus the product id. purchaseTime orders the
   * purchases: a purchase at 200 is newer than one at 100.
   */
  private fun purchase(id: String, time: Long) =
    Purchase("""{"productIds":["$id"],"purchaseTime":$time,"purchaseToken":"token-$id","acknowledged":true}""", "signature")

  /** The values of [obj]'s fields of type [T], read as the obfuscated library keeps no getters. */
  private inline fun <reified T> fieldsOf(obj: Any): List<T?> = obj.javaClass.declaredFields
    .filter { T::class.java.isAssignableFrom(it.type) }.map { it.isAccessible = true; it.get(obj) as T? }

  /**
   * Runs getProducts and checks that the module queried only the string ids, in order. It then
   * answers OK with one product per queried id, for example ("plan_a", 5, "plan_b") must query
   * [plan_a, plan_b]. Its verify expects exactly one query so far, so a test can call it only
   * once, and only before any other product query.
   */
  private fun loadProducts(vararg ids: Any): TestPromise {
    val promise = TestPromise()
    module.getProducts(JavaOnlyArray.of(*ids), promise)
    val params = captor<QueryProductDetailsParams>()
    val listener = captor<ProductDetailsResponseListener>()
    verify(client).queryProductDetailsAsync(params.capture(), listener.capture())
    val planIds = ids.filterIsInstance<String>()
    // For each product in the query, takes the first String field that equals a requested id,
    // which is its product id.
    val requested = fieldsOf<List<*>>(params.value).single()!!.map { product -> fieldsOf<String>(product!!).first { it in planIds }!! }
    assertEquals(planIds, requested)
    listener.value.onProductDetailsResponse(result(BillingResponseCode.OK),
      QueryProductDetailsResult.create(requested.map { product(it) }, emptyList()))
    return promise
  }

  @Test
  fun startConnectionResolvesTheSetupResultAndRejectsASecondCallWhileOneIsPending() {
    module = create()
    val unavailable = TestPromise()
    // Without a Play Store, the real library reports the failure later on the main looper, so the
    // call runs on a module thread and the test then waits for the promise.
    runtime.onModuleThread { module.startConnection(unavailable) }
    runtime.idleUntil { unavailable.settled }
    // A failed setup resolves false rather than rejecting.
    assertEquals(false, unavailable.value)

    playStore()
    val first = TestPromise()
    val second = TestPromise()
    module.startConnection(first)
    module.startConnection(second)
    // The second call is rejected at once, while the first is still waiting for setup to finish.
    assertEquals("invalid_state", second.code)
    val setup = captor<BillingClientStateListener>()
    // verify's default of one call proves that the rejected second call started no connection of
    // its own.
    verify(client).startConnection(setup.capture())
    setup.value.onBillingSetupFinished(result(BillingResponseCode.OK))
    assertEquals(true, first.value)
  }

  @Test
  fun endConnectionEndsTheClient() {
    playStore()
    module.endConnection()
    verify(client).endConnection()
  }

  @Test
  fun getProductsKeepsTheStringIdsAndRejectsWhenNotReadyOrOnABillingError() {
    playStore()
    // The numeric id 5 is dropped before the query; loadProducts asserts that only plan_a and
    // plan_b were asked for.
    assertEquals(true, loadProducts("plan_a", 5, "plan_b").value)

    val failed = TestPromise()
    module.getProducts(JavaOnlyArray.of("plan_a"), failed)
    val listener = captor<ProductDetailsResponseListener>()
    // times(2) counts the query from loadProducts too; listener.value is the one from this call.
    verify(client, times(2)).queryProductDetailsAsync(any(), listener.capture())
    listener.value.onProductDetailsResponse(result(BillingResponseCode.NETWORK_ERROR), QueryProductDetailsResult.create(emptyList(), emptyList()))
    // NETWORK_ERROR maps to the code googlebilling.network.
    assertEquals("googlebilling.network", failed.code)

    `when`(client.isReady).thenReturn(false)
    val notReady = TestPromise()
    module.getProducts(JavaOnlyArray.of("plan_a"), notReady)
    // When the client is not ready, the promise is rejected with invalid_state.
    assertEquals("invalid_state", notReady.code)
  }

  @Test
  fun getActiveSubscriptionResolvesTheMostRecentPurchaseOnlyWhenItIsAmongThePlans() {
    playStore()
    val early = TestPromise()
    module.getActiveSubscription(JavaOnlyArray.of("plan_a"), early)
    // Products are not loaded yet, so the call is rejected before any purchase query.
    assertEquals("invalid_state", early.code)
    loadProducts("plan_a", "plan_b")

    fun active(purchases: List<Purchase>, vararg planIds: String): TestPromise {
      val promise = TestPromise()
      module.getActiveSubscription(JavaOnlyArray.of(*planIds), promise)
      val listener = captor<PurchasesResponseListener>()
      // atLeastOnce because active runs three times; the captor's value is the latest listener,
      // the one for this call.
      verify(client, atLeastOnce()).queryPurchasesAsync(any(), listener.capture())
      listener.value.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases)
      // The promise must settle inside the listener's response, with no looper idling.
      return promise.also { assertTrue(it.settled) }
    }
    val purchases = listOf(purchase("plan_a", 100), purchase("plan_b", 200))
    assertNull(active(emptyList(), "plan_a").value)
    // plan_b, bought at 200, is newer than plan_a at 100. Because plan_b is not among the plans
    // asked for, the result is null rather than the older plan_a purchase.
    assertNull(active(purchases, "plan_a").value)
    val found = active(purchases, "plan_a", "plan_b").value as ReadableMap
    assertEquals("plan_b", found.getString("productId"))
    assertEquals("token-plan_b", found.getString("purchaseToken"))
  }

  @Test
  fun subscribeLaunchesTheFlowAndThePurchaseUpdateSettlesItAndEmits() {
    playStore()
    val unknown = TestPromise()
    module.subscribe("plan_a", null, unknown)
    // Before products are loaded, even a known id is rejected with invalid_state.
    assertEquals("invalid_state", unknown.code)
    loadProducts("plan_a")
    // An OK launch leaves the promise pending until a purchase update arrives.
    `when`(client.launchBillingFlow(any(), any())).thenReturn(result(BillingResponseCode.OK))

    val bought = TestPromise()
    module.subscribe("plan_a", null, bought)
    val pending = TestPromise()
    module.subscribe("plan_a", null, pending)
    // A subscribe made while another is pending is rejected at once.
    assertEquals("invalid_state", pending.code)
    val flow = captor<BillingFlowParams>()
    // The flow is launched on the runtime's current activity.
    verify(client).launchBillingFlow(eq(activity), flow.capture())
    // Reads the String fields of the update params in the latest captured flow, where an old
    // purchase token would be kept.
    fun oldToken() = fieldsOf<BillingFlowParams.SubscriptionUpdateParams>(flow.value).single()!!.let { fieldsOf<String>(it) }
    // With no old token given, every one of those fields is null or empty.
    assertTrue(oldToken().all { it.isNullOrEmpty() })

    // An OK update resolves the pending promise with the purchase as a map and emits
    // onPurchaseSuccessful. single() proves it is the only event so far.
    purchasesUpdated.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase("plan_a", 100)))
    assertEquals("token-plan_a", (bought.value as ReadableMap).getString("purchaseToken"))
    assertEquals("onPurchaseSuccessful", runtime.moduleEvents.single().first)

    val replaced = TestPromise()
    module.subscribe("plan_a", "old-token", replaced)
    // times(2) also moves the captor to the second flow's params, which oldToken then reads.
    verify(client, times(2)).launchBillingFlow(any(), flow.capture())
    assertTrue("old-token" in oldToken())
    // A cancelled update, even with a null purchase list, rejects with googlebilling.cancelled and
    // emits onPurchaseFailed carrying the same code.
    purchasesUpdated.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
    assertEquals("googlebilling.cancelled", replaced.code)
    val (event, error) = runtime.moduleEvents.last()
    assertEquals("onPurchaseFailed", event)
    assertEquals("googlebilling.cancelled", (error as ReadableMap).getString("code"))

    `when`(client.isReady).thenReturn(false)
    val notReady = TestPromise()
    module.subscribe("plan_a", null, notReady)
    assertEquals("billing not ready", notReady.message)
    // Readiness is restored, so the next rejection can come only from the missing activity.
    `when`(client.isReady).thenReturn(true)
    // onHostDestroy leaves the context with no current activity.
    runtime.context.onHostDestroy()
    val noActivity = TestPromise()
    module.subscribe("plan_a", null, noActivity)
    assertEquals("missing current activity", noActivity.message)
  }

  @Test
  fun acknowledgePurchaseResolvesTrueOrRejects() {
    playStore()
    val ok = TestPromise()
    val failed = TestPromise()
    module.acknowledgePurchase("token-a", ok)
    module.acknowledgePurchase("token-b", failed)
    val listener = captor<AcknowledgePurchaseResponseListener>()
    // The listeners are captured in call order, so index 0 belongs to token-a and index 1 to
    // token-b.
    verify(client, times(2)).acknowledgePurchase(any(), listener.capture())
    listener.allValues[0].onAcknowledgePurchaseResponse(result(BillingResponseCode.OK))
    listener.allValues[1].onAcknowledgePurchaseResponse(result(BillingResponseCode.ERROR))
    assertEquals(true, ok.value)
    // An ERROR response maps to the code googlebilling.fatal.
    assertEquals("googlebilling.fatal", failed.code)
  }

  @Test
  fun requestAppReviewLogsWhyNoReviewWasShown() {
    module = create()
    fun logged(text: String) = ShadowLog.getLogsForTag("GoogleBillingModule").any { text in it.msg }
    module.requestAppReview()
    // The real review library's failure arrives asynchronously, so the test lets the looper run
    // until the log line appears.
    runtime.idleUntil { logged("unable to retrieve review info") }
    assertTrue(logged("unable to retrieve review info -1"))
    runtime.context.onHostDestroy()
    module.requestAppReview()
    // With no activity, the message is logged at once, with no idling.
    assertTrue(logged("unable to obtain activity"))
  }
}
