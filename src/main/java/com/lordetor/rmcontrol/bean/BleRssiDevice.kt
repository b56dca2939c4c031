package com.lordetor.rmcontrol.bean

import cn.com.heaton.blelibrary.ble.model.BleDevice
import cn.com.heaton.blelibrary.ble.model.ScanRecord

/**
 * A scanned remote: the library's device plus what BleUtil keeps about it. The (address, name)
 * constructor is the one the BLE library uses to create devices of this type.
 */
class BleRssiDevice(address: String, name: String?) : BleDevice(address, name) {
    var rssi = 0
    var rssiUpdateTime = 0L
    var scanRecord: ScanRecord? = null
    var deviceAlias: String? = null
    var isSelect = false
    var isSend = true
    var isActiveDisconnected = false
}
