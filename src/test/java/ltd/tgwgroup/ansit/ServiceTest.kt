package ltd.tgwgroup.ansit

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The root service as the app starts it (su and app_process stand-ins on PATH) and as the hook speaks to it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val apk = app.applicationInfo.sourceDir
    /**
     * The variable must be set: unset, the File constructor gets null and throws, so every test in
     * the class fails on construction.
     */
    private val shown = File(System.getenv("ANSIT_SCREEN_OUT"))

    @Before
    fun clean() = Jobs.clean()

    @After
    fun stop() {
        RootServiceStarter.stop(apk)
    }

    /**
     * Results depend on call order: each call waits through Jobs.idleUntil(120) until busy clears,
     * and the next call starts from the state this one left.
     */
    private fun MainViewModel.run(operation: Operation): MainState {
        operate(operation)
        Jobs.idleUntil(120) { !state.value.busy }
        return state.value
    }

    @Test
    fun appStartsChecksUpdatesAndStopsTheService() {
        val model = Jobs.launch()
        val started = model.run(Operation.START)
        assertEquals(RootAccess.GRANTED, started.root)
        assertEquals(RootServiceStarter.State.RUNNING, started.service)
        assertTrue(started.serviceCurrent)
        assertEquals(started.snapshot!!.instance, model.run(Operation.CHECK).snapshot!!.instance)
        val updated = model.run(Operation.UPDATE)
        assertEquals(RootServiceStarter.State.RUNNING, updated.service)
        assertNotEquals(started.snapshot!!.instance, updated.snapshot!!.instance)
        val restarted = model.run(Operation.RESTART)
        assertEquals(null, restarted.error)
        // RESTART is expected to keep the instance that UPDATE created and to report no error.
        assertEquals(updated.snapshot!!.instance, restarted.snapshot!!.instance)

        assertTrue(model.run(Operation.ADJUST).showAdjustment)
        val layout = OverlayConfig(0.1f, 0.5f, 0.8f, 0.3f, 0.5f)
        model.saveOverlay(layout)
        Jobs.idleUntil { !model.state.value.showAdjustment }
        assertEquals(0.5f, OverlayConfig.read(File(app.filesDir, OverlayConfig.FILE_NAME)).top, 1e-5f)

        assertEquals(RootServiceStarter.State.STOPPED, model.run(Operation.STOP).service)
    }

    /** A dark answer box lies over the white screen's bottom-left part of the default layout. */
    private fun boxShown(): Boolean {
        val bytes = try { shown.readBytes() } catch (missing: java.io.IOException) { return false }
        val frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
        // On the 720x1600 white screen, point (60, 800) lies halfway down near the left edge.
        // White has red 255, so a value under 128 means something dark covers it. A missing or
        // undecodable file gives false, so waits keep polling.
        return Color.red(frame.getPixel(60, 800)) < 128
    }

    /**
     * Waits until request number `request` (from 0) has arrived, then counts its messages of that
     * role. For example, 1 assistant message in request 1 means the earlier answer was sent along.
     */
    private fun messagesOf(request: Int, role: String) =
        Jobs.idleUntil { server.received.size > request }.let {
            val messages = server.received[request].getJSONArray("messages")
            (0 until messages.length()).count { messages.getJSONObject(it).getString("role") == role }
        }

    private lateinit var server: standin.ModelServer

    @Test
    fun answerSessionThroughTheSocket() {
        server = Jobs.server()
        PrivateSettings.write(File(app.filesDir, ApiConfig.FILE_NAME),
            ApiConfig("http://127.0.0.1:${server.port()}/v1", "mk", "vision").json())
        val screen = Bitmap.createBitmap(720, 1600, Bitmap.Config.ARGB_8888)
        screen.eraseColor(Color.WHITE)
        Canvas(screen).drawText("7 x 6 = ?", 60f, 200f, Paint().apply { textSize = 80f })
        File(System.getenv("ANSIT_SCREEN")).writeBytes(
            java.io.ByteArrayOutputStream().also { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
        shown.delete()

        val instance = RootServiceStarter.start(apk, File(app.filesDir, "service.log")).instance
        val ready = TriggerClient.prepare()!!
        assertEquals(TriggerProtocol.Ready(instance, 650), ready)
        assertTrue(TriggerClient.confirm(instance))
        assertFalse(TriggerClient.confirm("stale_1"))
        // A stale instance is refused by confirm, and its toggle must send nothing: request 0
        // carries no assistant message, and the final total is 3.
        TriggerClient.toggle("stale_1")
        TriggerClient.toggle(instance)
        assertEquals(0, messagesOf(0, "assistant"))
        Jobs.idleUntil { boxShown() }
        assertTrue(server.received[0].toString().contains("image\\/png;base64,"))

        val session = TriggerClient.prepare()!!
        assertTrue(session.mode())
        TriggerClient.next(instance, session.modeToken() + 1, false)
        // The token plus one is expected to be ignored; only the current token sends request 1,
        // carrying the first answer as history.
        TriggerClient.next(instance, session.modeToken(), false)
        assertEquals(1, messagesOf(1, "assistant"))
        Jobs.idleUntil { TriggerClient.prepare() != null && server.received.size == 2 }
        TriggerClient.next(instance, session.modeToken(), true)
        // Passing true starts afresh: request 2 carries no earlier answer.
        assertEquals(0, messagesOf(2, "assistant"))

        TriggerClient.toggle(instance)
        Jobs.idleUntil { !boxShown() }
        assertFalse(TriggerClient.prepare()!!.mode())
        // Three requests in all shows that toggling off and the stale calls sent nothing more.
        assertEquals(3, server.received.size)
        server.stop()
    }
}
