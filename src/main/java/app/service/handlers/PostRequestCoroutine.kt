/*
 * Sends a synchronous JSON POST through the shared HttpConfig client and returns the response
 * text, throwing ApiException with the status code and body on a non-success status.
 */
package app.service.handlers

import app.callbacks.ApiException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 以 POST 方式把 body 发送到 url，返回响应文本；响应不成功时抛出 ApiException。
 */
class PostRequestCoroutine(
    val body: String,
    val url: String,
) {

    fun run(): String {
        val body = body.toRequestBody(HttpConfig.jsonMediaType)
        val request = Request.Builder().url(url).post(body).build()
        // use closes the response even when ApiException is thrown from inside the block.
        return HttpConfig.httpClient.newCall(request).execute().use { response ->
            val bodyStr = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                throw ApiException(response.code, bodyStr)
            }
            bodyStr
        }
    }
}
