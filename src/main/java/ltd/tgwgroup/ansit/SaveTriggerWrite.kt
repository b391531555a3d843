/*
 * Writes the trigger interval and notification flag as JSON to triggerFile.
 */
package ltd.tgwgroup.ansit

internal fun MainViewModel.writeTrigger(parsedInterval: Int?, parsedNotification: Boolean) {
    // A null interval throws NullPointerException here, before anything is written.
    PrivateSettings.write(triggerFile, TriggerConfig(parsedInterval!!, parsedNotification).json())
}
