/*
 * Runs prepareAdjustment on apk first, then returns the backend's inspect Snapshot.
 */
package ltd.tgwgroup.ansit

internal fun MainViewModel.inspectAdjustment(): RootServiceStarter.Snapshot {
    RootServiceStarter.prepareAdjustment(apk)
    return backend.inspect()
}
