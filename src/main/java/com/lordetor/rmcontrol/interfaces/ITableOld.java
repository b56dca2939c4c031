/*
 * Single-method interface; true shows the controls, false hides them.
 */
package com.lordetor.rmcontrol.interfaces;

/**
 * 旧协议升降桌: 控制电机按钮与单位开关是否显示
 */
public interface ITableOld {
    void setBtnVisible(boolean isVisible);
}
