package app.device

/** A text message the platform delivered. */
data class TextMessage(
    val msgId: String,
    val fromId: String,
    val fromName: String,
    val toType: String,
    val toId: String,
    val body: String,
    val priority: Int,
    val ts: Long
)
