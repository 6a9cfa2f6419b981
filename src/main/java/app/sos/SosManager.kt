package app.sos

import android.content.Context
import android.os.BatteryManager
import app.device.DeviceClient
import net.fenvebex.app.model.SosAlert
import net.fenvebex.app.model.SosState
import org.json.JSONObject

/**
 * The SOS alarm: raises this device's alarm on the platform, takes the alarms other devices raise and cancels
 * them. PocService owns it and gives it where the position comes from and its callbacks: the alert to show
 * (PocServiceHandler 17), the SOS state (18) and the alarm cleared (ServiceEventHandler 14).
 */
class SosManager(
    private val context: Context,
    private val client: DeviceClient,
    private val position: () -> Any?,
    private val alertListener: (Any?) -> Any?,
    private val stateListener: (Any?) -> Any?,
    private val clearedListener: (Any?, Any?) -> Any?,
) {
    /** The alarm shown now, this device's own (isMine) or another device's; null when none. */
    @Volatile var alert: SosAlert? = null
        private set

    /** Raises this device's alarm with its position (when known) and battery; it shows here as "mine". */
    fun trigger(message: String?) {
        stateListener(SosState.SENDING)
        val latLng = position() as Pair<*, *>?
        val lat = latLng?.first as Double?
        val lng = latLng?.second as Double?
        val battery = context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.takeIf { it in 0..100 }
        val name = context.getSharedPreferences("poc_prefs", Context.MODE_PRIVATE).getString("device_name", "") ?: ""
        val mine = SosAlert(client.identity.deviceId, name, lat, lng, battery, message, System.currentTimeMillis(), true)
        client.socket?.emit("sos_alert", JSONObject().put("senderName", name).put("lat", lat).put("lng", lng)
            .put("battery", battery).put("message", message).put("timestamp", mine.timestamp))
        alert = mine
        alertListener(mine)
    }

    /** Another device's alarm: shown here. */
    fun handleAlert(alert: SosAlert) {
        this.alert = alert
        alertListener(alert)
    }

    /** Cancelled here by the user: this device's own alarm is cancelled on the platform too. */
    fun cancel(reason: String) {
        val current = alert ?: return
        if (current.isMine) {
            stateListener(SosState.CANCELLING)
            client.socket?.emit("sos_cancel", JSONObject().put("reason", reason))
        }
        alert = null
        clearedListener(current.senderId, reason)
    }

    /** The platform says the sender cancelled its alarm: cleared here when it is the one shown. */
    fun cancelAlert(senderId: String, reason: String) {
        val current = alert ?: return
        if (current.senderId != senderId) return
        alert = null
        clearedListener(senderId, reason)
    }
}
