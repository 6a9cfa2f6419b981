package app.ptt

/** PTT input paths a phone model supports. */
enum class ProfileFeature { ZELLO, MEDIA_SESSION, HID, BLE_GATT }
