package app.videocall

/** A remote signal received before the transport exists: its type, SDP (offer/answer) or ICE JSON. */
data class PendingSignal(val type: SignalType, val sdp: String?, val iceJson: String?)
