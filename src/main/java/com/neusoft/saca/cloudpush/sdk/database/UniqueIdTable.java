/*
 * Maps the registration device id to and from a row of unique_id: getValues writes the inherited
 * id as "_ID" plus udid, and setValues reads those same two columns back from the cursor's current
 * row.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 注册用的设备号（一行）
 */
public class UniqueIdTable extends CloudPushBaseTable {

    public static final String UDID = "udid";

    private String udid;

    @Override
    public String getTableName() {
        return "unique_id";
    }

    @Override
    public String toCreateSql() {
        // The inherited header opens the statement; only the udid column and the closing
        // parenthesis are appended here.
        return createTableHeader(true) + UDID + " TEXT);";
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put("_ID", id);
        cv.put(UDID, udid);
        return cv;
    }

    @Override
    public void setValues(Cursor cur) {
        id = cur.getLong(cur.getColumnIndex("_ID"));
        udid = cur.getString(cur.getColumnIndex(UDID));
    }

    public String getUdid() {
        return udid;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }
}
