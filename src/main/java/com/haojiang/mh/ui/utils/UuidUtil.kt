package com.haojiang.mh.ui.utils

import com.lordetor.rmcontrol.bean.BleRssiDevice
import com.lordetor.rmcontrol.bean.GattBean
import com.lordetor.rmcontrol.tools.Constant
import java.util.UUID

object UuidUtil {
    /** The write and read (notify) characteristics of a known service, and whose service it is. */
    class UuidValue(val manufacturer: String, val characteristicWrite: UUID, val characteristicRead: UUID)

    private fun entry(service: String, write: String, read: String, manufacturer: String) =
        UUID.fromString(service) to UuidValue(manufacturer, UUID.fromString(write), UUID.fromString(read))

    /** Known services in the order discovery tries them. */
    val uuidMap: Map<UUID, UuidValue> = linkedMapOf(
        entry(Constant.UUID_SERVICE_W1, Constant.UUID_CHARACTERISTIC_WRITE_W1, Constant.UUID_CHARACTERISTIC_READ_W1, "wtd"),
        entry(Constant.UUID_SERVICE_W2, Constant.UUID_CHARACTERISTIC_WRITE_W2, Constant.UUID_CHARACTERISTIC_READ_W2, "wtd"),
        entry(Constant.UUID_SERVICE_W3, Constant.UUID_CHARACTERISTIC_WRITE_W3, Constant.UUID_CHARACTERISTIC_READ_W3, "wtd"),
        entry(Constant.UUID_SERVICE_W4, Constant.UUID_CHARACTERISTIC_WRITE_W4, Constant.UUID_CHARACTERISTIC_READ_W4, "wtd"),
        entry(Constant.UUID_SERVICE_N1, Constant.UUID_CHARACTERISTIC_WRITE_N1, Constant.UUID_CHARACTERISTIC_READ_N1, "ntd"),
    )

    /** Each discovered device with the service and characteristics found on it. */
    val curUuidMap: MutableMap<BleRssiDevice, GattBean> = linkedMapOf()
}
