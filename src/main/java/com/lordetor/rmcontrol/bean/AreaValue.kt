package com.lordetor.rmcontrol.bean

/**
 * An area of a view; only named as the element type of BleUtil.traverseView's list.
 */
class AreaValue
