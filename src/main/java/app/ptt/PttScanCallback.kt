package app.ptt

import android.bluetooth.le.ScanCallback

/** The BLE scan BluetoothPttManager.stopScan stops (this version starts none). */
class PttScanCallback : ScanCallback()
