/*
 * Runs one Robolectric test that stands in for an app: it builds a live activity, wraps it in a
 * ReactTestRuntime, creates every module from the four packages, calls one method on each module
 * and sets the game view's config prop, printing each result instead of asserting it.
 * Promise-based calls settle later, so the test lets the main looper run until each promise
 * settles. Two calls run through onModuleThread, on a thread of their own. The runtime's context
 * and the activity are shared by every step, and the secure-window check reads that activity's own
 * window flags.
 */
package com.zenviza

import android.app.Activity
import android.view.WindowManager
import android.webkit.WebView
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JavaOnlyMap
import com.zenviza.nativeclientlibrary.NativeClientLibraryModule
import com.zenviza.nativeclientlibrary.NativeClientLibraryPackage
import com.zenviza.react.AmazonPurchaseModule
import com.zenviza.react.AmazonPurchasePackage
import com.zenviza.react.AssetsModule
import com.zenviza.react.GoogleBillingModule
import com.zenviza.react.UtilsModule
import com.zenviza.react.ZenviZaPackage
import com.zenviza.reactnativeabcyagame.ReactNativeZenvizaGameViewManager
import com.zenviza.reactnativeabcyagame.ReactNativeZenvizaGameViewPackage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the app's part, which no app plays here: on an activity it makes the React context, takes
 * the project's packages as an app's getPackages() would, creates every module and the view
 * manager through them, calls one method of each and prints what comes back.
 * Run: mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  /**
   * createModules keys modules by name, so if two of these packages created modules with the same
   * name, the later one would replace the earlier.
   */
  private fun getPackages(): List<ReactPackage> = listOf(
    AmazonPurchasePackage(),
    ZenviZaPackage(),
    NativeClientLibraryPackage(),
    ReactNativeZenvizaGameViewPackage()
  )

  @Test
  fun start() {
    // setup() takes the activity through create, start and resume, so it has a real window; the
    // runtime then makes it the context's current activity.
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val runtime = ReactTestRuntime(activity)
    val packages = getPackages()
    // Every module comes back keyed by name, already holding the recording event emitter.
    val modules = runtime.createModules(packages)
    println("modules: ${modules.keys}")

    val registered = TestPromise()
    (modules.getValue(AmazonPurchaseModule.NAME) as AmazonPurchaseModule).registerListener(registered)
    // idleUntil gives up after its 5000 ms default without throwing, so a promise that never
    // settles prints as null rather than failing.
    runtime.idleUntil { registered.settled }
    println("${AmazonPurchaseModule.NAME}.registerListener -> ${registered.value}")

    val games = TestPromise()
    // No idleUntil follows, so getOfflineGames is expected to have settled by the time its thread
    // ends; otherwise the next line prints null.
    runtime.onModuleThread { (modules.getValue(AssetsModule.NAME) as AssetsModule).getOfflineGames(games) }
    println("${AssetsModule.NAME}.getOfflineGames -> ${games.value}")

    val connected = TestPromise()
    // Unlike getOfflineGames, startConnection can settle after its thread has ended, so the loop
    // below waits for it.
    runtime.onModuleThread { (modules.getValue(GoogleBillingModule.NAME) as GoogleBillingModule).startConnection(connected) }
    runtime.idleUntil { connected.settled }
    println("${GoogleBillingModule.NAME}.startConnection -> ${connected.value}")

    (modules.getValue(UtilsModule.NAME) as UtilsModule).enableSecureWindow()
    // Infix and binds tighter than !=, so this tests the FLAG_SECURE bit: (flags and FLAG_SECURE)
    // != 0.
    val secure = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0
    println("${UtilsModule.NAME}.enableSecureWindow -> FLAG_SECURE $secure")

    (modules.getValue("NativeClientLibrary") as NativeClientLibraryModule).print(PIXEL_PNG)
    println("NativeClientLibrary.print -> handed to PrintHelper (this machine has no print service)")

    // single() throws unless all the packages together give exactly one view manager.
    val viewManager = packages.flatMap { it.createViewManagers(runtime.context) }.single() as ReactNativeZenvizaGameViewManager
    // createViewInstance needs a ThemedReactContext, and themedContext asserts that the current
    // activity is not null.
    val view = viewManager.createViewInstance(runtime.themedContext())
    runtime.setProp(viewManager, view, "config", JavaOnlyMap.of("platform", "android", "shortname", "example"))
    // The cast fails unless the view's first child is a WebView.
    val gameView = view.getChildAt(0) as WebView
    // lastLoadedUrl is the last URL the Robolectric shadow saw passed to loadUrl, or null if none
    // was loaded.
    println("${ReactNativeZenvizaGameViewManager.NAME} config -> loads ${shadowOf(gameView).lastLoadedUrl}")
  }

  /**
   * const, so NativeClientLibraryModuleTest prints the same image through ExampleApp.PIXEL_PNG.
   */
  companion object {
    /** A 1x1 PNG as a data URI. */
    const val PIXEL_PNG = "data:image/png;base64," +
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="
  }
}
