package com.neusoft.nmaf.db.entity;

import java.util.HashMap;

/**
 * One result row: column name to value, with typed readers. A missing or non-numeric value reads
 * as 0.
 */
public class NMafHashMap<V> extends HashMap<String, V> {

    private static final long serialVersionUID = 1L;

    public String getString(String key) {
        V v = get(key);
        return v == null ? null : v.toString();
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        String s = getString(key);
        if (s == null) {
            return 0;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
