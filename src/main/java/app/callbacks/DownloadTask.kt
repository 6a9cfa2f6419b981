/*
 * Downloads the APK into AppUpdater's file, then passes the outcome to downloadFinishHandler on
 * the main thread.
 */
package app.callbacks

import android.content.Context
import app.service.handlers.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun downloadTask(context: Context, url: String, version: String) {
        // Stays false if downloadApk throws, so an exception is reported as a failed download.
        var downloaded = false
        try {
            downloaded = AppUpdater.downloadApk(context, url, AppUpdater.getApkFile(context), version)
        } catch (e: Exception) {
            android.util.Log.e("AppUpdater", "download exception", e)
        }
        withContext(Dispatchers.Main) { downloadFinishHandler(context, downloaded) }
    }
