package app.ptt

/** Bluetooth PTT link state (BluetoothPttManager.setState2). */
enum class ConnectionState2 { DISABLED, READY, SCANNING, CONNECTING, CONNECTED }
