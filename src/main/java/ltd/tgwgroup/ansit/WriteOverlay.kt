/*
 * Writes the overlay config as UTF-8 JSON into the app files directory through AtomicFile.
 */
package ltd.tgwgroup.ansit

import android.app.Application
import android.system.Os
import android.util.AtomicFile
import java.io.File

internal suspend fun MainViewModel.writeOverlay(config: OverlayConfig) {
    val atomic = AtomicFile(File(getApplication<Application>().filesDir, OverlayConfig.FILE_NAME))
    val out = atomic.startWrite()
    try {
        // owner read/write only (0600)
        Os.fchmod(out.fd, 384)
        out.write(config.json().toString().toByteArray(Charsets.UTF_8))
        atomic.finishWrite(out)
    } catch (error: Exception) {
        // Discards the partial new file so the previous config stays intact, then rethrows to the
        // caller.
        atomic.failWrite(out)
        throw error
    }
}
