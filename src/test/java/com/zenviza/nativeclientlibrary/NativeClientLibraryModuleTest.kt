/*
 * Tests the native client library module's print path and its listener stubs. Before each test,
 * the module is created through its package on a fresh runtime. While print runs, Mockito
 * intercepts every PrintHelper construction, so the test can count print jobs and read what was
 * handed to them. Warnings are read back from ShadowLog under the module's TAG.
 */
package com.zenviza.nativeclientlibrary

import android.app.Activity
import android.graphics.Bitmap
import androidx.print.PrintHelper
import com.zenviza.ExampleApp
import com.zenviza.ReactTestRuntime
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeClientLibraryModuleTest {
  private lateinit var module: NativeClientLibraryModule

  @Before
  fun setUp() {
    val runtime = ReactTestRuntime(Robolectric.buildActivity(Activity::class.java).setup().get())
    module = NativeClientLibraryPackage().createNativeModules(runtime.context).single() as NativeClientLibraryModule
  }

  private fun warnings() = ShadowLog.getLogsForTag(NativeClientLibraryModule.TAG).map { it.msg }

  @Test
  fun printHandsTheDecodedImageToPrintHelperForOneJobAndDropsMalformedInput() {
    // Inside use, every PrintHelper constructed is a Mockito mock. The interception ends when the
    // block closes.
    mockConstruction(PrintHelper::class.java).use { helpers ->
      module.print(ExampleApp.PIXEL_PNG)
      val helper = helpers.constructed().single()
      verify(helper).scaleMode = PrintHelper.SCALE_MODE_FIT
      val bitmap = ArgumentCaptor.forClass(Bitmap::class.java)
      verify(helper).printBitmap(eq("ZenviZa Print Job"), bitmap.capture())
      // A width of 1 shows that the data URI was decoded into the image rather than into some
      // other bitmap.
      assertEquals(1, bitmap.value.width)

      // Input that is not valid base64 must start no print job and log one warning.
      module.print("data:image/png;base64,not base64!")
      // As on a device, bytes that are no image decode to no bitmap.
      ShadowBitmapFactory.setAllowInvalidImageData(false)
      // This is valid base64 but not an image; with invalid image data disallowed, it decodes to
      // no bitmap.
      module.print("data:image/png;base64,aGVsbG8=")
      // The count stays at the one helper from the first print, so neither malformed input built a
      // print job.
      assertEquals(1, helpers.constructed().size)
      // One warning is expected for each malformed input, and none for the good print.
      assertEquals(listOf("Exception parsing message payload", "Exception parsing message payload"), warnings())
    }
  }

  @Test
  fun addListenerAndRemoveListenersOnlyLog() {
    module.addListener("onPrint")
    module.removeListeners(1)
    // Each of the two calls logs the same warning once.
    assertEquals(2, warnings().count { it == "Android version of ZenviZa Native Client Library doesn't emit any events" })
  }
}
