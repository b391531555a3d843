/*
 * Forwards ServiceController.Backend calls to RootServiceStarter using the view model's apk; start
 * also passes its logFile.
 */
package ltd.tgwgroup.ansit

internal class MainViewModelBackend(private val viewModel: MainViewModel) : ServiceController.Backend {
    override fun inspect(): RootServiceStarter.Snapshot = RootServiceStarter.inspect(viewModel.apk)
    override fun start() = RootServiceStarter.start(viewModel.apk, viewModel.logFile)
    override fun stop() = RootServiceStarter.stop(viewModel.apk)
}
