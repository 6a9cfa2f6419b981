package app.service.handlers

/** One platform notice as the notice socket delivers it (SocketEventListener type 2). */
data class NoticeModel(
    val id: Int?,
    val title: String,
    val body: String,
    val type: String,
    val url: String?,
    val ts: Long,
)
