/*
 * Reads the overlay layout config from the app files directory, falling back to defaults when
 * reading throws.
 */
package ltd.tgwgroup.ansit

import android.app.Application
import java.io.File

internal suspend fun loadLayoutConfig(application: Application): OverlayConfig =
    try {
        OverlayConfig.read(File(application.filesDir, OverlayConfig.FILE_NAME))
    } catch (error: Exception) {
        OverlayConfig.defaults()
    }
