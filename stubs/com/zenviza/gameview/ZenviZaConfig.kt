// Stand-in for the maker's game SDK (com.zenviza.gameview), which no registry serves: only what
// ReactNativeZenvizaGameView calls. See the README.
package com.zenviza.gameview

/**
 * What a game is built with; [html], when given, is loaded in place of the game's page.
 */
data class ZenviZaConfig(
    val platform: String,
    val environment: ZenviZaEnvironment,
    val locale: ZenviZaContentLanguage,
    val injectJSOnLoadStart: String?,
    val html: String?,
    val suppressToast: Boolean
)
