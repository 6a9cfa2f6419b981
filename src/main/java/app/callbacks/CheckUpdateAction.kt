/*
 * Handles an update check result by offering a newer version in a dialog. Otherwise it shows a
 * short toast saying the app is current or that the check failed.
 */
package app.callbacks

import android.content.Context
import android.widget.Toast
import app.service.handlers.AppUpdater
import app.service.handlers.UpdateInfo

suspend fun checkUpdateAction(updateInfo: UpdateInfo?, context: Context) {
            // A null result or a versionCode of zero or less counts as a failed check, so a
            // versionCode of 0 leads to the failure toast.
            if (updateInfo != null && updateInfo.versionCode > 0) {
                if (updateInfo.versionCode > AppUpdater.getVersionCode(context)) {
                    // A newer version exists: forget any previously ignored version and offer it again
                    // Removes the stored ignored version, where AppUpdater keeps it.
                    context.getSharedPreferences("app_updater", Context.MODE_PRIVATE).edit()
                        .remove("ignored_version_code").apply()
                    AppUpdater.showUpdateDialog(context, updateInfo)
                } else
                    Toast.makeText(
                        context,
                        "当前已是最新版本 v" + AppUpdater.getVersionName(context),
                        Toast.LENGTH_SHORT
                    ).show()
            } else
                Toast.makeText(
                    context,
                    "检查更新失败，请检查网络后重试",
                    Toast.LENGTH_SHORT
                ).show()
        }
