/*
 * Finishes an update download by clearing the downloading flag and the notification. It then
 * either records the download and prompts installation, or wipes the updater preferences and
 * reports failure. Either way it informs the listener once and then drops it.
 */
package app.callbacks

import android.app.NotificationManager
import android.content.Context
import android.widget.Toast
import app.service.handlers.AppUpdater

suspend fun downloadFinishHandler(context: Context, downloaded: Boolean) {
        AppUpdater.downloading = false
        try {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // A failure to get or cancel the notification is ignored, so the result handling below
            // still runs.
            nm.cancel(777)
        } catch (_: Exception) {
        }
        if (downloaded) {
            context.getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit()
                .putBoolean("pending_dl_done", true).apply()
            // The version is stored only for automatic downloads that have a non-blank version
            // name.
            if (AppUpdater.autoDownload && !AppUpdater.downloadVersion.isBlank()) {
                context.getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit()
                    .putString("auto_downloaded_version", AppUpdater.downloadVersion).apply()
            }
            AppUpdater.showInstallNotification(context, AppUpdater.downloadVersion)
            AppUpdater.downloadCallback?.invoke(true)
        } else {
            // clear() removes every key in app_updater, including ignored_version_code and any
            // earlier pending_dl_done.
            context.getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit().clear().apply()
            Toast.makeText(context, "更新包下载失败，请改用手动下载", Toast.LENGTH_LONG).show()
            AppUpdater.downloadCallback?.invoke(false)
        }
        // Cleared after use, so a listener receives at most one result.
        AppUpdater.downloadCallback = null
    }
