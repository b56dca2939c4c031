package com.haojiang.mh.bean

import com.lordetor.rmcontrol.bean.GroupValue
import com.teltevan.solar.bean.GroupKey

/**
 * One stored group: its key and its members; kept as JSON in groupMap (BleUtil).
 */
class GroupInfo(val groupKey: GroupKey, val groupValueList: ArrayList<GroupValue>)
