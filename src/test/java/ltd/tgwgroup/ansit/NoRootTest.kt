package ltd.tgwgroup.ansit

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in its own surefire execution whose PATH has no su, as on a phone that is not rooted. */
@RunWith(RobolectricTestRunner::class)
class NoRootTest {
    @Test
    fun withoutSuTheAppSaysRootIsUnavailable() {
        val model = Jobs.launch()
        model.operate(Operation.CHECK)
        Jobs.idleUntil { !model.state.value.busy }
        assertEquals(RootAccess.UNAVAILABLE, model.state.value.root)
        assertEquals("未找到 su，设备可能未 Root", model.state.value.error)
    }
}
