package app.service

/** A PTT key going down or up, from any Bluetooth PTT source (BLE button, media keys, third-party broadcasts). */
enum class BtPttKey { PTT_DOWN, PTT_UP }
