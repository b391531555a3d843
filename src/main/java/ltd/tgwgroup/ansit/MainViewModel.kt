/*
 * Keeps MainState in a MutableStateFlow that is changed only through update, and starts each job
 * in viewModelScope so jobs end with the view model. init fills the forms from the saved files
 * once. The edit functions only change state and set dirty flags, while each save or operation
 * takes a snapshot of the state, runs its work on Dispatchers.IO, and folds the outcome back into
 * the state. Each save has its own in-progress flag that ignores a repeated tap. One-off messages
 * go through a buffered channel that the screen shows as snackbars.
 */
package ltd.tgwgroup.ansit

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the screen's MainState and runs every job off the main thread: the model, search, trigger
 * and layout settings in the app's files dir, and the root service through ServiceController.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * These are only paths. Nothing is created or read until the load or save functions run.
     */
    val configFile = File(application.filesDir, ApiConfig.FILE_NAME)
    val searchFile = File(application.filesDir, SearchConfig.FILE_NAME)
    val triggerFile = File(application.filesDir, TriggerConfig.FILE_NAME)
    val logFile = File(application.filesDir, "service.log")
    /** The installed APK: what app_process runs and BuildIdentity hashes. */
    val apk: String = application.applicationInfo.sourceDir
    /**
     * Property initializers run in order, so backend must stay above controller, which is built
     * from it.
     */
    internal val backend = MainViewModelBackend(this)
    internal val checks = ConfigurationChecks()
    private val controller = ServiceController(backend)
    private val mutableState = MutableStateFlow(MainState())
    val state: StateFlow<MainState> = mutableState.asStateFlow()
    /**
     * With a buffered channel, send does not suspend until the buffer fills. receiveAsFlow hands
     * each notice to one collector once, so a notice sent while no screen collects waits in the
     * buffer.
     */
    private val noticeChannel = Channel<UiNotice>(Channel.BUFFERED)
    val notices = noticeChannel.receiveAsFlow()

    init {
        // Loads every saved setting off the main thread once, when the view model is created.
        viewModelScope.launch(Dispatchers.IO) {
            val form = loadApiForm()
            val search = loadSearchForm()
            // Without a readable trigger file, the hold time falls back to
            // TriggerConfig.DEFAULT_MS.
            val trigger = loadTriggerConfig() ?: TriggerConfig(TriggerConfig.DEFAULT_MS)
            val overlay = loadLayoutConfig(application)
            // copy changes only the loaded fields and clears both loading flags; every other field
            // keeps its current value.
            mutableState.update {
                it.copy(
                    form = form ?: it.form, search = search, overlay = overlay, overlayLoading = false,
                    triggerText = trigger.holdMillis.toString(), triggerHoldMillis = trigger.holdMillis,
                    triggerSwap = trigger.swapTaps, triggerSavedSwap = trigger.swapTaps, triggerLoading = false,
                )
            }
        }
    }

    fun editForm(form: ApiForm) = mutableState.update { it.copy(form = form, dirty = true) }

    fun editSearch(search: SearchForm) = mutableState.update { it.copy(search = search, searchDirty = true) }

    /**
     * Editing clears the note, so an earlier "saved" or error message does not stay beside changed
     * text.
     */
    fun editTrigger(text: String) =
        mutableState.update { it.copy(triggerText = text, triggerDirty = true, triggerNote = null, triggerError = false) }

    fun editSwap(swap: Boolean) =
        mutableState.update { it.copy(triggerSwap = swap, triggerDirty = true, triggerNote = null, triggerError = false) }

    fun toggleGuide() = mutableState.update { it.copy(showGuide = !it.showGuide) }

    fun closeAdjustment() = mutableState.update { it.copy(showAdjustment = false) }

    /** Checks the model with a probe image and saves the settings only when the check passes. */
    fun saveModel() {
        // The form saved is the one in this snapshot. Edits made while the check runs are not part
        // of this save.
        val current = mutableState.value
        if (current.saving) return
        // Clearing the old result hides the result line until the new check finishes.
        mutableState.update { it.copy(saving = true, modelCheck = null, modelCheckPassed = null) }
        viewModelScope.launch {
            // runCatching turns any exception from the check or the write into a failed result.
            // withContext returns to the main dispatcher for the state update.
            val result = withContext(Dispatchers.IO) { runCatching { saveApiResult(current.form, LlmCall()) } }
            mutableState.update { state ->
                result.fold(
                    { state.copy(saving = false, dirty = false, modelCheck = it, modelCheckPassed = true) },
                    { state.copy(saving = false, modelCheck = message(it), modelCheckPassed = false) },
                )
            }
        }
    }

    /**
     * Mirrors saveModel for the search settings, with its own saving flag, result and dirty flag.
     */
    fun saveSearch() {
        val current = mutableState.value
        if (current.searchSaving) return
        mutableState.update { it.copy(searchSaving = true, searchCheck = null, searchCheckPassed = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { runCatching { saveSearchResult(current.search, LlmCall()) } }
            mutableState.update { state ->
                result.fold(
                    { state.copy(searchSaving = false, searchDirty = false, searchCheck = it, searchCheckPassed = true) },
                    { state.copy(searchSaving = false, searchCheck = message(it), searchCheckPassed = false) },
                )
            }
        }
    }

    /** Validates the hold time as TriggerConfig does; a bad value is shown and nothing is written. */
    fun saveTrigger() {
        val current = mutableState.value
        if (current.triggerSaving) return
        // Surrounding spaces are ignored, so " 800 " parses as 800. Text such as "8.5" or "" gives
        // null, which is thrown as Invalid below and shown the same way as a value out of range.
        val parsed = current.triggerText.trim().toIntOrNull()
        try {
            // The instance is built only for its validation and then dropped. The write below
            // takes the raw values.
            TriggerConfig(parsed ?: throw TriggerConfig.Invalid(), current.triggerSwap)
        } catch (error: TriggerConfig.Invalid) {
            // A rejected value sets only the note and error flags. triggerSaving is never set and
            // no file is written.
            mutableState.update { it.copy(triggerNote = error.message, triggerError = true) }
            return
        }
        mutableState.update { it.copy(triggerSaving = true) }
        viewModelScope.launch {
            // parsed is not null here, because a null value threw above. The parsed!! below relies
            // on that.
            val result = withContext(Dispatchers.IO) { runCatching { writeTrigger(parsed, current.triggerSwap) } }
            mutableState.update { state ->
                result.fold(
                    {
                        // triggerHoldMillis and triggerSavedSwap record what is now on disk, while
                        // triggerText and triggerSwap stay as typed.
                        state.copy(
                            triggerSaving = false, triggerDirty = false, triggerHoldMillis = parsed!!,
                            triggerSavedSwap = current.triggerSwap, triggerNote = "已保存，下次长按时生效", triggerError = false,
                        )
                    },
                    { state.copy(triggerSaving = false, triggerNote = "保存失败：" + message(it), triggerError = true) },
                )
            }
        }
    }

    /** Runs one service operation at a time; ADJUST opens the layout editor whatever the service's state. */
    fun operate(operation: Operation) {
        // NONE is the value each run returns to when it ends, so it is never run as an operation.
        if (mutableState.value.busy || operation == Operation.NONE) return
        // Setting operation marks the run in progress for the screen and clears the previous
        // error.
        mutableState.update { it.copy(operation = operation, error = null) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    when (operation) {
                        // A SystemUI restart does not go through the controller. A fresh snapshot
                        // afterwards supplies the version lines.
                        Operation.RESTART -> {
                            performRestartSystemUi()
                            currentSnapshot()
                        }
                        Operation.ADJUST -> inspectAdjustment()
                        else -> runOperate { controller.run(operation) }
                    }
                }
            }
            // Whatever the outcome, ADJUST ends with the layout editor open. A failed inspection
            // still shows its error after the editor closes.
            mutableState.update { state ->
                result.fold(
                    {
                        // Any operation that completes counts as proof of root access, and its
                        // snapshot replaces the version flags and check time.
                        state.copy(
                            operation = Operation.NONE, root = RootAccess.GRANTED, snapshot = it,
                            hookCurrent = it.hookCurrent, serviceCurrent = it.serviceCurrent,
                            checkedAt = System.currentTimeMillis(),
                        )
                    },
                    {
                        // Only a RootUnavailable failure changes the root status; other failures
                        // keep the previous one.
                        state.copy(
                            operation = Operation.NONE, error = message(it),
                            root = if (it is RootServiceStarter.RootUnavailable) RootAccess.UNAVAILABLE else state.root,
                        )
                    },
                ).let { if (operation == Operation.ADJUST) it.copy(showAdjustment = true) else it }
            }
        }
    }

    /** Saves the layout, then asks a running service to redraw its box with it. */
    fun saveOverlay(config: OverlayConfig) {
        // A save already running makes further calls do nothing until it ends.
        if (mutableState.value.overlaySaving) return
        mutableState.update { it.copy(overlaySaving = true) }
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                runCatching {
                    // The file is written first. If writing throws, no refresh is attempted and
                    // the failure notice is sent.
                    writeOverlay(config)
                    // Its result is kept as applied: true means a running service redrew its box,
                    // and false means the layout waits for the service to start.
                    tryRefreshOverlay()
                }
            }
            result.fold(
                { applied ->
                    mutableState.update { it.copy(overlay = config, overlaySaving = false, showAdjustment = false) }
                    noticeChannel.send(UiNotice(if (applied) "答案框布局已保存并已应用" else "答案框布局已保存，服务运行后生效", true))
                },
                { error ->
                    mutableState.update { it.copy(overlaySaving = false) }
                    noticeChannel.send(UiNotice("保存失败：" + message(error)))
                },
            )
        }
    }

    /**
     * Falls back to the exception's class name, so an IOException without a message is shown as
     * "IOException".
     */
    private fun message(error: Throwable) = error.message ?: error.javaClass.simpleName
}
