/*
 * Bridges offline game storage to JavaScript. The promise-based calls go straight to one
 * OfflineGames object, which holds this module as its listener, so its progress and state updates
 * come back through onDownloadProgress and onOfflineGameState and are emitted as JavaScript
 * events. fetchGame only logs and never calls its callback, and releaseGame only logs. invalidate
 * releases OfflineGames after the base teardown.
 */
package com.zenviza.react

import android.util.Log
import com.zenviza.react.offline.OfflineGames
import com.zenviza.react.offline.OfflineGamesListener
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

class AssetsModule(reactContext: ReactApplicationContext) :
  NativeZenviZaAssetsSpec(reactContext),
  OfflineGamesListener {

  companion object {
    const val NAME = "NativeZenviZaAssets"
  }

  /**
   * Passing this here routes OfflineGames' listener callbacks to the two emit overrides at the end
   * of the class.
   */
  private val offlineGames = OfflineGames(reactContext, this)

  override fun getName(): String = NAME

  override fun invalidate() {
    super.invalidate()
    offlineGames.release()
  }

  // This method is not implemented on Android
  override fun fetchGame(tag: String?, requireCommonAssets: Boolean, callback: Callback?) {
    Log.d(NAME, "fetchGame not supported on android")
  }

  override fun releaseGame() {
    Log.d(NAME, "releaseGame not supported on android")
  }

  override fun getOfflineGames(promise: Promise) {
    offlineGames.getOfflineGames(promise)
  }

  override fun addOfflineGame(tag: String, requireCommonAssets: Boolean, promise: Promise) {
    offlineGames.addOfflineGame(tag, promise)
  }

  override fun removeOfflineGame(tag: String, promise: Promise) {
    offlineGames.removeOfflineGame(tag, promise)
  }

  override fun clearOfflineGames(promise: Promise) {
    offlineGames.clearOfflineGames(promise)
  }

  /**
   * Forwards the map unchanged as the download-progress event.
   */
  override fun onDownloadProgress(progress: WritableMap) {
    emitOnDownloadProgress(progress)
  }

  override fun onOfflineGameState(state: WritableArray) {
    emitOnOfflineGameState(state)
  }
}
