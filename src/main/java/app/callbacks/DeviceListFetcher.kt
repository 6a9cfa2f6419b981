/*
 * Fetches the current user's devices with a bearer token and turns each entry into a MyDevice,
 * throwing ApiException on an error response.
 */
package app.callbacks

import android.content.Context
import app.service.handlers.AppUpdater
import app.service.handlers.HttpConfig
import app.service.handlers.MyDevice
import okhttp3.Request
import org.json.JSONObject

/**
 * GET /api/auth/me/devices
 * Header: Authorization: Bearer $token
 * 响应: { "devices": [ { device_id, token, server, device_name, channel, online }, ... ] }
 */
class DeviceListFetcher(private val context: Context, private val token: String) {
    @Throws(ApiException::class)
    suspend fun fetch(): List<MyDevice> {
        val req = Request.Builder().apply {
            url(AppUpdater.onServer(context, "https://www.voicehub.example/api/auth/me/devices"))
            addHeader("Authorization", "Bearer $token")
            method("GET", null)
        }.build()
        val resp = HttpConfig.httpClient.newCall(req).execute()
        return resp.use { r ->
            val text = r.body?.string() ?: ""
            // On error, the message is the "msg" field when the body parses, otherwise the raw
            // body text.
            if (!r.isSuccessful) {
                val msg = try {
                    JSONObject(text).optString("msg", text)
                } catch (_: Exception) {
                    text
                }
                throw ApiException(r.code, msg)
            }
            // When the "devices" lookup yields null, an empty list is returned rather than an
            // error.
            val arr = JSONObject(text).optJSONArray("devices") ?: return@use emptyList()
            val list = mutableListOf<MyDevice>()
            // Each field falls back to the default given beside its key, an empty string or false,
            // so incomplete entries still produce a MyDevice.
            for (i in 0 until arr.length()) {
                val d = arr.getJSONObject(i)
                list.add(
                    MyDevice(
                        d.optString("device_id", ""),
                        d.optString("token", ""),
                        d.optString("server", ""),
                        d.optString("device_name", ""),
                        d.optString("channel", ""),
                        d.optBoolean("online", false),
                    )
                )
            }
            list
        }
    }
}
