/*
 * Message text for display, with saved false unless set.
 */
package ltd.tgwgroup.ansit

data class UiNotice(
    val text: String,
    val saved: Boolean = false,
)
