/*
 * Holds a device's identity, token and firmware, plus changeable online status, channel,
 * coordinates and last-seen time.
 */
package net.fenvebex.app.model

data class Device(
    val id: String,
    val name: String,
    val model: String,
    val token: String,
    val firmware: String = "android-1.0.0",
    var online: Boolean = false,
    var channel: String? = null,
    var lat: Double? = null,
    var lng: Double? = null,
    var lastSeen: String? = null
)
