/*
 * Saves the API form through checks, passing the stored search-enabled flag.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.saveApiResult(form: ApiForm, call: LlmCall): String =
    checks.saveModel(call, ApiConfig(form.address, form.key, form.model), SearchConfig.read(searchFile).enabled, configFile)
