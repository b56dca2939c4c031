/*
 * Holds one mutable record of connection state: group type, receiver type, device and group lists,
 * the last transmitted data, and the target device's name, address and status flags.
 */
package com.lordetor.rmcontrol.bean

import com.haojiang.mh.ui.enums.EGroupType
import com.lordetor.rmcontrol.enums.ERxType

/**
 * Every field has a default, so LastConnect() gives an empty record with deviceIndex -1 and
 * groupId 0; the lists are val, so callers change their contents in place rather than replacing
 * them.
 */
data class LastConnect(
    var groupType: EGroupType = EGroupType.SINGLE,
    var eRxType: ERxType = ERxType.NONE,
    val fragMainList: ArrayList<Int> = ArrayList(),   //单设备id,组id
    val singleDeviceList: ArrayList<BleRssiDevice> = ArrayList(),   //单设备信息
    val groupValueList: ArrayList<GroupValue> = ArrayList(),        //组设备信息
    var txData: String? = null,
    var deviceIndex: Int = -1,
    var connectBleName: String? = null,
    var bleAddress: String? = null,
    var surfaceNo: String? = null,
    var isConnectByRssi: Boolean = false,
    var isSuccessFilter: Boolean = false,
    var isOffline: Boolean = false,
    var groupId: Long = 0L
)
