package com.haojiang.mh.ui.enums

/**
 * How devices are connected: one device, a group (one, several or split), or a test link.
 */
enum class EGroupType {
    SINGLE, GROUP_SINGLE, GROUP_MULTIPLE, GROUP_SPLIT, TEST
}
