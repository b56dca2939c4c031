package com.lordetor.rmcontrol.enums

/**
 * The kind of reply a group connect waits for (LastConnect.eRxType).
 */
enum class ERxType {
    NONE
}
