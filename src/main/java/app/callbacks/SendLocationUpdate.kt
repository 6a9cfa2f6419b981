package app.callbacks

import net.fenvebex.app.PocService
import org.json.JSONObject

/**
 * Reports one fix to the platform over the running service's socket: "location_update"
 * {deviceId: label, provider, lat, lng, accuracy?, altitude?, speed?}. With no service running the fix is dropped.
 */
fun sendLocationUpdate(
    label: String, provider: String, latitude: Double, longitude: Double,
    accuracy: Float?, altitude: Float?, speed: Float?
) {
    val socket = (PocService.instance ?: return).deviceClient.socket ?: return
    socket.emit("location_update", JSONObject().put("deviceId", label).put("provider", provider)
        .put("lat", latitude).put("lng", longitude)
        .putOpt("accuracy", accuracy).putOpt("altitude", altitude).putOpt("speed", speed))
}
