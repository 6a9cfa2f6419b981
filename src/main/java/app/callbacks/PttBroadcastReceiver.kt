package app.callbacks

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import net.fenvebex.app.GatewayService

/** GatewayService's external PTT: GATEWAY_PTT_DOWN holds the floor (extPtt) until GATEWAY_PTT_UP. */
class PttBroadcastReceiver(private val gateway: GatewayService) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            GatewayService.ACTION_PTT_DOWN -> gateway.extPtt = true
            GatewayService.ACTION_PTT_UP -> gateway.extPtt = false
        }
    }
}
