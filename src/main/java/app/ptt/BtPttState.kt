package app.ptt

/** Bluetooth PTT link state (BluetoothPttManager.setLinkState). */
enum class BtPttState { DISABLED, READY, SCANNING, CONNECTING, CONNECTED }
