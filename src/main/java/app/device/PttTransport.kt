package app.device

/** Gives PttManager the DeviceClient its floor requests and voice frames go through. */
class PttTransport(@JvmField val client: DeviceClient)
