/*
 * Posts a string body and returns the response text; execute() blocks the calling thread even
 * though the function suspends.
 */
package app.callbacks

import app.service.handlers.HttpConfig
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * FormPostTask — POST 请求：以 HttpConfig.jsonMediaType 发送 body，返回响应体；非 2xx 时抛出 ApiException。
 * @param body Request body string
 * @param url The endpoint url
 */
suspend fun FormPostTask(body: String, url: String): String {
    val requestBody = body.toRequestBody(HttpConfig.jsonMediaType)
    val builder = Request.Builder()
    builder.url(url)
    builder.method("POST", requestBody)
    val request = builder.build()
    val response = HttpConfig.httpClient.newCall(request).execute()
    // The body is read before the status check, so a failure carries the server's text in
    // ApiException; a null body becomes an empty string.
    response.use { resp ->
        val bodyStr = resp.body?.string() ?: ""
        if (!resp.isSuccessful) throw ApiException(resp.code, bodyStr)
        return bodyStr
    }
}
