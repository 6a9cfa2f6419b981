/*
 * Checks a fetched version against the installed one, offers an update dialog, and downloads the
 * APK in the background with HTTP Range resume, then posts a notification that opens the package
 * installer. checkForUpdate fetches on the IO pool and passes the result to maybeShowDialog on the
 * main thread. startDownload and resumePendingDownload write the pending task to shared
 * preferences before launchDownload runs downloadApk in a coroutine, so an unfinished download can
 * be restarted or completed later. The downloading flag, callback, version and auto fields are
 * shared singleton state set by the synchronized entry points and read when the coroutine
 * finishes. Notification id 777 is reused for the progress bar and the install prompt, so each
 * replaces the other.
 */
package app.service.handlers

import android.app.AlertDialog
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import app.callbacks.fetchLatestVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenvebex.app.MainActivity
import net.fenvebex.app.R
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.RandomAccessFile
import java.net.URI

object AppUpdater {
    /**
     * Preference keys under PREFS_NAME; the pending_dl_* group describes one download task, and
     * the latest call to savePendingDownload overwrites it.
     */
    private const val PREFS_NAME = "app_updater"
    private const val KEY_IGNORED_VERSION = "ignored_version_code"
    internal const val KEY_PENDING_DL_URL = "pending_dl_url"
    internal const val KEY_PENDING_DL_VERSION = "pending_dl_version"
    internal const val KEY_PENDING_DL_AUTO = "pending_dl_auto"
    internal const val KEY_PENDING_DL_DONE = "pending_dl_done"
    const val APK_NAME = "sampleapp-update.apk"

    /**
     * Held only in memory, so the dialog appears at most once per version code per process and can
     * appear again after a restart.
     */
    private var lastShownVersion = -1
    /**
     * Volatile because the download coroutine clears it on an IO thread while the synchronized
     * entry points read it.
     */
    @Volatile
    internal var downloading = false
    /**
     * Taken and cleared by launchDownload once the download ends, so it fires at most once per
     * download.
     */
    internal var downloadCallback: ((Boolean) -> Unit)? = null
    internal var downloadVersion: String = ""
    /** 当前下载是否为静默(通知栏)下载, 便于正确置位 auto_downloaded_version */
    internal var autoDownload: Boolean = false

    /** 下载协程作用域, 运行在 IO 线程池 */
    private val scope = CoroutineScope(Dispatchers.IO)

    /** 在 IO 线程拉取最新版本信息, 再回到主线程决定是否弹窗 */
    suspend fun checkForUpdate(activity: MainActivity) {
        // fetchLatestVersion may yield null, which maybeShowDialog treats as "no dialog".
        val latest = withContext(Dispatchers.IO) { fetchLatestVersion(activity) }
        withContext(Dispatchers.Main) { maybeShowDialog(activity, latest) }
    }

    /**
     * Gates run in order: no or non-positive code, not newer than installed, already shown in this
     * process, ignored by the user unless forced; only after all of them does the dialog open.
     */
    fun maybeShowDialog(context: AppCompatActivity, latest: UpdateInfo?) {
        if (latest == null || latest.versionCode <= 0) {
            Log.i("AppUpdater", "Skip dialog: latest=$latest")
            return
        }
        val currentCode = getVersionCode(context)
        Log.i("AppUpdater", "maybeShowDialog current=$currentCode latest=${latest.versionCode} shown=$lastShownVersion")
        if (latest.versionCode <= currentCode) {
            Log.i("AppUpdater", "Already up-to-date")
            return
        }
        if (lastShownVersion == latest.versionCode) {
            Log.i("AppUpdater", "Already shown for ${latest.versionCode}")
            return
        }

        if (!latest.forceUpdate) {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // Any stored ignored code at or above the latest suppresses it; for example, an
            // ignored 45 also hides 42, while 46 still shows.
            if (prefs.getInt(KEY_IGNORED_VERSION, -1) >= latest.versionCode) {
                Log.i("AppUpdater", "User ignored ${latest.versionCode}")
                return
            }
        }

        // Set before showing, so an update check that runs again does not open a second dialog for
        // the same version.
        lastShownVersion = latest.versionCode
        Log.i("AppUpdater", "Showing update dialog for ${latest.versionCode}")
        showUpdateDialog(context, latest)
    }

    /**
     * longVersionCode is narrowed to Int, keeping only its low 32 bits; a lookup failure gives 0,
     * so any positive latest code counts as newer.
     */
    internal fun getVersionCode(context: Context): Int {
        return try {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                info.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION")
                info.versionCode
            }
        } catch (_: Exception) { 0 }
    }

    internal fun getVersionName(context: Context): String {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
        } catch (_: Exception) { "" }
    }

    /** 该版本是否已被静默通知栏下载过 (用于拦截重复下载) */
    @JvmStatic
    fun isAutoDownloaded(context: Context, version: String?): Boolean {
        // Null or blank versions never count as downloaded, so they never skip a download.
        if (version.isNullOrBlank()) return false
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString("auto_downloaded_version", "") == version
    }

    /** 落库待下载任务, start/reconcile 共用 */
    private fun savePendingDownload(context: Context, url: String, version: String, auto: Boolean) {
        // Always resets the done flag, so a rewritten task counts as unfinished until
        // launchDownload marks it done.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PENDING_DL_URL, url)
            .putString(KEY_PENDING_DL_VERSION, version)
            .putBoolean(KEY_PENDING_DL_AUTO, auto)
            .putBoolean(KEY_PENDING_DL_DONE, false)
            .apply()
    }

    internal fun showUpdateDialog(context: Context, info: UpdateInfo) {
        val message = buildString {
            val curName = getVersionName(context)
            appendLine("当前版本：v$curName")
            appendLine("最新版本：v${info.versionName}")
            if (!info.changelog.isBlank()) {
                appendLine()
                appendLine("更新内容：")
                appendLine(info.changelog)
            }
            if (info.forceUpdate) {
                appendLine()
                append("此版本为强制更新，请尽快升级后再继续使用。")
            } else {
                appendLine()
                append("点「立即更新」将在后台下载，完成后点击通知即可安装。")
            }
        }
        // Only the positive button is always present; each button gets its own listener, built
        // with a different extra argument.
        val builder = AlertDialog.Builder(context)
            .setTitle("发现新版本 v${info.versionName}")
            .setMessage(message)
            .setPositiveButton("立即更新", UpdateDialogClickListener(context, info))
        // A forced update cannot be dismissed by back or outside touch and offers no other button.
        if (info.forceUpdate) {
            builder.setCancelable(false)
        } else {
            builder.setNegativeButton("稍后", UpdateDialogClickListener(context, info, 1))
                .setNeutralButton("复制下载链接", UpdateDialogClickListener(context, info, 2))
        }
        builder.show()
    }

    @Synchronized
    internal fun startDownload(context: Context, apkUrl: String, versionName: String, auto: Boolean, callback: ((Boolean) -> Unit)? = null) {
        // Only the application context is kept, so the download coroutine and notifications never
        // hold on to the activity.
        val ctx = context.applicationContext
        // 同一版本已静默下载过一次则不再重复下载
        if (auto && isAutoDownloaded(ctx, versionName)) {
            Log.i("AppUpdater", "auto OTA v$versionName already downloaded before, skip re-download")
            callback?.invoke(true)
            return
        }
        // A second request while a download runs only shows a toast; its callback is never
        // invoked.
        if (downloading) {
            Toast.makeText(ctx, "正在下载更新包，请稍候…", Toast.LENGTH_SHORT).show()
            return
        }
        // 非 http 开头的相对路径统一拼到站点根地址
        val url = when {
            apkUrl.startsWith("http", ignoreCase = true) -> apkUrl
            apkUrl.startsWith("/") -> onServer(ctx, "https://www.sampleapp.example$apkUrl")
            else -> onServer(ctx, "https://www.sampleapp.example/$apkUrl")
        }
        Log.i("AppUpdater", "download url resolved: $url (raw=$apkUrl)")
        // 换了地址(新版本)时旧安装包不能续传, 否则新包尾部会拼到旧包上
        if (ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PENDING_DL_URL, "") != url) {
            getApkFile(ctx).delete()
        }
        // These fields must be set before launchDownload, whose coroutine reads autoDownload and
        // the callback when it finishes.
        downloadCallback = callback
        downloadVersion = versionName
        autoDownload = auto
        // 落库, 供 resumePendingDownload 补跑未完成的下载
        savePendingDownload(ctx, url, versionName, auto)
        launchDownload(ctx, url, versionName)
    }

    /** 端侧补跑: 执行未下载/未完成的待下载任务, 已完成则直接提示安装 */
    @Synchronized
    internal fun resumePendingDownload(context: Context) {
        val ctx = context.applicationContext
        if (downloading) return
        val prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val url = prefs.getString(KEY_PENDING_DL_URL, "").orEmpty()
        val version = prefs.getString(KEY_PENDING_DL_VERSION, "").orEmpty()
        // No stored URL means there is no pending task, and nothing runs.
        if (url.isBlank()) return
        val done = prefs.getBoolean(KEY_PENDING_DL_DONE, false)
        val apkFile = getApkFile(ctx)
        // Restored from preferences so the completion path marks auto_downloaded_version the same
        // way a fresh start would.
        downloadVersion = version
        autoDownload = prefs.getBoolean(KEY_PENDING_DL_AUTO, false)
        // A finished task with a non-empty file only needs the install prompt again, with no new
        // download.
        if (done && apkFile.exists() && apkFile.length() > 0) {
            Log.i("AppUpdater", "reconcile: previous download done, showing install notification v$version")
            // 完成态同样回填 auto_downloaded_version, 避免静默下载的版本被重复下载
            if (autoDownload && version.isNotBlank()) {
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("auto_downloaded_version", version).apply()
            }
            showInstallNotification(ctx, version)
            return
        }
        // Any other state restarts from zero: the partial file is deleted, so downloadApk sends no
        // Range header.
        try {
            apkFile.delete()
        } catch (_: Exception) {
        }
        Log.i("AppUpdater", "reconcile: resume download v$version")
        savePendingDownload(ctx, url, version, autoDownload)
        launchDownload(ctx, url, version)
    }

    /**
     * 端侧进程内拉起下载 + 显示下载通知。
     *
     * 下载中在通知上显示 0-100 进度条, 完成后由 showInstallNotification 覆写为"安装提示"。
     */
    @Synchronized
    private fun launchDownload(ctx: Context, url: String, version: String) {
        // The flag is set synchronously before the coroutine starts, so a second caller inside the
        // lock sees a download already running.
        if (downloading) return
        downloading = true
        showDownloadNotification(ctx, version, 0)

        scope.launch {
            withContext(Dispatchers.IO) {
                val apkFile = getApkFile(ctx)
                val ok = downloadApk(ctx, url, apkFile, version)
                // Cleared before the callback runs, so the callback itself may start another
                // download.
                downloading = false
                val callback = downloadCallback
                downloadCallback = null
                if (ok) {
                    Log.i("AppUpdater", "download finished version=${downloadVersion}")
                    // 标记"同一版本已自动下载一次"
                    if (autoDownload && version.isNotBlank()) {
                        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putString("auto_downloaded_version", version).apply()
                    }
                    // 落库: 置下载完成, 下次补跑时直接提示安装
                    ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        .edit().putBoolean(KEY_PENDING_DL_DONE, true).apply()
                    withContext(Dispatchers.Main) {
                        showInstallNotification(ctx, version)
                        callback?.invoke(true)
                    }
                } else {
                    Log.e("AppUpdater", "download failed")
                    // 保留 pending_dl_*, 由 resumePendingDownload 重试
                    withContext(Dispatchers.Main) {
                        // 下载中的进度通知是常驻的, 失败后撤掉
                        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(777)
                        callback?.invoke(false)
                    }
                }
            }
        }
    }

    /**
     * 断点续传下载: 已有部分文件时带 Range 请求, 服务端返回 206 则追加写入, 否则从头覆盖。
     */
    internal fun downloadApk(context: Context, url: String, file: File, version: String): Boolean {
        val client = OkHttpClient.Builder()
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
        // The current file length is the resume offset; a 1,000,000-byte partial file sends
        // "Range: bytes=1000000-".
        var downloaded = if (file.exists()) file.length() else 0L
        val requestBuilder = Request.Builder()
            .url(url)
            .header("User-Agent", "SampleApp-OTA")
        if (downloaded > 0L) {
            requestBuilder.addHeader("Range", "bytes=$downloaded-")
        }
        val request = requestBuilder.build()
        return try {
            val response = client.newCall(request).execute()
            try {
                val successful = response.isSuccessful
                val code = response.code
                // Any non-2xx response returns false before the file is opened, leaving any
                // partial data in place.
                if (!successful && code != 206) {
                    Log.e("AppUpdater", "download http error code=$code")
                    return false
                }
                val body = response.body ?: return false
                // Resuming needs both a partial file and a 206; a 200 means the server sent the
                // whole body.
                val resume = downloaded > 0L && code == 206
                // A full answer to a Range request starts the file over, and the progress with it.
                if (!resume) downloaded = 0L
                // Content length counts only the bytes still to come, so the offset is added:
                // 1,000,000 held plus 3,000,000 sent gives 4,000,000; an unknown length (-1)
                // becomes 0.
                val total = body.contentLength().coerceAtLeast(0L) + downloaded
                RandomAccessFile(file, "rw").use { raf ->
                    if (resume) {
                        raf.seek(downloaded)
                    } else {
                        // When starting over, the file is truncated so leftover bytes from a
                        // longer old file cannot trail the new body.
                        raf.setLength(0L)
                        raf.seek(0L)
                    }
                    body.byteStream().use { input ->
                        val buffer = ByteArray(16384)
                        var lastNotifyTime = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read == -1) break
                            raf.write(buffer, 0, read)
                            downloaded += read.toLong()
                            val now = System.currentTimeMillis()
                            // 限制进度通知刷新频率
                            if (now - lastNotifyTime > 400L) {
                                showDownloadNotification(
                                    context, version,
                                    if (total > 0L) (100 * downloaded / total).toInt() else 0
                                )
                                lastNotifyTime = now
                            }
                        }
                    }
                }
                // Success here only means a non-empty file exists after the stream ends.
                file.exists() && file.length() > 0L
            } finally {
                response.close()
            }
        } catch (e: Exception) {
            Log.e("AppUpdater", "download failed", e)
            false
        }
    }

    internal fun getApkFile(context: Context): File {
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
        return File(dir, APK_NAME)
    }

    /** 下载完成后发出"点击安装"通知, 失败时回退为直接拉起安装器 */
    internal fun showInstallNotification(context: Context, version: String) {
        try {
            val apkFile = getApkFile(context)
            // An empty or missing file sends the user to the download page instead of the
            // installer.
            if (!apkFile.exists() || apkFile.length() == 0L) {
                Toast.makeText(context, "安装包不完整，请重新下载", Toast.LENGTH_LONG).show()
                openDownloadPage(context)
                return
            }
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws and the catch falls back to launchInstaller.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apkFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // Request code 0 with FLAG_UPDATE_CURRENT replaces any earlier install intent instead
            // of stacking new ones.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = NotificationCompat.Builder(context, "poc_service_channel")
                .setContentTitle("SampleApp v$version 下载完成")
                .setContentText("点击安装更新")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOngoing(false)
                .build()
            // Same id as the progress notification, so the finished download replaces the progress
            // bar.
            manager.notify(777, notification)
            Log.i("AppUpdater", "showed install notification for v$version")
        } catch (e: Exception) {
            Log.e("AppUpdater", "show install notification failed, fallback to direct launch", e)
            launchInstaller(context)
        }
    }

    /** 下载中的进度通知, 与安装通知共用同一通知 id */
    private fun showDownloadNotification(context: Context, version: String, progress: Int) {
        try {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val notification = NotificationCompat.Builder(context, "poc_service_channel")
                .setContentTitle("SampleApp 更新 v$version")
                .setContentText(if (progress <= 0) "正在准备下载…" else "正在下载安装包… $progress%")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setProgress(100, progress.coerceIn(0, 100), progress <= 0)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build()
            manager.notify(777, notification)
        } catch (e: Exception) {
            Log.w("AppUpdater", "show ota notification failed", e)
        }
    }

    /**
     * Starts the installer activity directly from the given context; NEW_TASK allows this from a
     * non-activity context.
     */
    private fun launchInstaller(context: Context) {
        try {
            val apkFile = getApkFile(context)
            if (apkFile.exists() && apkFile.length() != 0L) {
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", apkFile
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                context.startActivity(intent)
                Log.i("AppUpdater", "launched package installer for $uri")
            } else {
                Toast.makeText(context, "安装包不完整，请重新下载", Toast.LENGTH_LONG).show()
                openDownloadPage(context)
            }
        } catch (e: Exception) {
            Log.e("AppUpdater", "launch install failed", e)
            Toast.makeText(context, "无法自动安装，请改用手动下载", Toast.LENGTH_LONG).show()
            openDownloadPage(context)
        }
    }

    /**
     * 打开下载页, 作为无法自动安装时的备用
     */
    internal fun openDownloadPage(context: Context) {
        try {
            // The download page URL also goes through onServer, so it follows a configured
            // server_url.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(onServer(context, "https://www.sampleapp.example/download"))).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.e("AppUpdater", "open download page failed")
        }
    }

    /** A URL on the platform's fixed host takes scheme, host and port from the `server_url` setting when it is set. */
    internal fun onServer(context: Context, url: String): String {
        val server = context.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).getString("server_url", null)
        if (server.isNullOrEmpty()) return url
        val base = URI(server)
        val target = URI(url)
        // Scheme, host and port come from server_url, while path and query come from the target;
        // user info and fragment are dropped. For example, a server with scheme http and port 8080
        // maps ".../download" to that host's "/download"; port -1 means no port.
        return URI(base.scheme, null, base.host, base.port, target.path, target.query, null).toString()
    }
}
