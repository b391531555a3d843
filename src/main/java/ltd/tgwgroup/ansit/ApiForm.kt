package ltd.tgwgroup.ansit

/**
 * The model settings as typed, before ApiConfig validates them. ApiForm() starts empty.
 */
data class ApiForm(
    val address: String = "",
    val key: String = "",
    val model: String = "",
)
