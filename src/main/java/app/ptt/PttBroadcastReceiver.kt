package app.ptt

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.service.BtPttKey

/**
 * BluetoothPttManager's receivers: kind 1 turns the Zello PTT broadcasts into key events, kind 0 follows the
 * Bluetooth adapter turning on (READY) or off (link closed, DISABLED).
 */
class PttBroadcastReceiver(private val manager: BluetoothPttManager, private val kind: Int) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (kind == 1) {
            val key = when (intent.action) {
                "com.zello.ptt.down" -> BtPttKey.PTT_DOWN
                "com.zello.ptt.up" -> BtPttKey.PTT_UP
                else -> return
            }
            manager.onPttListener?.invoke(key)
            return
        }
        when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            BluetoothAdapter.STATE_ON -> manager.setLinkState(BtPttState.READY, null)
            BluetoothAdapter.STATE_OFF -> {
                manager.disconnect()
                manager.setLinkState(BtPttState.DISABLED, null)
            }
        }
    }
}
