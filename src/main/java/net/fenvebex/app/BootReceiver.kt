/*
 * Restarts PocService when the system reports boot completion, a quick-boot power-on or a
 * replacement of this app's package. Any other action, or a null intent or context, is ignored
 * without doing anything.
 */
package net.fenvebex.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

/**
 * 开机自启接收器。
 * 监听系统广播，在设备开机或应用更新后自动拉起 [PocService] 前台服务，
 * 保证终端无需用户手动操作即可保持在线。
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val action = intent?.action ?: return
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                val safeContext = context ?: return
                // 拉起主服务，保证开机后终端能重新连接平台
                Log.i("BootReceiver", "收到广播：$action，自动拉起 PocService 保证持续在线")
                try {
                    val svc = Intent(safeContext, PocService::class.java)
                    // From API 26 a start from the background must use the foreground-service
                    // path, and the service then has to call startForeground soon after. Older
                    // versions use a plain startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        safeContext.startForegroundService(svc)
                    } else {
                        safeContext.startService(svc)
                    }
                } catch (t: Throwable) {
                    Log.e("BootReceiver", "startForegroundService(PocService) failed", t)
                }
            }
        }
    }
}
