package com.lordetor.rmcontrol.tools;

/**
 * 升降桌回复: 初始高度, 单位("00" cm, "01" inch), 范围, 当前高度
 */
public interface LiftingLisenter {
    void setInitHeight(float mmHeight, float inchHeight);

    void setUnit(String unit);

    void setRange(float minIncValue, float maxIncValue);

    void setHeight(float mmHeight, float inchHeight);
}
