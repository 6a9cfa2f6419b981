/*
 * One SOS alert: its sender, optional location, battery and message, its time, and whether this
 * device sent it.
 */
package net.fenvebex.app.model

data class SosAlert(
    val senderId: String,
    val senderName: String,
    val lat: Double?,
    val lng: Double?,
    val battery: Int?,
    val message: String?,
    val timestamp: Long,
    val isMine: Boolean = false  // 是否是自己发送的SOS
)
