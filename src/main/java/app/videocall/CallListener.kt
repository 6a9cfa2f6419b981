package app.videocall

/** Listener a transport is started with. */
interface CallListener
