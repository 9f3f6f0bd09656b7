package com.zenviza.react.offline

import android.app.DownloadManager
import com.facebook.react.bridge.Arguments
import java.util.TimerTask

/**
 * Reports the progress of one download on each run, and cancels itself once the download is no
 * longer pending, running or paused (or is gone).
 */
class DownloadProgressTracker(
    private val listener: OfflineGamesListener,
    private val downloadManager: DownloadManager,
    private val shortname: String,
    private val downloadReqId: Long
) : TimerTask() {

    override fun run() {
        val query = DownloadManager.Query().setFilterById(downloadReqId)
        downloadManager.query(query).use { cursor ->
            if (!cursor.moveToFirst()) {
                cancel()
                return
            }
            val bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
            val totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
            val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

            // The total is -1 until the server tells it.
            val progress = if (totalSize > 0) bytesSoFar.toDouble() / totalSize else 0.0
            listener.onDownloadProgress(Arguments.createMap().apply {
                putString(OfflineGames.KEY_SHORTNAME, shortname)
                putDouble(OfflineGames.KEY_PROGRESS, progress)
            })

            if (status != DownloadManager.STATUS_PENDING &&
                status != DownloadManager.STATUS_RUNNING &&
                status != DownloadManager.STATUS_PAUSED
            ) {
                cancel()
            }
        }
    }
}
