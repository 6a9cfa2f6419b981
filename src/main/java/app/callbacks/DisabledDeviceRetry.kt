/*
 * Keeps re-registering a disabled device until the disabled flag clears, running once and
 * returning immediately if the device is not disabled when started.
 */
package app.callbacks

import android.util.Log
import kotlinx.coroutines.delay
import net.fenvebex.app.PocService

class DisabledDeviceRetry(private val service: PocService) {
    suspend fun run() {
        // 设备处于禁用态时，每 15s 重试一次 register，直至重新启用为止。
        if (!service._deviceDisabled.value) return
        delay(15_000)
        while (service._deviceDisabled.value) {
            try {
                // Missing or null preferences fall back to the defaults given here, so a register
                // call is always attempted.
                val deviceId = service.prefs.getString("device_id", "ANDROID-001") ?: "ANDROID-001"
                val token = service.prefs.getString("token", "auto") ?: "auto"
                val codec = service.prefs.getString("audio_codec", "pcm") ?: "pcm"
                Log.i("PocService", "Disabled-state retry register (deviceId=$deviceId)")
                service.deviceClient.register(deviceId, token, "android-1.4.53", codec)
            } catch (e: Throwable) {
                Log.e("PocService", "disabled retry register failed", e)
            }
            // Checked right after registering so a re-enabled device exits without waiting another
            // interval.
            if (!service._deviceDisabled.value) break
            delay(15_000)
        }
    }
}
