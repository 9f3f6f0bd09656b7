/*
 * Embeds a game WebView inside a React Native view and passes the game's callbacks to JavaScript
 * as view events. setConfig reads a config map and first tears down any existing WebView through
 * cleanGameView, which detaching from the window also calls. It then builds a ZenviZaConfig and
 * asks ZenviZaGameManager for a WebView, which it adds as a full-size child. Each listener
 * callback wraps its arguments in a WritableMap and dispatches a named event through the
 * dispatcher for this view's tag. A storage permission request waits in pendingPermissionsRequest
 * until JavaScript answers through setExternalStorageRequestResponse.
 */
package com.zenviza.reactnativeabcyagame

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import com.zenviza.gameview.ZenviZaConfig
import com.zenviza.gameview.ZenviZaContentLanguage
import com.zenviza.gameview.ZenviZaEnvironment
import com.zenviza.gameview.ZenviZaGameManager
import com.zenviza.gameview.ZenviZaGameViewListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event

class ReactNativeZenvizaGameView : LinearLayout, ZenviZaGameViewListener {
  private var gameView: WebView? = null
  private var reactContext: ReactContext? = null
  /**
   * Callback from the game manager that is still waiting for JavaScript's answer to a storage
   * permission request. It holds at most one callback at a time.
   */
  private var pendingPermissionsRequest: ((Boolean) -> Unit)? = null

  /**
   * This is the only constructor that sets reactContext, which setConfig and every event dispatch
   * depend on.
   */
  constructor(context: ReactContext) : super(context) {
    reactContext = context
  }

  /**
   * This constructor leaves reactContext null, so setConfig builds no game view, and any listener
   * callback would throw at reactContext!!.
   */
  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
    context,
    attrs,
    defStyleAttr
  )

  /**
   * Destroys the WebView when the view leaves the window, so it is not kept alive by a view that
   * is no longer shown.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    cleanGameView()
  }

  /**
   * cleanGameView runs before validation, so every config update removes the current game. This
   * includes an update later rejected for a missing platform or shortname.
   */
  fun setConfig(config: ReadableMap) {
    cleanGameView()
    val platform = config.getString("platform") ?: return
    val shortname = config.getString("shortname") ?: return
    // An empty variant string is passed on as null, the same as a missing one.
    val variant = if (config.getString("variant").isNullOrEmpty()) null else config.getString("variant")

    Log.d("ReactNativeZenvizaGameView", "ReactGameView.setConfig - $shortname ($variant) $platform")

    // Falls back to the production environment when none is given
    val environment = (config.getString("environment")?.uppercase() ?: ZenviZaEnvironment.PRODUCTION.name)
      .let { ZenviZaEnvironment.valueOf(it) }
    // The locale is not uppercased, unlike environment, so it must match an enum constant name
    // exactly, such as "en_US". An unknown value makes valueOf throw IllegalArgumentException, as
    // an unknown environment does.
    val locale = (config.getString("locale") ?: "en_US").let { ZenviZaContentLanguage.valueOf(it) }
    val injectJSOnLoadStart = config.getString("injectJSOnLoadStart")
    val html = if (config.getString("html").isNullOrEmpty()) null else config.getString("html")
    // A missing key gives false without the value being read.
    val suppressToast = config.hasKey("suppressToast") && config.getBoolean("suppressToast")

    val gameConfig = ZenviZaConfig(
      platform,
      environment,
      locale,
      injectJSOnLoadStart,
      html,
      suppressToast
    )

    // The game manager is built from the current Activity. Without one, the view stays empty until
    // a later setConfig call finds an Activity.
    if (reactContext?.currentActivity != null) {
      val gameManager = ZenviZaGameManager(reactContext!!.currentActivity!!, gameConfig, this)
      val gameView = gameManager.buildGameWebView(shortname, variant)
      // MATCH_PARENT makes the WebView fill this layout.
      addView(gameView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      this.gameView = gameView
      Log.d("ReactNativeZenvizaGameView", "Added GameView")
    } else {
      Log.e("ReactNativeZenvizaGameView", "Unable to create ZenviZaGameManager: no current activity")
    }
  }

  /**
   * Each event class pairs a fixed event name with the payload built by its callback. JavaScript
   * receives the event under that name.
   */
  inner class GameAlertEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
    Event<GameAlertEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "onGameAlert"

    override fun getEventData(): WritableMap? = payload
  }

  inner class GameErrorEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
    Event<GameErrorEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "onGameError"

    override fun getEventData(): WritableMap? = payload
  }

  inner class GameMessageEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
    Event<GameMessageEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "onGameMessage"

    override fun getEventData(): WritableMap? = payload
  }

  inner class RequestExternalStorageEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
    Event<RequestExternalStorageEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "onRequestExternalStorage"

    override fun getEventData(): WritableMap? = payload
  }

  inner class GameReadyEvent(surfaceId: Int, viewId: Int, private val payload: WritableMap) :
    Event<GameReadyEvent>(surfaceId, viewId) {
    override fun getEventName(): String = "onGameReady"

    override fun getEventData(): WritableMap? = payload
  }

  override fun onGameAlert(title: String, message: String) {
    Log.d("ReactNativeZenvizaGameView", "onGameAlert")

    // If no dispatcher is found for this view's tag, the safe call skips the dispatch and the
    // alert is dropped.
    val surfaceId = UIManagerHelper.getSurfaceId(reactContext!!)
    val eventDispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext!!, this.id)

    val payload: WritableMap = Arguments.createMap()
    payload.putString("title", title)
    payload.putString("message", message)
    eventDispatcher?.dispatchEvent(GameAlertEvent(surfaceId, this.id, payload))
  }

  override fun onGameError(message: String) {
    Log.d("ReactNativeZenvizaGameView", "onGameError")

    val surfaceId = UIManagerHelper.getSurfaceId(reactContext!!)
    val eventDispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext!!, this.id)

    val payload: WritableMap = Arguments.createMap()
    // The error text goes out under the key "description", not "message".
    payload.putString("description", message)
    eventDispatcher?.dispatchEvent(GameErrorEvent(surfaceId, this.id, payload))
  }

  override fun onGameMessage(jsonStr: String) {
    Log.d("ReactNativeZenvizaGameView", "onGameMessage")

    val surfaceId = UIManagerHelper.getSurfaceId(reactContext!!)
    val eventDispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext!!, this.id)

    val payload: WritableMap = Arguments.createMap()
    // The JSON text is forwarded as a plain string without parsing, so JavaScript has to parse it.
    payload.putString("data", jsonStr)
    eventDispatcher?.dispatchEvent(GameMessageEvent(surfaceId, this.id, payload))
  }

  override fun onGameReady() {
    Log.d("ReactNativeZenvizaGameView", "onGameReady")

    val surfaceId = UIManagerHelper.getSurfaceId(reactContext!!)
    val eventDispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext!!, this.id)

    val payload: WritableMap = Arguments.createMap()
    // Readiness is carried by the event name alone, so the payload is empty.
    eventDispatcher?.dispatchEvent(GameReadyEvent(surfaceId, this.id, payload))
  }

  /**
   * The field is set to null afterwards, so repeated calls do nothing once the view is gone.
   */
  fun cleanGameView() {
    gameView?.let {
      removeView(it)
      it.destroy()
    }
    gameView = null
  }

  fun clearCache() {
    Log.d("ReactNativeZenvizaGameView", "clearCache")
    // Passing true clears the disk cache files as well as the memory cache.
    gameView?.clearCache(true)
  }

  /**
   * The pending callback is answered once and then cleared. A response that arrives with no
   * pending request does nothing.
   */
  fun setExternalStorageRequestResponse(response: Boolean) {
    pendingPermissionsRequest?.invoke(response)
    pendingPermissionsRequest = null
  }

  override fun requestWriteExternalStoragePermission(callback: (Boolean) -> Unit) {
    Log.d("ReactNativeZenvizaGameView", "requestWriteExternalStoragePermission")

    // A new request replaces an older one, and the older callback is answered false. For example,
    // if two requests arrive before any response, the first gets false and the later response goes
    // to the second.
    pendingPermissionsRequest?.invoke(false)
    pendingPermissionsRequest = callback

    val surfaceId = UIManagerHelper.getSurfaceId(reactContext!!)
    val eventDispatcher =
      UIManagerHelper.getEventDispatcherForReactTag(reactContext!!, this.id)

    val payload: WritableMap = Arguments.createMap()
    eventDispatcher?.dispatchEvent(RequestExternalStorageEvent(surfaceId, this.id, payload))
  }
}
