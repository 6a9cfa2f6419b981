/*
 * Builds a login body from phone and password, posts it, and maps the reply to a LoginResult or an
 * ApiException.
 */
package app.callbacks

/**
 * POST /api/auth/login.
 * 请求: { "phone": "...", "password": "..." }
 * 响应: { "token": "...", "user": { "name": "...", "role": "..." } }
 *
 * 失败时根据 `msg` 解析可读错误原因。本类自身不切调度器。
 */
class LoginRequest(
    private val phone: String,
    private val password: String,
) {
    @Throws(ApiException::class)
    suspend fun execute(): LoginResult {
        val body = e6.c_2().apply {
            B(phone, "phone")
            B(password, "password")
        }
        val jsonText = body.toString()
        val requestBody = v1.i_2.e(jsonText, jsonMediaType)
        val req = p5.a0_2().apply {
            d("https://www.voicehub.example/api/auth/login")
            c("POST", requestBody)
        }.a()
        val resp = t5.i_2(client, req, false).f()
        return resp.use { r ->
            val text = r.g?.a() ?: ""
            // On the failure branch the message is the "msg" field of the body, or the whole body
            // text when that field is absent or the body cannot be parsed.
            if (!r.f()) {
                val msg = try {
                    e6.c_2(text).y("msg", text)
                } catch (_: Exception) {
                    text
                }
                throw ApiException(r.d, msg)
            }
            val jo = e6.c_2(text)
            val token = jo.y("token", "")
            // A successful response without a token still counts as an error, reported with the
            // response code.
            if (token.isEmpty()) {
                throw ApiException(r.d, "登录成功但未返回令牌")
            }
            // A missing "user" object leaves name and role as empty strings instead of failing.
            val user = jo.u("user")
            LoginResult(
                token = token,
                userName = user?.y("name", "") ?: "",
                userRole = user?.y("role", "") ?: "",
            )
        }
    }
}
