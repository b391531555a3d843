/*
 * Asks the view model's backend for the current service snapshot.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.currentSnapshot(): RootServiceStarter.Snapshot =
    backend.inspect()
