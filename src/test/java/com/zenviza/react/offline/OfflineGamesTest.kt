/*
 * Tests the offline game methods of AssetsModule against Robolectric's DownloadManager shadow.
 * Each test calls the module's promise methods on the module thread and reads the returned game
 * array as a shortname-to-state map. add enqueues a game and returns the request the shadow
 * recorded. complete gives that request a final status, sends the completion broadcast and returns
 * the state list from the one onOfflineGameState event. setUp must run first, because runtime and
 * module are lateinit.
 */
package com.zenviza.react.offline

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.zenviza.ReactTestRuntime
import com.zenviza.TestPromise
import com.zenviza.react.AssetsModule
import com.zenviza.react.ZenviZaPackage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.AdditionalAnswers.delegatesTo
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Robolectric's DownloadManager records each request; the tests mark it done and send the
 * completion broadcast, as the download service would.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineGamesTest {
  private lateinit var runtime: ReactTestRuntime
  private lateinit var module: AssetsModule
  /**
   * These are getters rather than stored values, because runtime is rebuilt before every test.
   */
  private val context get() = runtime.context
  private val downloads get() = context.getSystemService(DownloadManager::class.java)
  private val gamesDir get() = File(context.getExternalFilesDir(null), OfflineGames.OFFLINE_GAMES_DIR)

  @Before
  fun setUp() {
    runtime = ReactTestRuntime(Robolectric.buildActivity(Activity::class.java).setup().get())
    module = ZenviZaPackage().getModule(AssetsModule.NAME, context) as AssetsModule
    runtime.attachEventEmitter(module)
  }

  /**
   * Gives each call a fresh promise and returns it, so the caller can read its value or its
   * rejection code.
   */
  private fun call(method: (TestPromise) -> Unit) = TestPromise().also { promise -> runtime.onModuleThread { method(promise) } }

  /**
   * Each entry must have both shortname and state, or the !! throws; associate keeps the last
   * entry when a shortname repeats.
   */
  private fun states(value: Any?): Map<String, String> = (value as ReadableArray).let { games ->
    (0 until games.size()).map { games.getMap(it)!! }.associate { it.getString("shortname")!! to it.getString("state")!! }
  }

  private fun add(shortname: String): DownloadManager.Request {
    // The request is found through the download ID that the module stored for the shortname in
    // OfflineGamesState.
    assertEquals(OfflineGamesState.STATE_DOWNLOADING, states(call { module.addOfflineGame(shortname, false, it) }.value)[shortname])
    return shadowOf(downloads).getRequest(OfflineGamesState(context).getDownloadIDForShortname(shortname)!!)
  }

  private fun complete(request: DownloadManager.Request, status: Int): Map<String, String> {
    // Earlier events are cleared so that the single state event read at the end comes from this
    // completion.
    runtime.moduleEvents.clear()
    shadowOf(request).status = status
    // The download's query is held until the broadcast has been handled, which it only is when
    // onReceive does not wait for the query and unzip on the main thread.
    val handled = CountDownLatch(1)
    var queriedAfterHandled = false
    // The private offlineGames field is read by reflection so its downloadManager can be swapped
    // for a spy that still delegates to the shadow.
    val offlineGames = AssetsModule::class.java.getDeclaredField("offlineGames").apply { isAccessible = true }.get(module) as OfflineGames
    offlineGames.downloadManager = mock(DownloadManager::class.java, delegatesTo<DownloadManager>(downloads)).also { manager ->
      doAnswer { queriedAfterHandled = handled.await(2, TimeUnit.SECONDS); it.callRealMethod() }.`when`(manager).query(any())
    }
    context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
      .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(request).id))
    // The receiver runs here, before the latch is released; if it queried on this thread, await
    // would time out after 2 seconds and return false.
    shadowOf(Looper.getMainLooper()).idle()
    handled.countDown()
    // The progress tracker may report the download's last progress as well.
    runtime.idleUntil { runtime.moduleEvents.any { it.first == "onOfflineGameState" } }
    assertTrue(queriedAfterHandled)
    // single throws if the completion produced no state event or more than one.
    return states(runtime.moduleEvents.single { it.first == "onOfflineGameState" }.second)
  }

  @Test
  fun getOfflineGamesGivesTheStoredStateAndDropsExpiredGames() {
    val now = System.currentTimeMillis()
    // A day is 86,400,000 ms; "fresh" was added 29 days ago and "old" 31 days ago, so the expiry
    // cut-off lies between them.
    val day = 24 * 60 * 60 * 1000L
    File(context.filesDir, OfflineGamesState.STATE_FILE).writeText(JSONObject()
      .put("fresh", JSONObject().put("downloadId", -1).put("state", "downloaded").put("added", now - 29 * day))
      .put("old", JSONObject().put("downloadId", -1).put("state", "downloaded").put("added", now - 31 * day))
      .toString())
    // Gives the expired game a folder, so the test can check that dropping it also deletes its
    // files.
    File(gamesDir, "old").mkdirs()

    assertEquals(mapOf("fresh" to "downloaded"), states(call { module.getOfflineGames(it) }.value))
    assertFalse(File(gamesDir, "old").exists())
  }

  @Test
  fun addOfflineGameEnqueuesTheGameZipAndRejectsAtTheLimit() {
    val request = shadowOf(add("puzzle"))
    assertEquals("${OfflineGames.ZIPPED_GAMES_URL}/puzzle.zip", request.uri.toString())
    assertTrue(request.destination.path!!.endsWith("${OfflineGames.DOWNLOAD_GAMES_DIR}/puzzle.zip"))

    (2..OfflineGamesState.MAX_GAMES).forEach { add("game$it") }
    val rejected = call { module.addOfflineGame("one-too-many", false, it) }
    assertEquals("max_downloads", rejected.code)
  }

  @Test
  fun aCompletedDownloadIsUnzippedInsideTheGamesFolderAndAFailedOneMarkedError() {
    call { module.getOfflineGames(it) }
    val request = add("puzzle")
    // Writes a zip at the request's destination, creating its folder; one entry sits inside
    // puzzle/ and one uses a ../ path.
    ZipOutputStream(FileOutputStream(shadowOf(request).destination.path!!.also { File(it).parentFile!!.mkdirs() })).use { zip ->
      zip.putNextEntry(ZipEntry("puzzle/index.html"))
      zip.write("<html></html>".toByteArray())
      zip.putNextEntry(ZipEntry("../escaped.txt"))
      zip.write("outside".toByteArray())
    }

    assertEquals("downloaded", complete(request, DownloadManager.STATUS_SUCCESSFUL)["puzzle"])
    assertEquals("<html></html>", File(gamesDir, "puzzle/index.html").readText())
    // The ../ entry must not be written beside the games folder.
    assertFalse(File(gamesDir.parentFile, "escaped.txt").exists())
    // After unzipping, the stored download ID is -1, the same value the stored records in the
    // first test hold.
    assertEquals(-1L, OfflineGamesState(context).getDownloadIDForShortname("puzzle"))

    assertEquals("error", complete(add("chess"), DownloadManager.STATUS_FAILED)["chess"])
  }

  @Test
  fun removeOfflineGameDeletesItsFilesDownloadAndRecord() {
    call { module.getOfflineGames(it) }
    add("puzzle")
    File(gamesDir, "puzzle").mkdirs()
    add("chess")

    assertEquals(mapOf("chess" to "downloading"), states(call { module.removeOfflineGame("puzzle", it) }.value))
    assertFalse(File(gamesDir, "puzzle").exists())
    // Only chess's request remains, since removing puzzle also removes its download.
    assertEquals(1, shadowOf(downloads).requestCount)
  }

  @Test
  fun clearOfflineGamesRemovesEveryDownloadTheFolderAndEveryRecord() {
    // Clearing an empty store still resolves with an empty list.
    assertEquals(emptyMap<String, String>(), states(call { module.clearOfflineGames(it) }.value))
    add("puzzle")
    add("chess")
    File(gamesDir, "puzzle").mkdirs()

    assertEquals(emptyMap<String, String>(), states(call { module.clearOfflineGames(it) }.value))
    assertEquals(0, shadowOf(downloads).requestCount)
    assertFalse(gamesDir.exists())
    assertEquals(emptyMap<String, String>(), states(call { module.getOfflineGames(it) }.value))
  }

  @Test
  fun aRunningDownloadsProgressReachesOnDownloadProgress() {
    call { module.getOfflineGames(it) }
    runtime.moduleEvents.clear()
    // The shadow reports 25 of 100 bytes as running, so the expected progress is 25 / 100 = 0.25.
    shadowOf(add("puzzle")).apply {
      status = DownloadManager.STATUS_RUNNING
      bytesSoFar = 25
      totalSize = 100
    }
    // Progress is reported asynchronously, so the test waits for the first event.
    runtime.idleUntil { runtime.moduleEvents.isNotEmpty() }
    val (name, progress) = runtime.moduleEvents.first()
    assertEquals("onDownloadProgress", name)
    assertEquals("puzzle", (progress as ReadableMap).getString("shortname"))
    assertEquals(0.25, progress.getDouble("progress"), 0.0)
  }
}
