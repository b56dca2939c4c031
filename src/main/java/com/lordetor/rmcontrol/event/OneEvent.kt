package com.lordetor.rmcontrol.event

/**
 * EventBus 事件, code 18: 蓝牙已关闭
 */
class OneEvent(val code: Int)
