/*
 * Tests the Appstore purchase module and its manager by answering each PurchasingService request
 * with a response built by the SDK's own builders. The service is statically mocked for each test
 * and closed in tearDown. Before each test, the module is created and registered, and setUp waits
 * for registration to settle. Responses go straight to the manager instance the module registers,
 * and outcomes land in two Recorder callbacks.
 */
package com.zenviza.react.billing

import android.app.Activity
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.internal.model.UserDataResponseBuilder
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserDataResponse
import com.facebook.react.bridge.Callback
import com.zenviza.ReactTestRuntime
import com.zenviza.TestPromise
import com.zenviza.react.AmazonPurchaseModule
import com.zenviza.react.AmazonPurchasePackage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.eq
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.mockito.Mockito.times
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.Date

/**
 * The Appstore's part is played here: requests go to a mocked PurchasingService, and responses
 * are handed to the manager as the SDK would, built with the SDK's own builders.
 */
@RunWith(RobolectricTestRunner::class)
class AmazonPurchaseTest {
  /**
   * Opened in setUp and closed in tearDown; Mockito refuses a second static mock of the same class
   * on a thread while one is still open.
   */
  private lateinit var purchasing: MockedStatic<PurchasingService>
  private lateinit var runtime: ReactTestRuntime
  private lateinit var module: AmazonPurchaseModule
  /**
   * The same instance that the module hands to PurchasingService.registerListener, as verified
   * below.
   */
  private val manager = AmazonPurchaseManager.getInstance()
  private val success = Recorder()
  private val failure = Recorder()

  /**
   * Keeps each invocation's arguments as one list, so calls.last() is the latest outcome.
   */
  class Recorder : Callback {
    val calls = mutableListOf<List<Any?>>()
    override fun invoke(vararg args: Any?) {
      calls.add(args.toList())
    }
  }

  @Before
  fun setUp() {
    // Every static PurchasingService method becomes a mock that only records its call, so requests
    // reach no store.
    purchasing = Mockito.mockStatic(PurchasingService::class.java)
    runtime = ReactTestRuntime(Robolectric.buildActivity(Activity::class.java).setup().get())
    module = AmazonPurchasePackage().getModule(AmazonPurchaseModule.NAME, runtime.context) as AmazonPurchaseModule
    val registered = TestPromise()
    module.registerListener(registered)
    // Registration settles through the main looper, so each test starts with the listener already
    // registered.
    runtime.idleUntil { registered.settled }
  }

  @After
  fun tearDown() = purchasing.close()

  /**
   * The user id user-1 comes back as the second argument of success callbacks.
   */
  private fun user() = UserDataBuilder().setUserId("user-1").setMarketplace("US").build()

  /**
   * A cancelled receipt carries a cancel date.
   */
  private fun receipt(sku: String, cancelled: Boolean = false): Receipt = ReceiptBuilder()
    .setReceiptId("receipt-$sku").setSku(sku).setProductType(ProductType.SUBSCRIPTION)
    .setPurchaseDate(Date(0)).setCancelDate(if (cancelled) Date(1) else null).build()

  private fun userData(status: UserDataResponse.RequestStatus) =
    UserDataResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(user()).build()

  /**
   * hasMore = true makes the manager ask for the next page.
   */
  private fun updates(status: PurchaseUpdatesResponse.RequestStatus, receipts: List<Receipt> = emptyList(), hasMore: Boolean = false) =
    PurchaseUpdatesResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(user())
      .setReceipts(receipts).setHasMore(hasMore).build()

  private fun productData(status: ProductDataResponse.RequestStatus) =
    ProductDataResponseBuilder().setRequestId(RequestId()).setRequestStatus(status)
      .setProductData(emptyMap()).setUnavailableSkus(emptySet()).build()

  private fun purchase(status: PurchaseResponse.RequestStatus, receipt: Receipt? = null) =
    PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(status).setUserData(user()).setReceipt(receipt).build()

  @Test
  fun registerListenerResolvesOnceTheManagerReportsBackAndRejectsASecondCallBeforeThat() {
    val first = TestPromise()
    val second = TestPromise()
    module.registerListener(first)
    module.registerListener(second)
    // The second call is rejected while the first is pending, and the first has not settled yet.
    assertEquals("invalid_state", second.code)
    assertTrue(!first.settled)
    runtime.idleUntil { first.settled }
    assertEquals(true, first.value)
    // Two registrations in all: one from setUp and this test's first call; the rejected call made
    // none.
    purchasing.verify({ PurchasingService.registerListener(any(), eq(manager)) }, times(2))

    // Once the module is torn down, responses no longer reach it.
    module.doPurchase("family.1month", success, failure)
    // After invalidate, a failed user-data response for the purchase started above reaches no
    // callback.
    module.invalidate()
    manager.onUserDataResponse(userData(UserDataResponse.RequestStatus.FAILED))
    assertEquals(emptyList<Any>(), failure.calls)
  }

  @Test
  fun doPurchaseGoesFromUserDataThroughUpdatesAndProductDataToThePurchase() {
    // Each response must trigger the next request: user data, two pages of purchase updates,
    // product data for the SKU, then the purchase itself.
    module.doPurchase("family.1month", success, failure)
    purchasing.verify { PurchasingService.getUserData() }
    manager.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL))
    purchasing.verify { PurchasingService.getPurchaseUpdates(false) }
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, hasMore = true))
    // Counts both requests, for the first page and for the page after hasMore.
    purchasing.verify({ PurchasingService.getPurchaseUpdates(false) }, times(2))
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL))
    purchasing.verify { PurchasingService.getProductData(setOf("family.1month")) }
    manager.onProductDataResponse(productData(ProductDataResponse.RequestStatus.SUCCESSFUL))
    purchasing.verify { PurchasingService.purchase("family.1month") }

    val bought = receipt("family.1month")
    manager.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, bought))
    // Success receives the receipt's string form and the user id.
    assertEquals(listOf(listOf(bought.toString(), "user-1")), success.calls)
    assertEquals(emptyList<Any>(), failure.calls)
  }

  @Test
  fun aFailedStepOrPurchaseReachesTheFailureCallbackWithItsMessage() {
    // Each case starts a fresh purchase and answers at once with one failing response, without the
    // earlier steps, expecting that failure's message.
    val cases = listOf<Pair<() -> Unit, String>>(
      { manager.onUserDataResponse(userData(UserDataResponse.RequestStatus.FAILED)) } to "Could not get user data",
      { manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.FAILED)) } to "Could not get purchase updates",
      { manager.onProductDataResponse(productData(ProductDataResponse.RequestStatus.NOT_SUPPORTED)) } to "Could not get product data",
      { manager.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED)) } to "already purchased",
      { manager.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.INVALID_SKU)) } to "invalid SKU",
      { manager.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.FAILED)) } to "purchase failed"
    )
    for ((respond, message) in cases) {
      module.doPurchase("family.1month", success, failure)
      respond()
      // The message is the failure callback's only argument.
      assertEquals(listOf(message), failure.calls.last())
    }
    // Exactly one failure per case, and no success.
    assertEquals(cases.size, failure.calls.size)
    assertEquals(emptyList<Any>(), success.calls)
  }

  @Test
  fun getLegacyReceiptSkipsCancelledReceiptsAndReadsEveryPage() {
    module.getLegacyReceipt("monthly499", success, failure)
    // The legacy lookup asks for the first page with true and for the following pages with false.
    purchasing.verify { PurchasingService.getPurchaseUpdates(true) }
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
      listOf(receipt("monthly499", cancelled = true), receipt("family.1month")), hasMore = true))
    purchasing.verify { PurchasingService.getPurchaseUpdates(false) }
    val legacy = receipt("kindlemonthly499")
    // Asking for monthly499 finds the receipt whose SKU is kindlemonthly499 on the second page.
    // The cancelled monthly499 receipt and family.1month on the first page are passed over.
    // Success receives the receipt, the user id and the found SKU.
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, listOf(legacy)))
    assertEquals(listOf(listOf(legacy.toString(), "user-1", "kindlemonthly499")), success.calls)

    module.getLegacyReceipt("monthly499", success, failure)
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
      listOf(receipt("kindlemonthly499", cancelled = true))))
    // When the only match is cancelled, failure receives this message, and success keeps its one
    // earlier call.
    assertEquals(listOf(listOf("Could not find legacy subscription")), failure.calls)
  }

  @Test
  fun checkForActiveSubscriptionFindsAnActiveSubscriptionSku() {
    module.checkForActiveSubscription(success, failure)
    val active = receipt("com.zenviza.amazon.games.family.6month")
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
      listOf(receipt("family.1year", cancelled = true), receipt("monthly499"), active)))
    // The cancelled family.1year and the uncancelled monthly499 are passed over; the 6-month SKU
    // is reported with the receipt and the user id.
    assertEquals(listOf(listOf(active.toString(), "user-1", active.sku)), success.calls)

    module.checkForActiveSubscription(success, failure)
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL,
      listOf(receipt("family.1year", cancelled = true)), hasMore = true))
    // A first page holding only a cancelled receipt and an empty last page yield the failure
    // message.
    manager.onPurchaseUpdatesResponse(updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL))
    assertEquals(listOf(listOf("Could not find active subscription")), failure.calls)
  }

  @Test
  fun fulfillPurchaseNotifiesFulfilledForTheReceipt() {
    module.fulfillPurchase("receipt-1")
    // Fulfillment is reported for exactly the receipt id given, as FULFILLED.
    purchasing.verify { PurchasingService.notifyFulfillment("receipt-1", FulfillmentResult.FULFILLED) }
  }
}
