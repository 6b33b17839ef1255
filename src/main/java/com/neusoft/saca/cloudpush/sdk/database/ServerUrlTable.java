/*
 * Maps a stored push-server address to and from a database row of server_url: getValues writes the
 * inherited id as "_ID" plus url, and setValues reads those same two columns back from the
 * cursor's current row.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 推送服务器地址（一行）
 */
public class ServerUrlTable extends CloudPushBaseTable {

    public static final String URL = "url";

    private String url;

    @Override
    public String getTableName() {
        return "server_url";
    }

    @Override
    public String toCreateSql() {
        // The inherited header, built with true, opens the statement; only the url column and the
        // closing parenthesis are appended here.
        return createTableHeader(true) + URL + " TEXT);";
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        cv.put("_ID", id);
        cv.put(URL, url);
        return cv;
    }

    @Override
    public void setValues(Cursor cur) {
        id = cur.getLong(cur.getColumnIndex("_ID"));
        url = cur.getString(cur.getColumnIndex(URL));
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
