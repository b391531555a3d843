package ltd.tgwgroup.ansit

import android.app.KeyguardManager
import android.view.HapticFeedbackConstants
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.SystemUi

/** TriggerHook loaded into the SystemUI stand-in as LSPosed loads it, against a running root service. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HookTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = app.applicationInfo.sourceDir
    private val server = Jobs.server()
    private lateinit var instance: String

    @Before
    fun startService() {
        Jobs.clean()
        PrivateSettings.write(File(app.filesDir, ApiConfig.FILE_NAME),
            ApiConfig("http://127.0.0.1:${server.port()}/v1", "mk", "vision").json())
        instance = RootServiceStarter.start(apk, File(app.filesDir, "service.log")).instance
    }

    @After
    fun stopService() {
        RootServiceStarter.stop(apk)
        server.stop()
    }

    private fun history(request: Int): Int {
        Jobs.idleUntil { server.received.size > request }
        return server.received[request].getJSONArray("messages").toString().split("\"assistant\"").size - 1
    }

    @Test
    fun holdTogglesAndTapsAnswerTheNextQuestion() {
        val ui = SystemUi.start(apk)
        val (x, y) = ui.battery().toList()
        assertTrue(ui.press(x, y, 700))
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf(ui.bar).lastHapticFeedbackPerformed())
        assertEquals(0, history(0))
        assertTrue(TriggerClient.prepare()!!.mode())
        Jobs.idleUntil { RootServiceStarter.inspect(apk).hookCurrent }

        ui.tap(x, y)
        assertEquals(1, history(1))
        Jobs.idleUntil { server.received.size == 2 }
        ui.doubleTap(x, y)
        assertEquals(0, history(2))
        assertTrue(ui.press(x, y, 700))
        assertFalse(TriggerClient.prepare()!!.mode())
    }

    @Test
    fun shortOutsideLockedAndStoppedPressesDoNothing() {
        val ui = SystemUi.start(apk)
        val (x, y) = ui.battery().toList()
        assertFalse(ui.press(x, y, 300))
        assertFalse(ui.press(x / 4, y, 700))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        assertFalse(ui.press(x, y, 700))
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(false)
        assertFalse(TriggerClient.prepare()!!.mode())

        val revision = HookStatus.gate().revision()
        RootServiceStarter.stop(apk)
        Jobs.idleUntil { HookStatus.gate().revision() > revision }
        assertFalse(HookStatus.gate().allowed(HookStatus.gate().revision(), instance))
        assertTrue(server.received.isEmpty())
    }
}
