package com.lordetor.rmcontrol.bean;

// One row of the language list: display name, language code and whether it is ticked.
public class LangBean {
    public String key;
    public String value;
    public boolean isChecked;

    public LangBean(String key, String value, boolean isChecked) {
        this.key = key;
        this.value = value;
        this.isChecked = isChecked;
    }
}
