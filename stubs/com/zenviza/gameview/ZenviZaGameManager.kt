// Stand-in for the maker's game SDK (com.zenviza.gameview), which no registry serves: only what
// ReactNativeZenvizaGameView calls. See the README.
package com.zenviza.gameview

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Builds the web view that plays a game, and joins the game's page to [listener].
 */
class ZenviZaGameManager(
    private val activity: Activity,
    private val config: ZenviZaConfig,
    private val listener: ZenviZaGameViewListener
) {
    companion object {
        const val PRODUCTION_GAMES_URL = "https://games.example/play"
        const val STAGING_GAMES_URL = "https://staging.games.example/play"

        /** The name under which the page reaches [GameBridge]. */
        const val BRIDGE_NAME = "ZenviZaGame"

        /** The page's function that takes the answer to a storage permission request. */
        const val PERMISSION_RESPONSE_FUNCTION = "onExternalStoragePermission"
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun buildGameWebView(shortname: String, variant: String?): WebView {
        val webView = WebView(activity)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                config.injectJSOnLoadStart?.let { view.evaluateJavascript(it, null) }
            }
        }
        webView.addJavascriptInterface(GameBridge(webView), BRIDGE_NAME)

        if (config.html != null) {
            webView.loadDataWithBaseURL(gamesUrl(), config.html, "text/html", "UTF-8", null)
        } else {
            webView.loadUrl(gameUrl(shortname, variant))
        }
        return webView
    }

    private fun gamesUrl(): String = when (config.environment) {
        ZenviZaEnvironment.PRODUCTION -> PRODUCTION_GAMES_URL
        ZenviZaEnvironment.STAGING -> STAGING_GAMES_URL
    }

    private fun gameUrl(shortname: String, variant: String?): String =
        Uri.parse(gamesUrl()).buildUpon()
            .appendPath(shortname)
            .appendQueryParameter("platform", config.platform)
            .appendQueryParameter("locale", config.locale.name)
            .apply { variant?.let { appendQueryParameter("variant", it) } }
            .build()
            .toString()

    /**
     * The page calls these on a background thread; each is handed to the listener on the UI
     * thread.
     */
    inner class GameBridge(private val webView: WebView) {
        @JavascriptInterface
        fun alert(title: String, message: String) = activity.runOnUiThread { listener.onGameAlert(title, message) }

        @JavascriptInterface
        fun error(message: String) = activity.runOnUiThread { listener.onGameError(message) }

        @JavascriptInterface
        fun message(jsonStr: String) = activity.runOnUiThread { listener.onGameMessage(jsonStr) }

        @JavascriptInterface
        fun ready() = activity.runOnUiThread { listener.onGameReady() }

        @JavascriptInterface
        fun requestWriteExternalStoragePermission() = activity.runOnUiThread {
            listener.requestWriteExternalStoragePermission { granted ->
                activity.runOnUiThread { webView.evaluateJavascript("window.$PERMISSION_RESPONSE_FUNCTION($granted)", null) }
            }
        }
    }
}
