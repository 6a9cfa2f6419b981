/*
 * Reacts to an update dialog button according to the type chosen at construction, using the same
 * UpdateInfo in every case. Type 0 starts a download of latest.url, or opens the download page
 * when the url is blank. Type 1 stores latest.versionCode as the ignored version in the
 * app_updater preferences. Any other type copies the url to the clipboard and shows a toast.
 */
package app.service.handlers

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.util.Log
import android.widget.Toast

/**
 * AppUpdater 对话框的按钮点击，由 `type` 区分行为，共享 context + latest。
 *
 * type 0=下载更新 / 1=忽略此版本 / 其他=复制下载链接
 */
class UpdateDialogClickListener(
    private val context: Context,
    private val latest: UpdateInfo,
    private val type: Int = 0,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (type) {
            0 -> {
                if (!latest.url.isBlank()) {
                    AppUpdater.startDownload(context.applicationContext, latest.url, latest.versionName, false, null)
                } else {
                    AppUpdater.openDownloadPage(context.applicationContext)
                }
            }
            1 -> {
                val sp = context.getSharedPreferences("app_updater", Context.MODE_PRIVATE)
                // apply writes the preference asynchronously, so the click returns without waiting
                // on disk.
                sp.edit().putInt("ignored_version_code", latest.versionCode).apply()
            }
            else -> {
                // Clipboard failures are only logged, so this click never throws.
                try {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(ClipData.newPlainText("ExampleApp OTA", latest.url))
                    Toast.makeText(context, "下载链接已复制", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Log.w("AppUpdater", "copy link failed", e)
                }
            }
        }
    }
}
