/*
 * Reads TriggerConfig from triggerFile, returning null if reading throws.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.loadTriggerConfig(): TriggerConfig? =
    try {
        TriggerConfig.read(triggerFile)
    } catch (error: Exception) {
        null
    }
