/*
 * Asks RootServiceStarter to refresh the overlay; returns false if that throws.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.tryRefreshOverlay(): Boolean =
    try {
        RootServiceStarter.refreshOverlay(apk)
        true
    } catch (error: Exception) {
        false
    }
