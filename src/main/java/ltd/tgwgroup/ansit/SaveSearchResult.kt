/*
 * Saves the search form through checks, reading the API config only when search is enabled and its
 * file exists.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.saveSearchResult(form: SearchForm, call: LlmCall): String =
    checks.saveSearch(
        call,
        SearchConfig(form.enabled, form.key),
        if (form.enabled && configFile.isFile) ApiConfig.read(configFile) else null,
        searchFile,
    )
