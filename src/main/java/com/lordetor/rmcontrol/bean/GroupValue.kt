/*
 * Mutable record for one named child of a group, holding its selection, whether to send, and the
 * result that comes back.
 */
package com.lordetor.rmcontrol.bean

import com.lordetor.rmcontrol.enums.EGroupResult

/**
 * A default-built entry has no device, imgRes -1, isSend true and result EGroupResult.NONE.key.
 */
data class GroupValue(
    var groupId:Long = 0L, var childName:String = "", var bleRssiDevice:BleRssiDevice? = null,
    var imgRes:Int = -1, var isSelect:Boolean = false, var isSend:Boolean = true,
    var result:Int = EGroupResult.NONE.key, var resultData:String? = null)
