package app.videocall

/** Kinds of WebRTC signal carried between the peers. */
enum class SignalType { OFFER, ANSWER, ICE }
