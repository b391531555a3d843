/*
 * Holds the whole state of the main screen as one immutable value: the API and search forms with
 * their dirty, saving and check flags, root and service status, overlay settings, and the trigger
 * hold time with its edited text. Every field has a default, so MainState() is the starting state.
 * In that state, overlayLoading and triggerLoading are true.
 */
package ltd.tgwgroup.ansit

/**
 * The default triggerText matches the default triggerHoldMillis (TriggerConfig.DEFAULT_MS), so the
 * edited text and the parsed value start out in agreement.
 */
data class MainState(
    val form: ApiForm = ApiForm(),
    val dirty: Boolean = false,
    val saving: Boolean = false,
    val modelCheck: String? = null,
    val modelCheckPassed: Boolean? = null,
    val search: SearchForm = SearchForm(),
    val searchDirty: Boolean = false,
    val searchSaving: Boolean = false,
    val searchCheck: String? = null,
    val searchCheckPassed: Boolean? = null,
    val operation: Operation = Operation.NONE,
    val root: RootAccess = RootAccess.UNCHECKED,
    val snapshot: RootServiceStarter.Snapshot? = null,
    val hookCurrent: Boolean = false,
    val serviceCurrent: Boolean = false,
    val showGuide: Boolean = false,
    val error: String? = null,
    val checkedAt: Long? = null,
    val overlay: OverlayConfig = OverlayConfig.defaults(),
    val overlayLoading: Boolean = true,
    val overlaySaving: Boolean = false,
    val showAdjustment: Boolean = false,
    val triggerText: String = TriggerConfig.DEFAULT_MS.toString(),
    val triggerHoldMillis: Int = TriggerConfig.DEFAULT_MS,
    val triggerLoading: Boolean = true,
    val triggerSaving: Boolean = false,
    val triggerDirty: Boolean = false,
    val triggerSwap: Boolean = false,
    val triggerSavedSwap: Boolean = false,
    val triggerNote: String? = null,
    val triggerError: Boolean = false,
) {
    /**
     * Derived from operation rather than stored, so it cannot disagree with it; true for any
     * operation other than NONE.
     */
    val busy: Boolean
        get() = operation != Operation.NONE
    /**
     * Falls back to UNKNOWN whenever snapshot is null, so callers never handle a missing state.
     */
    val service: RootServiceStarter.State
        get() = snapshot?.state ?: RootServiceStarter.State.UNKNOWN
}
