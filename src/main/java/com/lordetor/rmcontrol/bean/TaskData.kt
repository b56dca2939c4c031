package com.lordetor.rmcontrol.bean

/**
 * A timed task: its operations run in order (BleUtil.taskRun).
 */
class TaskData(var isFinished: Boolean = false, val taskOperList: ArrayList<TaskOper> = arrayListOf())

/**
 * One operation: wait interval seconds, then write operData to the device of each group number.
 */
class TaskOper(
    var interval: Int = 0,
    var operData: ByteArray = ByteArray(0),
    val operDeviceMap: MutableMap<Int, BleRssiDevice?> = linkedMapOf()
)
