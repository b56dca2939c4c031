package com.lordetor.rmcontrol.bean

/**
 * Base of the remote screens com.haojiang.mh.ui.surface.F<xxxx>, made by reflection (BleUtil.getSurface).
 */
open class BaseSurface
