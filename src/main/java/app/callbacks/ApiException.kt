package app.callbacks

/** An HTTP answer outside 2xx: its status code and body text (the platform's JSON, or its `msg`). */
class ApiException(val code: Int, val body: String) : Exception(body)
