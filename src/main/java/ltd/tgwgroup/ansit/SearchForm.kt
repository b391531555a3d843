/*
 * Search state, disabled with an empty key unless given other values.
 */
package ltd.tgwgroup.ansit

data class SearchForm(
    val enabled: Boolean = false,
    val key: String = "",
)
