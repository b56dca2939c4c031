package com.lordetor.rmcontrol.enums

/**
 * The result of a group member's connect, stored in GroupValue.result as key.
 */
enum class EGroupResult(val key: Int) {
    NONE(0), SUCCESS(1)
}
