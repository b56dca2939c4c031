package com.lordetor.rmcontrol.bean

/**
 * A stored address with the interface number (surfaceNo) of its remote.
 */
class BleAddressBean(var bleAddress: String = "", var surfaceNo: String = "")
