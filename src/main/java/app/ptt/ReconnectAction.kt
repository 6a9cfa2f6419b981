package app.ptt

import android.util.Log
import kotlinx.coroutines.delay

/** Coroutine body PttGattCallback schedules after a dropped link: waits, then connects to the same device again. */
class ReconnectAction(private val manager: BluetoothPttManager) {
    suspend fun run() {
        delay(RECONNECT_DELAY_MS)
        val address = manager.deviceAddress ?: return
        if (!manager.running) return
        Log.i("BtPttManager", "reconnect ${manager.reconnectAttempts}/5 to $address")
        manager.connect(address)
    }

    companion object {
        const val RECONNECT_DELAY_MS = 3000L
    }
}
