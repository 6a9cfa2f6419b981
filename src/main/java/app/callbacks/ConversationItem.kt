package app.callbacks

/** One conversation of the message screen: "channel:<name>" or "device:<id>", its last message and unread count. */
data class ConversationItem(
    val id: String,
    val type: String,
    val name: String,
    val preview: String,
    val ts: Long,
    val unread: Int
)
