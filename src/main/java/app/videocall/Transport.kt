package app.videocall

/** A media transport of a call. */
interface Transport
