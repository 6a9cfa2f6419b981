/*
 * Holds a channel's name and description, plus a changeable member count and current speaker.
 */
package net.fenvebex.app.model

data class Channel(
    val name: String,
    val description: String = "",
    var memberCount: Int = 0,
    var activeSpeakerId: String? = null,
    var activeSpeakerName: String? = null
)
