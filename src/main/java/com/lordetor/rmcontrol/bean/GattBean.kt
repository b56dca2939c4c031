package com.lordetor.rmcontrol.bean

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService

/**
 * The service and characteristics found on a connected device (UuidUtil.curUuidMap).
 */
class GattBean {
    var manufacturer: String? = null
    var service: BluetoothGattService? = null
    var characteristicWrite: BluetoothGattCharacteristic? = null
    var characteristicNotify: BluetoothGattCharacteristic? = null
}
