/*
 * Starts an AppUpdater download of the given APK for the service and reports progress through a
 * download callback tagged 14.
 */
package app.callbacks

import app.service.handlers.AppUpdater
import net.fenvebex.app.PocService

suspend fun startDownloadAction(service: PocService, apkUrl: String, versionName: kotlin.String?) {
            // A null versionName is passed on as an empty string.
            AppUpdater.startDownload(
                service,
                apkUrl,
                if (versionName != null) versionName else "",
                true,
                downloadCallback(service, 14)
            )
        }
