package com.haojiang.mh.ui.event

import com.lordetor.rmcontrol.bean.BleRssiDevice

/**
 * Posted on EventBus by BleUtil; data is a list index (String), a TaskData or the task list.
 */
class BleStatusEvent(val status: BleStatus, val device: BleRssiDevice? = null, val data: Any? = null)
