package ltd.tgwgroup.ansit

import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    private val server = Jobs.server()
    private val address get() = "http://127.0.0.1:${server.port()}/v1"

    @Before
    fun clean() = Jobs.clean()

    @After
    fun stop() = server.stop()

    private fun MainViewModel.saveModelAs(form: ApiForm) {
        editForm(form)
        saveModel()
        Jobs.idleUntil { state.value.modelCheckPassed != null }
    }

    @Test
    fun modelSettingsAreSavedOnlyAfterTheProbeIsRead() {
        val model = Jobs.launch()
        model.saveModelAs(ApiForm(address, "wrong", "vision"))
        assertEquals(false, model.state.value.modelCheckPassed)
        assertTrue(model.state.value.modelCheck!!.contains("HTTP 401"))
        model.saveModelAs(ApiForm("ftp://127.0.0.1", "mk", "vision"))
        assertEquals("地址须为 HTTP(S) 基础地址或完整 /chat/completions 地址，不含查询参数", model.state.value.modelCheck)
        assertFalse(model.configFile.exists())

        model.saveModelAs(ApiForm(address, "mk", "vision"))
        assertEquals("图片输入检测通过", model.state.value.modelCheck)
        assertEquals(address + "/chat/completions", ApiConfig.read(model.configFile).endpoint)
        assertEquals(ApiForm(address, "mk", "vision"), Jobs.launch().state.value.form)
    }

    @Test
    fun searchSettingsCheckTheEndpointAndTheModelsToolCalls() {
        val model = Jobs.launch()
        model.saveModelAs(ApiForm(address, "mk", "vision"))
        model.editSearch(SearchForm(true, "sk"))
        model.saveSearch()
        Jobs.idleUntil { model.state.value.searchCheckPassed != null }
        assertEquals("搜索接口检测通过，主模型图片与工具调用检测通过", model.state.value.searchCheck)
        assertTrue(SearchConfig.read(model.searchFile).enabled)

        model.editSearch(SearchForm(true, "bad"))
        model.saveSearch()
        Jobs.idleUntil { model.state.value.searchCheckPassed == false }
        assertEquals("sk", SearchConfig.read(model.searchFile).key)
    }

    @Test
    fun triggerSettingsAreValidatedBeforeTheyAreWritten() {
        val model = Jobs.launch()
        model.editTrigger("1500")
        model.editSwap(true)
        model.saveTrigger()
        Jobs.idleUntil { model.state.value.triggerNote != null }
        assertFalse(model.state.value.triggerError)
        model.editTrigger("150")
        model.saveTrigger()
        assertTrue(model.state.value.triggerError)
        assertEquals("触发阈值须为 200–3000 的整数毫秒", model.state.value.triggerNote)
        val saved = TriggerConfig.read(model.triggerFile)
        assertEquals(1500, saved.holdMillis)
        assertTrue(saved.swapTaps)
    }
}
