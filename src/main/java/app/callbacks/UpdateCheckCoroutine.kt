/*
 * Fetches the latest update info on the IO dispatcher, reads the installed version code, logs both
 * and passes the fetched info to AppUpdater.maybeShowDialog; the current version is only logged.
 */
package app.callbacks

import android.os.Build
import android.util.Log
import app.service.handlers.AppUpdater
import app.service.handlers.UpdateInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.fenvebex.app.RegisterActivity

// region 来自 RegisterActivity.kt
suspend fun updateCheckCoroutine(activity: RegisterActivity) {
    val info: UpdateInfo? = withContext(Dispatchers.IO) { fetchLatestVersion(activity) }
    val current = try {
        val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
        // From API 28, longVersionCode is narrowed with toInt; any failure gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            packageInfo.longVersionCode.toInt()
        else
            @Suppress("DEPRECATION") packageInfo.versionCode
    } catch (e: Exception) { 0 }
    Log.i("RegisterActivity", "Register OTA check: latest=${info?.versionCode}, current=$current")
    AppUpdater.maybeShowDialog(activity, info)
}
// endregion
