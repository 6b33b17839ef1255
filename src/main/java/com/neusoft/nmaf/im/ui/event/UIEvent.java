/*
 * Carries one UI event: its type plus a map of named values, which the typed getters convert when
 * they are read.
 */
package com.neusoft.nmaf.im.ui.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 界面事件：种类加上按名字存放的数据
 */
public class UIEvent {

    private UIEventType type;

    private final Map<String, Object> datas = new HashMap<String, Object>();

    public UIEvent() {
    }

    public UIEvent(UIEventType type) {
        this.type = type;
    }

    public UIEventType getType() {
        return type;
    }

    public void setType(UIEventType type) {
        this.type = type;
    }

    /**
     * A repeated key replaces the earlier value. The map is a plain HashMap without
     * synchronization.
     */
    public void putData(String key, Object value) {
        datas.put(key, value);
    }

    public Object getData(String key) {
        return datas.get(key);
    }

    public String getString(String key) {
        Object value = datas.get(key);
        return value == null ? null : value.toString();
    }

    /** 没有该数据时返回0 */
    public int getInt(String key) {
        Object value = datas.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A value that is not a Number is parsed from its text, so "12" gives 12, while "abc" or
        // "1.5" throws NumberFormatException. A Double 1.9 goes through the branch above and
        // becomes 1.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    /** 没有该数据时返回false */
    public boolean getBoolean(String key) {
        Object value = datas.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A value that is not a Boolean is true only if its text is "true" in any case, so "TRUE"
        // gives true while "yes" or 1 gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
