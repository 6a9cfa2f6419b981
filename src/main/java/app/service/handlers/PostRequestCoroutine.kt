package app.service.handlers

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 以 POST 方式把 body 发送到 url，返回响应文本；响应不成功时抛出 HttpStatusException。
 */
class PostRequestCoroutine(
    val body: String,
    val url: String,
) {

    fun run(): String {
        val body = body.toRequestBody(AppConstants.mediaType)
        val request = Request.Builder().url(url).post(body).build()
        return AppConstants.client.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw HttpStatusException(response.code, bodyStr)
            }
            bodyStr
        }
    }
}
