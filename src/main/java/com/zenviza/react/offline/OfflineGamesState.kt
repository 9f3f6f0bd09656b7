package com.zenviza.react.offline

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import org.json.JSONObject
import java.io.File

/**
 * The offline games and their download state, kept as JSON in a file among the app's files, so
 * that it outlives the process while downloads finish. Each game is stored under its shortname
 * with its download id (-1 once the download is over), its state and when it was added.
 */
class OfflineGamesState(context: Context) {

    companion object {
        const val STATE_FILE = "zenviza-offline-games.json"
        const val MAX_GAMES = 5
        const val EXPIRY_MS = 30L * 24 * 60 * 60 * 1000
        const val STATE_DOWNLOADING = "downloading"
        const val KEY_STATE = "state"
        const val KEY_DOWNLOAD_ID = "downloadId"
        const val KEY_ADDED = "added"
    }

    private val stateFile = File(context.filesDir, STATE_FILE)

    @Synchronized
    fun addGame(shortname: String, downloadId: Long): WritableArray {
        val games = read()
        games.put(shortname, JSONObject()
            .put(KEY_DOWNLOAD_ID, downloadId)
            .put(KEY_STATE, STATE_DOWNLOADING)
            .put(KEY_ADDED, System.currentTimeMillis()))
        return write(games)
    }

    @Synchronized
    fun removeGame(shortname: String): WritableArray {
        val games = read()
        games.remove(shortname)
        return write(games)
    }

    /**
     * Records the final [state] of the game downloaded as [downloadId] and drops the id.
     */
    @Synchronized
    fun updateDownloadState(downloadId: Long, state: String): WritableArray {
        val games = read()
        shortnameFor(games, downloadId)?.let {
            games.getJSONObject(it).put(KEY_STATE, state).put(KEY_DOWNLOAD_ID, -1L)
        }
        return write(games)
    }

    @Synchronized
    fun clearAll(): WritableArray = write(JSONObject())

    @Synchronized
    fun getDownloadIDForShortname(shortname: String): Long? =
        read().optJSONObject(shortname)?.getLong(KEY_DOWNLOAD_ID)

    @Synchronized
    fun getShortnameForDownloadID(downloadId: Long): String? = shortnameFor(read(), downloadId)

    @Synchronized
    fun isLimit(): Boolean = read().length() >= MAX_GAMES

    /**
     * The games added more than [EXPIRY_MS] ago.
     */
    @Synchronized
    fun expiredGames(): List<String> {
        val games = read()
        val now = System.currentTimeMillis()
        return games.keys().asSequence()
            .filter { now - games.getJSONObject(it).getLong(KEY_ADDED) > EXPIRY_MS }
            .toList()
    }

    @Synchronized
    fun getOfflineGamesState(): WritableArray = toArray(read())

    private fun shortnameFor(games: JSONObject, downloadId: Long): String? =
        games.keys().asSequence().firstOrNull { games.getJSONObject(it).getLong(KEY_DOWNLOAD_ID) == downloadId }

    private fun read(): JSONObject =
        if (stateFile.exists()) JSONObject(stateFile.readText()) else JSONObject()

    private fun write(games: JSONObject): WritableArray {
        stateFile.writeText(games.toString())
        return toArray(games)
    }

    private fun toArray(games: JSONObject): WritableArray {
        val result = Arguments.createArray()
        for (shortname in games.keys()) {
            result.pushMap(Arguments.createMap().apply {
                putString(OfflineGames.KEY_SHORTNAME, shortname)
                putString(KEY_STATE, games.getJSONObject(shortname).getString(KEY_STATE))
            })
        }
        return result
    }
}
