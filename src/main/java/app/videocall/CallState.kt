package app.videocall

/** States of the video call flow ([VideoCallManager.state]). */
enum class CallState { IDLE, REQUESTING, CONNECTED, ENDED, FAILED }
