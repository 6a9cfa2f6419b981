/*
 * Builds a login body from phone and password, posts it, and maps the reply to a LoginResult or an
 * ApiException.
 */
package app.callbacks

import android.content.Context
import app.service.handlers.AppUpdater
import app.service.handlers.HttpConfig
import app.service.handlers.LoginResult
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * POST /api/auth/login.
 * 请求: { "phone": "...", "password": "..." }
 * 响应: { "token": "...", "user": { "name": "...", "role": "..." } }
 *
 * 失败时根据 `msg` 解析可读错误原因。本类自身不切调度器。
 */
class LoginRequest(
    private val context: Context,
    private val phone: String,
    private val password: String,
) {
    @Throws(ApiException::class)
    suspend fun execute(): LoginResult {
        val body = JSONObject().apply {
            put("phone", phone)
            put("password", password)
        }
        val jsonText = body.toString()
        val requestBody = jsonText.toRequestBody(HttpConfig.jsonMediaType)
        val req = Request.Builder().apply {
            url(AppUpdater.onServer(context, "https://www.voicehub.example/api/auth/login"))
            method("POST", requestBody)
        }.build()
        val resp = HttpConfig.httpClient.newCall(req).execute()
        return resp.use { r ->
            val text = r.body?.string() ?: ""
            // On the failure branch the message is the "msg" field of the body, or the whole body
            // text when that field is absent or the body cannot be parsed.
            if (!r.isSuccessful) {
                val msg = try {
                    JSONObject(text).optString("msg", text)
                } catch (_: Exception) {
                    text
                }
                throw ApiException(r.code, msg)
            }
            val jo = JSONObject(text)
            val token = jo.optString("token", "")
            // A successful response without a token still counts as an error, reported with the
            // response code.
            if (token.isEmpty()) {
                throw ApiException(r.code, "登录成功但未返回令牌")
            }
            // A missing "user" object leaves name and role as empty strings instead of failing.
            val user = jo.optJSONObject("user")
            LoginResult(
                token,
                user?.optString("name", "") ?: "",
                user?.optString("role", "") ?: "",
            )
        }
    }
}
