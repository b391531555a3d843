/*
 * Draws the app's one settings screen with Jetpack Compose and sends every edit and button press
 * to MainViewModel. MainActivity sets the content to MainScreen inside MaterialTheme. MainScreen
 * collects the view model's state flow, so each new MainState recomposes the screen, and a
 * LaunchedEffect turns the view model's notices into snackbars. While the state asks for
 * adjustment, the overlay editor takes the place of the whole settings column. Small private
 * helpers give every card, field, switch, result line and service button the same look and a test
 * tag.
 */
package ltd.tgwgroup.ansit

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.DateFormat
import java.util.Date

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // viewModel() returns the MainViewModel scoped to this activity, so the state and any
        // running job survive a configuration change such as rotation.
        setContent { MaterialTheme { MainScreen(viewModel()) } }
    }
}

/**
 * The numbered usage steps shown under the guide toggle, one string with a line break between
 * steps.
 */
private const val GUIDE = "1. 在 LSPosed 中启用 AnsIt 模块，作用域勾选「系统界面」，再点「重启 SystemUI」。\n" +
    "2. 填写模型设置并检测保存；需要联网核对时开启搜索。\n" +
    "3. 点「启动」运行 Root 服务。\n" +
    "4. 长按状态栏电池区域，感到震动后松开：截屏解答并显示答案框，进入连续答题。\n" +
    "5. 连续答题时单击解答下一题（沿用上文），双击先清空上文再解答；可在触发设置中交换。再次长按结束。"

@Composable
fun MainScreen(model: MainViewModel) {
    // The delegate reads the latest MainState, and each new value from the flow recomposes the
    // screen.
    val state by model.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the view model, so the collection starts once and stops when MainScreen leaves
    // composition. showSnackbar suspends until the snackbar goes away, so notices that arrive
    // close together are shown one after another.
    LaunchedEffect(model) { model.notices.collect { snackbar.showSnackbar(it.text) } }
    // Returning here means none of the Scaffold below is composed while adjusting.
    // closeAdjustment, or a successful saveOverlay, clears showAdjustment and brings the settings
    // back.
    if (state.showAdjustment) {
        OverlayEditor(state.overlay, state.overlaySaving, snackbar, model::saveOverlay, model::closeAdjustment)
        return
    }
    // The Scaffold's inset is applied before the scroll and the 16dp padding after it, so the
    // content scrolls inside the system bars while its own margin scrolls with it.
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { inset ->
        Column(
            Modifier.fillMaxSize().padding(inset).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("AnsIt 识屏解答", style = MaterialTheme.typography.headlineSmall)
            Section("模型设置") {
                // Each field sends a whole copied ApiForm, so editForm swaps the form in a single
                // update and marks it dirty.
                Field("接口地址", state.form.address, "address") { model.editForm(state.form.copy(address = it)) }
                Field("API Key", state.form.key, "key") { model.editForm(state.form.copy(key = it)) }
                Field("模型名称", state.form.model, "model") { model.editForm(state.form.copy(model = it)) }
                // Disabled while a check runs. saveModel also returns early while saving, so a
                // second tap cannot start a second check.
                Button(model::saveModel, Modifier.testTag("save_model"), enabled = !state.saving) {
                    Text(if (state.saving) "检测中…" else "检测并保存")
                }
                // Shows nothing while modelCheck is null, which saveModel sets at the start of
                // every check.
                Result(state.modelCheck, state.modelCheckPassed)
            }
            Section("联网搜索") {
                Toggle("启用 DeepSeek 搜索", state.search.enabled, "search_enabled") {
                    model.editSearch(state.search.copy(enabled = it))
                }
                Field("DeepSeek API Key", state.search.key, "search_key") { model.editSearch(state.search.copy(key = it)) }
                Button(model::saveSearch, Modifier.testTag("save_search"), enabled = !state.searchSaving) {
                    Text(if (state.searchSaving) "检测中…" else "检测并保存")
                }
                Result(state.searchCheck, state.searchCheckPassed)
            }
            Section("触发设置") {
                // The field holds raw text. Parsing and the range check wait for saveTrigger, so
                // partial input such as an empty field can be typed freely.
                Field("长按时长（毫秒，200–3000）", state.triggerText, "trigger_text", model::editTrigger)
                Toggle("交换单击与双击", state.triggerSwap, "trigger_swap", model::editSwap)
                // Also disabled while triggerLoading is set. The view model's initial load clears
                // that flag once the stored trigger settings are in the state.
                Button(model::saveTrigger, Modifier.testTag("save_trigger"), enabled = !state.triggerSaving && !state.triggerLoading) {
                    Text("保存")
                }
                // passed is null when there is no note, and otherwise true unless triggerError is
                // set. A saved note is drawn in the primary color and a failure note in the error
                // color.
                Result(state.triggerNote, state.triggerNote?.let { !state.triggerError })
            }
            Section("服务") {
                // Shows the root access recorded by the last operation: granted after any success,
                // unavailable after a RootUnavailable failure.
                Text("Root：" + when (state.root) {
                    RootAccess.UNCHECKED -> "未检测"
                    RootAccess.GRANTED -> "已授权"
                    RootAccess.UNAVAILABLE -> "不可用"
                }, Modifier.testTag("root"))
                Text("服务：" + when (state.service) {
                    RootServiceStarter.State.UNKNOWN -> "未知"
                    RootServiceStarter.State.STOPPED -> "未运行"
                    RootServiceStarter.State.RUNNING -> "运行中（${state.snapshot?.instance}）"
                }, Modifier.testTag("service"))
                // The two version lines appear only while the service runs. Their flags are copied
                // from the snapshot of the last successful operation.
                if (state.service == RootServiceStarter.State.RUNNING) {
                    Text(if (state.serviceCurrent) "服务为当前版本" else "服务不是当前版本，请点「更新」", Modifier.testTag("service_current"))
                    Text(if (state.hookCurrent) "模块为当前版本" else "模块未加载或不是当前版本，请点「重启 SystemUI」", Modifier.testTag("hook_current"))
                }
                // checkedAt is a wall-clock time in milliseconds, set after each successful
                // operation and shown as a time of day in the default locale.
                state.checkedAt?.let { Text("检测于 " + DateFormat.getTimeInstance().format(Date(it))) }
                if (state.busy) {
                    // Names the operation in progress. Operation.NONE gives an empty word.
                    Text("正在" + when (state.operation) {
                        Operation.NONE -> ""
                        Operation.CHECK -> "检测"
                        Operation.UPDATE -> "更新"
                        Operation.START -> "启动"
                        Operation.STOP -> "停止"
                        Operation.RESTART -> "重启 SystemUI"
                        Operation.ADJUST -> "准备调整"
                    } + "…")
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                // The message of the last failed operation. operate clears it when the next
                // operation starts.
                state.error?.let { Text(it, Modifier.testTag("error"), color = MaterialTheme.colorScheme.error) }
                // All six service buttons share state.busy, so none can be pressed while another
                // operation runs.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("检测", Operation.CHECK, state, model)
                    Action("启动", Operation.START, state, model)
                    Action("更新", Operation.UPDATE, state, model)
                    Action("停止", Operation.STOP, state, model)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Action("重启 SystemUI", Operation.RESTART, state, model)
                    Action("调整答案框", Operation.ADJUST, state, model)
                }
            }
            TextButton(model::toggleGuide, Modifier.testTag("guide_toggle")) { Text(if (state.showGuide) "收起说明" else "使用说明") }
            if (state.showGuide) Text(GUIDE, Modifier.testTag("guide"), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * A card with a title above its content, stacked 8dp apart.
 */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * A single-line text field filling the width. Every keystroke goes straight to onChange, and the
 * shown value comes back through the state.
 */
@Composable
private fun Field(label: String, value: String, tag: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, Modifier.fillMaxWidth().testTag(tag), label = { Text(label) }, singleLine = true)
}

/**
 * The label takes the remaining width, which pushes the switch to the end of the row.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange, Modifier.testTag(tag))
    }
}

/**
 * Draws nothing for null text. A null or false passed value uses the error color, so only a passed
 * result shows in primary.
 */
@Composable
private fun Result(text: String?, passed: Boolean?) {
    if (text == null) return
    Text(
        text,
        color = if (passed == true) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The test tag is "op_" plus the enum name in lower case, for example "op_restart" for
 * Operation.RESTART.
 */
@Composable
private fun Action(label: String, operation: Operation, state: MainState, model: MainViewModel) {
    OutlinedButton({ model.operate(operation) }, Modifier.testTag("op_" + operation.name.lowercase()), enabled = !state.busy) {
        Text(label)
    }
}
