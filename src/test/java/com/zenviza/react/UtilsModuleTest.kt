/*
 * Checks that the secure-window flag is set and cleared on the current activity's window. After
 * the host is destroyed there is no activity, so the flag stays clear and a warning is logged
 * under the module's name.
 */
package com.zenviza.react

import android.app.Activity
import android.view.WindowManager
import com.zenviza.ReactTestRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UtilsModuleTest {
  @Test
  fun secureWindowIsSetAndClearedOnTheCurrentActivityAndOnlyLoggedWithoutOne() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val runtime = ReactTestRuntime(activity)
    val utils = ZenviZaPackage().getModule(UtilsModule.NAME, runtime.context) as UtilsModule
    // Infix and binds before !=, so this tests the FLAG_SECURE bit itself.
    fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

    utils.enableSecureWindow()
    assertTrue(secure())
    utils.disableSecureWindow()
    assertEquals(false, secure())

    // After this the context has no current activity.
    runtime.context.onHostDestroy()
    utils.enableSecureWindow()
    assertEquals(false, secure())
    assertTrue(ShadowLog.getLogsForTag(UtilsModule.NAME).any { it.msg == "enable secure window failed: unable to obtain activity" })
  }
}
