/*
 * Loads the search form from searchFile; any exception yields a default SearchForm().
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.loadSearchForm(): SearchForm =
    try {
        SearchConfig.read(searchFile).let { SearchForm(it.enabled, it.key) }
    } catch (error: Exception) {
        SearchForm()
    }
