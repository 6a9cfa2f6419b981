package net.fenvebex.app.model

/** A full-duplex call: the platform's session id and the other device. */
data class FullDuplexSession(val sessionId: String, val peerId: String, val peerName: String)
