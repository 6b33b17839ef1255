/*
 * A single SQLite helper per process, built on the application context, holding the server URL,
 * unique id and message tables that onCreate creates. Reads go through queryLast, which fills a
 * caller's table object from the row with the largest _ID, or through a MAX query, and insert
 * writes the new row id back into the table object. The data methods are synchronized, so the
 * worker thread and other callers use the helper one call at a time.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 推送 SDK 的数据库：服务器地址、设备号、收到的消息
 */
public class CloudPushDatabaseManager extends SQLiteOpenHelper {

    private static final String DB_NAME = "saca_cloudpush.db";
    private static final int DB_VERSION = 1;

    private static CloudPushDatabaseManager instance;

    private CloudPushDatabaseManager(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    public static synchronized CloudPushDatabaseManager getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the singleton from holding on to the activity or
            // service that first asked for it.
            instance = new CloudPushDatabaseManager(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(new ServerUrlTable().toCreateSql());
        db.execSQL(new UniqueIdTable().toCreateSql());
        db.execSQL(new MessageTable().toCreateSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 保存的推送服务器地址，没有时为 null */
    public synchronized String getServerUrl() {
        ServerUrlTable table = new ServerUrlTable();
        return queryLast(table) ? table.getUrl() : null;
    }

    /** 保存的设备号，没有时为 null */
    public synchronized String getUniqueId() {
        UniqueIdTable table = new UniqueIdTable();
        return queryLast(table) ? table.getUdid() : null;
    }

    /** 收到的最大消息序列号，没有时为 0 */
    public synchronized long getLastMsgId() {
        Cursor cur = getReadableDatabase().rawQuery(
                "SELECT MAX(" + MessageTable.MSG_ID + ") FROM " + new MessageTable().getTableName(), null);
        try {
            // MAX always yields one row, NULL for an empty table, which getLong reads as 0.
            return cur.moveToFirst() ? cur.getLong(0) : 0;
        } finally {
            cur.close();
        }
    }

    /** 删除该表 _ID 为 id 的行，id 不大于 0 时删除全表 */
    public synchronized void delete(CloudPushBaseTable table, int id) {
        if (id > 0) {
            getWritableDatabase().delete(table.getTableName(), "_ID = ?", new String[]{String.valueOf(id)});
        } else {
            getWritableDatabase().delete(table.getTableName(), null, null);
        }
    }

    /** 插入一行，新行的 _ID 写回 table */
    public synchronized long insert(CloudPushBaseTable table) {
        ContentValues cv = table.getValues();
        if (table.id <= 0) {
            // Without _ID in the values, SQLite assigns the next key; insert returns -1 on
            // failure, and that value also lands in table.id.
            cv.remove("_ID");
        }
        table.id = getWritableDatabase().insert(table.getTableName(), null, cv);
        return table.id;
    }

    private boolean queryLast(CloudPushBaseTable table) {
        Cursor cur = getReadableDatabase().query(table.getTableName(), null, null, null, null, null,
                "_ID DESC", "1");
        try {
            if (cur.moveToFirst()) {
                table.setValues(cur);
                return true;
            }
            return false;
        } finally {
            cur.close();
        }
    }
}
