/*
 * Base for the push SDK's table rows: subclasses supply the name, create statement and column
 * mapping.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 推送 SDK 数据库中的一张表及其一行，主键列为 _ID
 */
public abstract class CloudPushBaseTable {

    /**
     * A value of zero or less means the row is not yet stored, so insert lets SQLite pick _ID.
     */
    protected long id;

    /** 建表语句的开头，含主键列，其后接各列与 ");" */
    protected String createTableHeader(boolean autoIncrement) {
        return "CREATE TABLE " + getTableName() + " (_ID INTEGER PRIMARY KEY"
                + (autoIncrement ? " AUTOINCREMENT" : "") + ", ";
    }

    public abstract String getTableName();

    public abstract String toCreateSql();

    public abstract ContentValues getValues();

    public abstract void setValues(Cursor cur);
}
