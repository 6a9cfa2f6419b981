/*
 * Runs forever as a coroutine loop that checks whether the service's shown connection state
 * matches the real client connection. When the UI shows online but the client is not connecting,
 * it forces the offline state, status text, idle PTT state and notification to agree.
 */
package app.callbacks

import android.util.Log
import kotlinx.coroutines.delay
import net.fenvebex.app.PocService
import net.fenvebex.app.R
import net.fenvebex.app.model.ConnectionState
import net.fenvebex.app.model.PttState

/**
 * 每 10s 核对界面显示的连接状态与对讲 socket 的实际状态，不一致时强制刷新为离线。
 */
class ConnectionWatchdog(private val service: PocService) {
    suspend fun run() {
        // Waits before the first check so startup connection attempts are not judged too early.
        delay(10000)
        while (true) {
            val shownOnline = service._connectionState.value == ConnectionState.CONNECTED
                    || service._connectionState.value == ConnectionState.REGISTERED
            // If reading the client flag throws, the connection is treated as down, which can also
            // trigger the forced-offline path.
            val actualConnected = try {
                service.deviceClient.connected
            } catch (_: Throwable) {
                false
            }
            if (shownOnline && !actualConnected) {
                Log.w(
                    "PocService",
                    "TruthGuard: UI 显示在线但对讲 socket 已断 — 强制刷新为离线并等待看门狗重连"
                )
                service._connectionState.value = ConnectionState.DISCONNECTED
                service.setStatusText(service.getString(R.string.sb_reconnecting), "warning")
                service._pttState.value = PttState.IDLE
                // A failing reset is swallowed so the notification below is still refreshed after
                // the state change.
                /* until in the build (issue 6: PttManager):
                try {
                    service.pttManager?.reset()
                } catch (_: Throwable) {
                }
                */
                service.updateNotification()
            }
            delay(10000)
        }
    }
}
