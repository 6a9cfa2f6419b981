package app.device

/** An ICE server entry of the platform's `iceServers` list. */
data class IceServer(val urls: String, val username: String?, val credential: String?)
