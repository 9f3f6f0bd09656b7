// Stand-in for the maker's game SDK (com.zenviza.gameview), which no registry serves: only what
// ReactNativeZenvizaGameView calls. See the README.
package com.zenviza.gameview

/**
 * Receives what the game's page calls, on the UI thread.
 */
interface ZenviZaGameViewListener {
    fun onGameAlert(title: String, message: String)
    fun onGameError(message: String)
    fun onGameMessage(jsonStr: String)
    fun onGameReady()
    fun requestWriteExternalStoragePermission(callback: (Boolean) -> Unit)
}
