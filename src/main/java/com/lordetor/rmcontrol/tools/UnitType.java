/*
 * Chooses which of the two heights the desk display shows, metric or inch.
 */
package com.lordetor.rmcontrol.tools;

/**
 * 升降桌高度显示单位
 */
public enum UnitType {
    MM, INCH
}
