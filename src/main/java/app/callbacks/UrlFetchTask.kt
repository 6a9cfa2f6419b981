/*
 * Performs a blocking GET even though the function is suspend, so callers must run it off the main
 * thread.
 */
package app.callbacks

import app.service.handlers.HttpConfig
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 向指定 URL 发 GET 请求并返回响应体（阻塞执行 HTTP 调用）；非 2xx 时抛出 ApiException。
 */
suspend fun UrlFetchTask(reqUrl: String): String {
    val builder = Request.Builder()
    builder.url(reqUrl)
    builder.method("GET", null as RequestBody?)
    val request = builder.build()
    val response = HttpConfig.httpClient.newCall(request).execute()
    // use closes the response even when ApiException is thrown, and a missing body reads as an
    // empty string.
    response.use { resp ->
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) throw ApiException(resp.code, body)
        return body
    }
}
