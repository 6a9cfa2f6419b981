/*
 * Every 10 seconds, while the client is connecting and the coroutine is active, reports the
 * store-forward loss rate over the socket.
 */
package app.callbacks

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import net.fenvebex.app.PocService
import org.json.JSONObject

/**
 * 定期向服务端上报补发通道的实测丢包率。
 */
class StoreForwardQualityReporter(private val service: PocService) {
    suspend fun CoroutineScope.run() {
        // 每 10s 用收到的帧数和 NACK 数计算丢包率并上报。
        while (isActive && service.deviceClient.connected) {
            delay(10_000)
            val channel = service._currentChannel.value ?: continue
            if (channel.isEmpty()) continue
            val sf = service.storeForward ?: continue
            // Counters are reset on each report, so each rate covers one window; when the channel
            // or store-forward is missing they keep accumulating.
            val received = sf.receivedFrames.getAndSet(0)
            val nacks = sf.nackedFrames.getAndSet(0)
            if (received > 0) {
                // For example, 5 NACKs over 200 frames gives 0.025; more NACKs than frames is
                // clamped to 1.0.
                val lossRate = (nacks.toDouble() / received).coerceIn(0.0, 1.0)
                val socket = sf.client.socket
                val body = JSONObject().apply {
                    // rtt 固定上报为 0
                    put("rtt", 0)
                    put("lossRate", lossRate)
                }
                // With no socket nothing is sent, though the counters have already been cleared.
                socket?.emit("network_quality", body)
                Log.d(
                    "StoreForward",
                    "Quality report: channel=$channel frames=$received loss=$lossRate",
                )
            }
        }
    }
}
