/*
 * Runs work in the caller's context and returns its snapshot.
 */
package ltd.tgwgroup.ansit

internal suspend fun MainViewModel.runOperate(work: () -> RootServiceStarter.Snapshot): RootServiceStarter.Snapshot =
    work()
