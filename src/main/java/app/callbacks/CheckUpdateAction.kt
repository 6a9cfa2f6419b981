/*
 * Handles an update check result by offering a newer version in a dialog. Otherwise it shows a
 * short toast saying the app is current or that the check failed.
 */
package app.callbacks

import android.content.Context
import android.widget.Toast

suspend fun checkUpdateAction(updateInfo: UpdateInfo?, context: Context) {
            val msg: kotlin.String
            // A null result or a versionCode of zero or less counts as a failed check, so a
            // versionCode of 0 leads to the failure toast.
            if (updateInfo != null && updateInfo.versionCode > 0) {
                if (updateInfo.versionCode > AppUpdater.currentVersionCode(context)) {
                    // A newer version exists: forget any previously ignored version and offer it again
                    AppUpdater.ignoredVersionCode = -1
                    // Also removes the stored ignored version, so the reset outlasts a restart and
                    // not just the in-memory field.
                    context.getSharedPreferences("app_updater", 0).edit()
                        .remove("ignored_version_code").apply()
                    AppUpdater.showUpdateDialog(context, updateInfo)
                } else
                    Toast.makeText(
                        context,
                        run { msg = "当前已是最新版本 v" + AppUpdater.currentVersionName(context); msg },
                        Toast.LENGTH_SHORT
                    ).show()
            } else
                Toast.makeText(
                    context,
                    run { msg = "检查更新失败，请检查网络后重试"; msg },
                    Toast.LENGTH_SHORT
                ).show()
        }
