/*
 * Tests ReactNativeZenvizaGameView through its view manager. set passes props the way React Native
 * does, and play sets a config map and returns the web view child. bridge fetches the page-facing
 * GameBridge, so tests can call in as the game's page. Emitted events are collected in
 * runtime.viewEvents and carry the view's id as their tag.
 */
package com.zenviza.reactnativeabcyagame

import android.app.Activity
import android.webkit.WebView
import com.facebook.react.bridge.JavaOnlyMap
import com.zenviza.ReactTestRuntime
import com.zenviza.gameview.ZenviZaGameManager
import com.zenviza.payload
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Props go through the view manager's delegate as React Native sets them; the page's calls go
 * through the JavaScript interface that the game web view adds.
 */
@RunWith(RobolectricTestRunner::class)
class ReactNativeZenvizaGameViewTest {
  private lateinit var runtime: ReactTestRuntime
  private val manager = ReactNativeZenvizaGameViewManager()
  private lateinit var view: ReactNativeZenvizaGameView

  @Before
  fun setUp() {
    runtime = ReactTestRuntime(Robolectric.buildActivity(Activity::class.java).setup().get())
    // Id 7 is the tag every emitted event is checked against.
    view = manager.createViewInstance(runtime.themedContext()).apply { id = 7 }
  }

  private fun set(prop: String, value: Any?) = runtime.setProp(manager, view, prop, value)

  private fun play(vararg config: Any): WebView {
    set("config", JavaOnlyMap.of("platform", "android", *config))
    return view.getChildAt(0) as WebView
  }

  private fun bridge(webView: WebView) =
    shadowOf(webView).getJavascriptInterface(ZenviZaGameManager.BRIDGE_NAME) as ZenviZaGameManager.GameBridge

  private fun lastScript(webView: WebView) = shadowOf(webView).lastEvaluatedJavascript

  @Test
  fun aConfigAddsOneGameWebViewAndANewConfigReplacesIt() {
    val first = play("shortname", "puzzle", "variant", "easy", "environment", "staging", "locale", "es_US")
    // The staging environment picks the staging base URL, shortname becomes a path segment, and
    // platform, locale and variant follow as query parameters in that order.
    assertEquals("https://staging.games.example/play/puzzle?platform=android&locale=es_US&variant=easy",
      shadowOf(first).lastLoadedUrl)
    assertTrue(first.settings.javaScriptEnabled)

    val second = play("shortname", "chess", "variant", "", "html", "<p>chess</p>", "injectJSOnLoadStart", "window.started = 1")
    assertEquals(1, view.childCount)
    assertTrue(shadowOf(first).wasDestroyCalled())
    assertEquals("<p>chess</p>", shadowOf(second).lastLoadDataWithBaseURL.data)
    // With no environment in this config, the HTML is loaded against the production base URL.
    assertEquals(ZenviZaGameManager.PRODUCTION_GAMES_URL, shadowOf(second).lastLoadDataWithBaseURL.baseUrl)
    // Starting a page runs the injectJSOnLoadStart script in the web view.
    shadowOf(second).webViewClient.onPageStarted(second, "https://games.example/", null)
    assertEquals("window.started = 1", lastScript(second))

    set("config", JavaOnlyMap.of("platform", "android"))
    assertEquals(0, view.childCount)
  }

  @Test
  fun eachGameCallArrivesAsItsEventWithItsPayload() {
    val game = bridge(play("shortname", "puzzle"))
    game.alert("Well done", "Level 2")
    game.error("no network")
    game.message("{\"score\":3}")
    game.ready()
    // Bridge calls are posted to the UI thread, so the test waits until all four events have
    // arrived.
    runtime.idleUntil { runtime.viewEvents.size == 4 }

    val events = runtime.viewEvents.map { it.eventName to it.payload()!!.toHashMap() }
    assertEquals(listOf(
      "onGameAlert" to hashMapOf<String, Any?>("title" to "Well done", "message" to "Level 2"),
      "onGameError" to hashMapOf<String, Any?>("description" to "no network"),
      "onGameMessage" to hashMapOf<String, Any?>("data" to "{\"score\":3}"),
      "onGameReady" to hashMapOf<String, Any?>()
    ), events)
    assertTrue(runtime.viewEvents.all { it.viewTag == 7 })
  }

  @Test
  fun aStorageRequestIsAnsweredOnceThroughTheResponsePropAndASecondRequestDeniesThePendingOne() {
    val webView = play("shortname", "puzzle")
    bridge(webView).requestWriteExternalStoragePermission()
    runtime.idleUntil { runtime.viewEvents.isNotEmpty() }
    assertEquals("onRequestExternalStorage", runtime.viewEvents.single().eventName)

    set("externalStorageResponse", true)
    assertEquals("window.${ZenviZaGameManager.PERMISSION_RESPONSE_FUNCTION}(true)", lastScript(webView))
    set("externalStorageResponse", false)
    // A second response to an already answered request sends nothing, so the last script is still
    // the true answer.
    assertEquals("window.${ZenviZaGameManager.PERMISSION_RESPONSE_FUNCTION}(true)", lastScript(webView))

    bridge(webView).requestWriteExternalStoragePermission()
    bridge(webView).requestWriteExternalStoragePermission()
    runtime.idleUntil { runtime.viewEvents.size == 3 }
    // A new request while one is pending answers the pending one with false.
    assertEquals("window.${ZenviZaGameManager.PERMISSION_RESPONSE_FUNCTION}(false)", lastScript(webView))
    set("externalStorageResponse", true)
    // The response then answers the newer pending request.
    assertEquals("window.${ZenviZaGameManager.PERMISSION_RESPONSE_FUNCTION}(true)", lastScript(webView))

    // Null is passed on as false.
    bridge(webView).requestWriteExternalStoragePermission()
    runtime.idleUntil { runtime.viewEvents.size == 4 }
    set("externalStorageResponse", null)
    assertEquals("window.${ZenviZaGameManager.PERMISSION_RESPONSE_FUNCTION}(false)", lastScript(webView))
  }

  @Test
  fun clearCacheRequestClearsOnlyAboveZeroAndTakesTheDoublesWholePart() {
    val webView = play("shortname", "puzzle")
    set("clearCacheRequest", null)
    set("clearCacheRequest", 0.0)
    set("clearCacheRequest", 0.9)
    assertFalse(shadowOf(webView).wasClearCacheCalled())
    set("clearCacheRequest", 2.9)
    assertTrue(shadowOf(webView).wasClearCacheCalled())
    assertTrue(shadowOf(webView).didClearCacheIncludeDiskFiles())
  }
}
