/*
 * Handles a click on one update dialog button. The behaviour is fixed by action at construction,
 * and the which argument is ignored.
 */
package app.callbacks

import android.content.Context
import android.content.DialogInterface
import android.util.Log
import app.service.handlers.AppUpdater
import app.service.handlers.UpdateInfo

/**
 * UpdateDialogListener — DialogInterface.OnClickListener for the update dialog
 * @property action 0 下载更新（无下载链接时调用 AppUpdater.openDownloadPage）, 1 忽略该版本, 其他 复制下载链接
 */
class UpdateDialogListener(
    private val context: Context,
    private val latest: UpdateInfo,
    private val action: Int = 0,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (action) {
            // A blank URL, such as one made only of spaces, calls AppUpdater.openDownloadPage instead of
            // starting a download.
            0 -> if (latest.url.isNotBlank()) AppUpdater.startDownload(
                context.applicationContext, latest.url, latest.versionName, false, null
            ) else AppUpdater.openDownloadPage(context.applicationContext)
            // apply writes asynchronously, and the single key means a newly ignored versionCode
            // replaces any version ignored earlier.
            1 -> context.getSharedPreferences("app_updater", android.content.Context.MODE_PRIVATE)
                .edit().putInt("ignored_version_code", latest.versionCode).apply()
            else -> try {
                val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                    as android.content.ClipboardManager
                cm.setPrimaryClip(android.content.ClipData.newPlainText("FenveBex OTA", latest.url))
                android.widget.Toast.makeText(context, "下载链接已复制", android.widget.Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                // Any failure, such as the cast throwing when no clipboard service is returned, is
                // only logged, and no toast appears.
                Log.w("AppUpdater", "copy link failed", e)
            }
        }
    }
}
