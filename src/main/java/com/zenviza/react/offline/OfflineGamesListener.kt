package com.zenviza.react.offline

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

/**
 * Receives the download progress of a game and each new offline games state.
 */
interface OfflineGamesListener {
    fun onDownloadProgress(progress: WritableMap)
    fun onOfflineGameState(state: WritableArray)
}
