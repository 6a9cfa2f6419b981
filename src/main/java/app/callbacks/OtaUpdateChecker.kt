/*
 * Fetches update info on the IO dispatcher, logs the remote and local version codes, and passes
 * the info to AppUpdater on the caller's context.
 */
package app.callbacks

import android.util.Log
import app.service.handlers.AppUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenvebex.app.MainActivity

/**
 * 在 IO 线程获取更新信息，记录版本号后交给 [AppUpdater] 处理。
 */
class OtaUpdateChecker(private val activity: MainActivity) {
    suspend fun check() {
        val info = withContext(Dispatchers.IO) {
            fetchLatestVersion(activity)
        }
        // Null when no info was fetched; the null info is still passed on to maybeShowDialog.
        val remoteCode = info?.versionCode
        val localCode = AppUpdater.getVersionCode(activity)
        Log.i("MainActivity", "Main OTA check: latest=$remoteCode, current=$localCode")
        AppUpdater.maybeShowDialog(activity, info)
    }
}
