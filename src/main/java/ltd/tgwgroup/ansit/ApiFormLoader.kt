/*
 * Loads ApiForm from the API config file; any exception yields null.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.loadApiForm(): ApiForm? =
    try {
        ApiConfig.read(configFile).let { ApiForm(it.address, it.key, it.model) }
    } catch (error: Exception) {
        null
    }
