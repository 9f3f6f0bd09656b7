package com.zenviza.react.offline

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Timer
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class OfflineGames(
    val reactContext: ReactApplicationContext,
    val listener: OfflineGamesListener
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        const val TAG = "ZenviZaAssets"
        const val KEY_PROGRESS = "progress"
        const val KEY_SHORTNAME = "shortname"
        const val UPDATE_PROGRESS_INTERVAL_MS = 200L

        // Public game store.
        const val ZIPPED_GAMES_URL = "https://media.games.example/android-offline-games"
        const val MEDIA_ACCESS_KEY = "<media-access-key>" // Allows access to media distribution server.

        // Offline games structure.
        // Attached to getExternalFilesDir().
        const val DOWNLOAD_GAMES_DIR = "zenviza-downloads" // Temporary dir of archive downloads (zips);
        const val OFFLINE_GAMES_DIR = "zenviza-offline-games" // Where unzipped games are stored.
    }

    /**
     * Assigned only in setupDownloadManager, which getting, adding, removing and clearing games
     * each call first.
     */
    lateinit var downloadManager: DownloadManager
    val offlineGamesState = OfflineGamesState(reactContext)

    private var broadcastReceiver: BroadcastReceiver? = null

    override fun getName(): String {
        // The tag also serves as the module name that JavaScript uses to look up this module.
        return TAG
    }

    @ReactMethod
    fun getOfflineGames(promise: Promise) {
        launchGetOfflineGames(promise)
    }

    @ReactMethod
    fun addOfflineGame(shortname: String, promise: Promise) {
        launchAddOfflineGame(shortname, promise)
    }

    @ReactMethod
    fun removeOfflineGame(shortname: String, promise: Promise) {
        launchRemoveOfflineGame(shortname, promise)
    }

    @ReactMethod
    fun clearOfflineGames(promise: Promise) {
        launchClearOfflineGames(promise)
    }

    fun release() {
        Log.d(TAG, "releasing offline assets manager")

        // Unregisters only when a receiver was registered, and clears it so a second release does
        // nothing.
        broadcastReceiver?.also {
            reactContext.unregisterReceiver(it)
            broadcastReceiver = null
        }
    }

    private fun launchGetOfflineGames(promise: Promise) = runBlocking {
        Log.d(TAG, "retrieving offline games")

        // The promise is resolved from the main dispatcher; getOfflineGamesWork moves its own work
        // onto IO.
        launch(Dispatchers.Main) {
            promise.resolve(getOfflineGamesWork())
        }
    }

    private fun launchAddOfflineGame(shortname: String, promise: Promise) = runBlocking {
        Log.d(TAG, "adding offline game: $shortname")

        launch(Dispatchers.Main) {
            try {
                promise.resolve(addOfflineGameWork(shortname))
            } catch (ex: OfflineAssetsException) {
                Log.d(TAG, "failed to add offline game $shortname: ${ex.message}")
                promise.reject(ex.code, ex.message)
            }
        }
    }

    private fun launchRemoveOfflineGame(shortname: String, promise: Promise) = runBlocking {
        Log.d(TAG, "remove offline game: $shortname")

        // File deletion runs on IO; the promise is resolved back on the main dispatcher.
        launch(Dispatchers.IO) {
            setupDownloadManager()
            val result = removeOfflineGameWork(shortname)

            withContext(Dispatchers.Main) {
                promise.resolve(result)
            }
        }
    }

    private fun launchClearOfflineGames(promise: Promise) = runBlocking {
        Log.d(TAG, "clear offline games")

        launch(Dispatchers.IO) {
            setupDownloadManager()
            // Browse downloads and remove active download requests.
            val query = DownloadManager.Query()
            // Every download returned by the query is removed, whether in progress or finished.
            downloadManager.query(query).use { cursor ->
                while (cursor.moveToNext()) {
                    val idColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                    val downloadID = cursor.getLong(idColIndex)
                    Log.d(TAG, "removing active download $downloadID")
                    downloadManager.remove(downloadID)
                }
            }

            // Delete extracted games.
            val gamesDir = File("${reactContext.getExternalFilesDir(null)}/$OFFLINE_GAMES_DIR")
            Log.d(TAG, "removing offline games folder: $gamesDir")
            if (gamesDir.exists()) {
                deleteRecursive(gamesDir)
            }

            // Update state file.
            val result = offlineGamesState.clearAll()

            // Notify.
            withContext(Dispatchers.Main) {
                Log.d(TAG, "cleared offline game state")
                promise.resolve(result)
            }
        }
    }

    /**
     * Attempt to download and install the specified game for offline use.
     *
     * @param shortname The shortname of the game to download.
     */
    suspend fun addOfflineGameWork(shortname: String): WritableArray {
        return withContext(Dispatchers.IO) {
            setupDownloadManager()
            // Check if other downloads are expired and remove them.
            removeExpiredGames()

            // Expired games are removed first so their slots count as free before the limit is
            // checked.
            if (offlineGamesState.isLimit()) {
                throw OfflineAssetsException("max_downloads", "Max games already downloaded")
            }

            // For shortname "foo" this fetches ZIPPED_GAMES_URL/foo.zip and saves it as
            // zenviza-downloads/foo.zip under the external files dir.
            val downloadURI = Uri.parse("$ZIPPED_GAMES_URL/${shortname}.zip".also {
                Log.d(TAG, "Downloading: $it")
            })
            val download = DownloadManager.Request(downloadURI).apply {
                setDestinationInExternalFilesDir(reactContext, null, "$DOWNLOAD_GAMES_DIR/${shortname}.zip")
                addRequestHeader("User-Agent", MEDIA_ACCESS_KEY)
            }

            val downloadReqId = downloadManager.enqueue(download)
            trackDownloadProgress(downloadReqId, shortname)

            // The game is recorded with its request id, which lets completion and resume map a
            // download id back to a shortname.
            offlineGamesState.addGame(shortname, downloadReqId)
        }
    }

    /**
     * Fetch the offline games state, setting up the download manager first and removing expired games.
     *
     * @return The current offline games state.
     */
    suspend fun getOfflineGamesWork(): WritableArray {
        return withContext(Dispatchers.IO) {
            setupDownloadManager()

            // Check if other downloads are expired and remove them.
            removeExpiredGames()

            // Fetch games including in-progress/downloaded.
            offlineGamesState.getOfflineGamesState()
        }
    }

    private fun removeExpiredGames() {
        for (shortname in offlineGamesState.expiredGames()) {
            Log.d(TAG, "remove expired game: $shortname")
            removeOfflineGameWork(shortname)
        }
    }

    /**
     * Remove the extracted assets for the specified [shortname], cancel its download if one is
     * registered and remove it from the store.
     *
     * @return The updated offline games state.
     */
    fun removeOfflineGameWork(shortname: String): WritableArray {
        // Remove extracted game files.
        val unzippedGamePath = File("${reactContext.getExternalFilesDir(null)}/$OFFLINE_GAMES_DIR/$shortname")

        Log.d(TAG, "removing offline game $unzippedGamePath")
        if (unzippedGamePath.exists()) {
            deleteRecursive(unzippedGamePath)
        }

        // Remove in progress download tasks.
        offlineGamesState.getDownloadIDForShortname(shortname)?.also { downloadReq ->
            if (downloadReq > -1L) {
                downloadManager.remove(downloadReq)
            }
        }

        return offlineGamesState.removeGame(shortname)
    }

    private suspend fun setupDownloadManager() {
        if (this::downloadManager.isInitialized) {
            Log.w(TAG, "DownloadManager already setup")
            return
        }

        Log.d(TAG, "Initializing download manager...")
        downloadManager = reactContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Setup broadcast receiver.
        broadcastReceiver = object : BroadcastReceiver() {
            // onReceive runs on the main thread and returns at once; the query and unzip run on
            // Dispatchers.IO.
            override fun onReceive(context: Context, intent: Intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE == intent.action) {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // -1L marks a broadcast without a download id.
                            val downloadReqId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                            onDownloadComplete(downloadReqId)
                        } catch (ex: Exception) {
                            // Also catches a failed unzip path, such as a null local URI hitting
                            // the !! in parseDownloadStatus, so one bad download cannot crash the
                            // receiver.
                            Log.w(TAG, "Error handling completed download", ex)
                        }
                    }
                }
            }
        }

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // The flag overload of registerReceiver exists only from API 33, so older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(broadcastReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            reactContext.registerReceiver(broadcastReceiver, filter)
        }

        // Attempt to resume any tracking of downloads.
        try {
            resumeTrackingDownloads()
        } catch (ex: Exception) {
            Log.w(TAG, "Error attempting to resume tracking downloads", ex)
        }
    }

    private suspend fun resumeTrackingDownloads() = withContext(Dispatchers.IO) {
        // Browse downloads, start tracking active ones.
        val query = DownloadManager.Query()
        downloadManager.query(query).use { cursor ->
            while (cursor.moveToNext()) {
                // Only rows still pending, running or paused return null and get a progress
                // tracker. Failed or successful rows are finalized by parseDownloadStatus itself
                // as a side effect.
                val status = parseDownloadStatus(cursor)
                if (status == null) {
                    // Update download state.
                    val idColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
                    val downloadID = cursor.getLong(idColIndex)

                    offlineGamesState.getShortnameForDownloadID(downloadID)?.also {
                        trackDownloadProgress(downloadID, it)
                    }
                }
            }
        }
    }

    suspend fun onDownloadComplete(downloadReqId: Long) = withContext(Dispatchers.IO) {
        Log.d(TAG, "download complete ($downloadReqId)")

        val query = DownloadManager.Query().setFilterById(downloadReqId)
        downloadManager.query(query).use { cursor ->
            if (cursor.moveToFirst()) {
                val gameState = parseDownloadStatus(cursor)
                if (gameState != null) {
                    // The listener is always invoked on the React UI queue thread, never on the IO
                    // thread.
                    reactContext.runOnUiQueueThread {
                        listener.onOfflineGameState(gameState)
                    }
                }
            }
        }
    }

    fun parseDownloadStatus(cursor: Cursor): WritableArray? {
        val idColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID)
        val downloadID = cursor.getLong(idColIndex)

        // Check status.
        val statusColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)
        val downloadStatus = cursor.getInt(statusColIndex)

        val fullPathColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)
        val fullPath = cursor.getString(fullPathColIndex)

        val errorColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON)
        val reason = cursor.getString(errorColIndex)

        // Any other status (pending, running, paused) leaves the store untouched and yields null,
        // so no listener event is sent.
        return when (downloadStatus) {
            DownloadManager.STATUS_FAILED -> {
                Log.d(TAG, "Download failed: $reason")
                removeGameZipDownload(downloadID, false) // Update download store.
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                // parseDownloadStatus runs for every row during resume, not just from the
                // completion broadcast, so a download that finished while no receiver was
                // registered is still unzipped and recorded here.
                val success = unzipDownloadedGame(fullPath!!)
                removeGameZipDownload(downloadID, success) // Update download store.
            }
            else -> {
                // No update.
                null
            }
        }
    }

    private fun removeGameZipDownload(downloadReqId: Long, success: Boolean): WritableArray {
        Log.d(TAG, "removing download ($downloadReqId): $success")
        try {
            // Archive should be removed no matter the result.
            downloadManager.remove(downloadReqId)
        } catch (ex: Exception) {
            Log.d(TAG, "Unable to remove download $downloadReqId", ex)
        }

        // Record the final download state.
        return offlineGamesState.updateDownloadState(downloadReqId, if (success) "downloaded" else "error")
    }

    /**
     * Track the download progress for a given [downloadReqId].
     */
    private fun trackDownloadProgress(downloadReqId: Long, shortname: String) {
        Log.d(TAG, "Tracking download progress $shortname ($downloadReqId)")
        // Each tracked download gets its own Timer. The first tick comes after 200 ms and then
        // every 200 ms.
        Timer().schedule(
            DownloadProgressTracker(listener, downloadManager, shortname, downloadReqId),
            UPDATE_PROGRESS_INTERVAL_MS, UPDATE_PROGRESS_INTERVAL_MS
        )
    }

    /**
     * Unzip the downloaded game archive and extract to our supported location.
     *
     * @param location Path to downloaded archive
     */
    private fun unzipDownloadedGame(location: String): Boolean {
        val extractedTo = "${reactContext.getExternalFilesDir(null)}/$OFFLINE_GAMES_DIR"
        Log.d(TAG, "unzipping $location to $extractedTo")

        try {
            // Open stream at archived location through the content resolver.
            reactContext.contentResolver.openFileDescriptor(Uri.parse(location), "r").use { fd ->
                unzipStream(ParcelFileDescriptor.AutoCloseInputStream(fd), extractedTo)
                Log.d(TAG, "unzipped stream to $extractedTo")
            }
            return true
        } catch (ex: Exception) {
            Log.e(TAG, "failed to unzip file $ex", ex)
            return false
        }
    }

    /**
     * Extract every entry of [zippedStream] into [destDirectory], creating folders as needed.
     */
    private fun unzipStream(zippedStream: InputStream, destDirectory: String) {
        val destDir = File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }
        // The trailing separator keeps sibling folders out. With a destination of
        // /x/zenviza-offline-games, an entry resolving to /x/zenviza-offline-games-2/f lacks the
        // "/x/zenviza-offline-games/" prefix and is skipped.
        val destPrefix = destDir.canonicalPath + File.separator

        ZipInputStream(zippedStream).use { zipIn ->
            while (true) {
                // nextEntry returns null once the archive has no more entries.
                val entry = zipIn.nextEntry ?: break
                val entryFile = File(destDir, entry.name)

                // Skip entries that would land outside the destination directory.
                if (!entryFile.canonicalPath.startsWith(destPrefix)) {
                    continue
                }

                if (entry.isDirectory) {
                    entryFile.mkdirs()
                    continue
                }

                // Parent folders are created because archives may list a file without a separate
                // directory entry for its folder.
                entryFile.parentFile?.mkdirs()
                // copyTo stops at the end of the current entry, because ZipInputStream reports end
                // of stream per entry.
                FileOutputStream(entryFile).use { output ->
                    zipIn.copyTo(output)
                }
            }
        }
    }

    /**
     * Children are deleted before the directory because File.delete fails on a non-empty
     * directory. Return values are ignored, and listFiles returning null skips the children.
     */
    fun deleteRecursive(file: File) {
        if (file.isDirectory) {
            file.listFiles()?.forEach { child ->
                deleteRecursive(child)
            }
        }
        file.delete()
    }
}
