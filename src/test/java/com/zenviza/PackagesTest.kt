/*
 * Checks how the packages hand out modules and how module events reach the runtime. Each test gets
 * a fresh runtime built on a new activity. The first test compares each TurboModule package's
 * advertised module infos with the modules getModule really returns. It then checks the two other
 * packages through createNativeModules and createViewManagers. The second test calls four emit
 * methods and expects them, in call order, in the runtime's moduleEvents.
 */
package com.zenviza

import android.app.Activity
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.zenviza.nativeclientlibrary.NativeClientLibraryPackage
import com.zenviza.react.AmazonPurchaseModule
import com.zenviza.react.AmazonPurchasePackage
import com.zenviza.react.AssetsModule
import com.zenviza.react.GoogleBillingModule
import com.zenviza.react.UtilsModule
import com.zenviza.react.ZenviZaPackage
import com.zenviza.reactnativeabcyagame.ReactNativeZenvizaGameViewManager
import com.zenviza.reactnativeabcyagame.ReactNativeZenvizaGameViewPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PackagesTest {
  /**
   * Rebuilt before every test, so modules and recorded events never carry over between tests.
   */
  private lateinit var runtime: ReactTestRuntime

  @Before
  fun setUp() {
    runtime = ReactTestRuntime(Robolectric.buildActivity(Activity::class.java).setup().get())
  }

  @Test
  fun eachPackageHandsOutItsModulesForTheirNamesAndNothingForAnother() {
    // Each package is listed with every module name it should advertise; a missing or extra name
    // fails the set comparison below.
    val turboModules = mapOf<BaseReactPackage, List<String>>(
      AmazonPurchasePackage() to listOf(AmazonPurchaseModule.NAME),
      ZenviZaPackage() to listOf(AssetsModule.NAME, GoogleBillingModule.NAME, UtilsModule.NAME)
    )
    for ((reactPackage, names) in turboModules) {
      val infos = reactPackage.getReactModuleInfoProvider().getReactModuleInfos()
      // Comparing sets checks names only, not the order in which the package lists them.
      assertEquals(names.toSet(), infos.keys)
      for (name in names) {
        // The !! turns a null for an advertised name into an exception, so an advertised but
        // unserved name fails here.
        assertEquals(name, reactPackage.getModule(name, runtime.context)!!.name)
        val info = infos.getValue(name)
        // The flags are read in this order: canOverrideExistingModule, needsEagerInit,
        // isCxxModule, isTurboModule. Only the last is expected to be true.
        assertEquals(listOf(false, false, false, true),
          listOf(info.canOverrideExistingModule, info.needsEagerInit, info.isCxxModule, info.isTurboModule))
      }
      // A name that belongs to another package gives null, not an exception.
      assertNull(reactPackage.getModule("NativeClientLibrary", runtime.context))
    }
    // This package is checked through createNativeModules and must create exactly one module,
    // named NativeClientLibrary.
    assertEquals(listOf("NativeClientLibrary"), NativeClientLibraryPackage().createNativeModules(runtime.context).map { it.name })
    assertEquals(listOf(ReactNativeZenvizaGameViewManager.NAME),
      ReactNativeZenvizaGameViewPackage().createViewManagers(runtime.context).map { it.name })
  }

  @Test
  fun emitOnXReachesTheEventEmitterCallbackWithTheEventsNameAndPayload() {
    // createModules attaches the recording emitter, so each emit lands in runtime.moduleEvents as
    // an (event name, payload) pair.
    val modules = runtime.createModules(listOf(ZenviZaPackage()))
    val progress = JavaOnlyMap.of("shortname", "puzzle", "progress", 0.5)
    val state = JavaOnlyArray.of(JavaOnlyMap.of("shortname", "puzzle", "state", "downloaded"))
    val purchase = JavaOnlyMap.of("productId", "plan_a")
    val error = JavaOnlyMap.of("code", "googlebilling.cancelled")
    (modules.getValue(AssetsModule.NAME) as AssetsModule).apply {
      onDownloadProgress(progress)
      onOfflineGameState(state)
    }
    (modules.getValue(GoogleBillingModule.NAME) as GoogleBillingModule).apply {
      onPurchaseSuccessful(purchase)
      onPurchaseFailed(error)
    }
    // The pairs must arrive in call order, each carrying its event's name and the same payload it
    // was given.
    assertEquals(listOf("onDownloadProgress" to progress, "onOfflineGameState" to state,
      "onPurchaseSuccessful" to purchase, "onPurchaseFailed" to error), runtime.moduleEvents)
  }
}
