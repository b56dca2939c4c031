package com.lordetor.rmcontrol.bean;

/**
 * One ticked alarm function, stored as JSON per device; tag is the CheckBox's hex command.
 */
public class AlarmFunBean {
    private String tag;

    public AlarmFunBean(String tag) {
        this.tag = tag;
    }
}
