/*
 * Mutable group record keyed by groupId and EGroupType, with display fields and select and check
 * flags.
 */
package com.teltevan.solar.bean

import com.haojiang.mh.ui.enums.EGroupType

data class GroupKey(
    var groupId:Long, var groupType: EGroupType, var groupName:String = "",
    var surfaceNo:String = "", var imgRes:Int = -1, var isSelect:Boolean = false,
    var isCheck:Boolean = false,)
