/*
 * Fetches the current user's devices with a bearer token and turns each entry into a DeviceInfo,
 * throwing ApiException on an error response.
 */
package app.callbacks

/**
 * GET /api/auth/me/devices
 * Header: Authorization: Bearer $token
 * 响应: { "devices": [ { device_id, token, server, device_name, channel, online }, ... ] }
 */
class DeviceListFetcher(private val token: String) {
    @Throws(ApiException::class)
    suspend fun fetch(): List<DeviceInfo> {
        val req = p5.a0_2().apply {
            d("https://www.voicehub.example/api/auth/me/devices")
            b("Authorization", "Bearer $token")
            c("GET", null)
        }.a()
        val resp = t5.i_2(client, req, false).f()
        return resp.use { r ->
            val text = r.g?.a() ?: ""
            // On error, the message is the "msg" field when the body parses, otherwise the raw
            // body text.
            if (!r.f()) {
                val msg = try {
                    e6.c_2(text).y("msg", text)
                } catch (_: Exception) {
                    text
                }
                throw ApiException(r.d, msg)
            }
            // When the "devices" lookup yields null, an empty list is returned rather than an
            // error.
            val arr = e6.c_2(text).t("devices") ?: return@use emptyList()
            val list = mutableListOf<DeviceInfo>()
            // Each field falls back to the default given beside its key, an empty string or false,
            // so incomplete entries still produce a DeviceInfo.
            for (i in 0 until arr.a.size) {
                val d = arr.c(i)
                list.add(
                    DeviceInfo(
                        deviceId = d.y("device_id", ""),
                        token = d.y("token", ""),
                        server = d.y("server", ""),
                        deviceName = d.y("device_name", ""),
                        channel = d.y("channel", ""),
                        online = d.q("online", false),
                    )
                )
            }
            list
        }
    }
}
