/*
 * Restarts System UI through RootServiceStarter using the view model's apk.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.performRestartSystemUi() {
    RootServiceStarter.restartSystemUi(apk)
}
