/*
 * Starts an AppUpdater download of the given APK for the service and reports the result through
 * PocServiceHandler kind 13 (the OTA ready/failed status).
 */
package app.callbacks

import app.service.handlers.AppUpdater
import app.service.handlers.PocServiceHandler
import net.fenvebex.app.PocService

suspend fun startDownloadAction(service: PocService, apkUrl: String, versionName: String?) {
            // A null versionName is passed on as an empty string.
            AppUpdater.startDownload(
                service,
                apkUrl,
                versionName ?: "",
                true,
                PocServiceHandler(service, 13)
            )
        }
