/*
 * Row model for the "messages" table, used through the CloudPushBaseTable contract. toCreateSql
 * builds the table on the base class header, getValues turns fields into ContentValues, and
 * setValues fills fields from a Cursor row. Boxed fields left null are omitted when writing, while
 * ack and the inherited id are always written.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 消息表
 */
public class MessageTable extends CloudPushBaseTable {
    public static final String MSG_ID = "msg_id";
    public static final String APP_KEY = "appkey";
    public static final String MSG_ACK = "ack";
    public static final String MSG_RECV_TIME = "receive_time";
    public static final String MSG_CONTENT = "content";
    public static final String MSG_ACK_TIME = "ack_time";

    /**
     * 消息序列号
     */
    private Long msgId;
    /**
     * 消息appkey
     */
    private String appKey;
    /**
     * A primitive defaulting to 0, so unlike the boxed fields it is always present in getValues.
     */
    private int ack = 0;
    /**
     * 消息接收时间
     */
    private Long receiveTime;
    /**
     * 消息获得到的ack时间
     */
    private Long ackTime;

    /**
     * 消息内容
     */
    private String content;

    @Override
    public String getTableName() {
        return "messages";
    }

    @Override
    public String toCreateSql() {
        // msg_id and receive_time are NOT NULL, and getValues omits null fields, so msgId and
        // receiveTime must be set before a row built from this object is inserted.
        String sql = createTableHeader(true);
        sql += MSG_ID + " Long NOT NULL, "
                + APP_KEY + " TEXT, "
                + MSG_RECV_TIME + " Long NOT NULL, "
                + MSG_CONTENT + " TEXT, "
                + MSG_ACK + " INTEGER, "
                + MSG_ACK_TIME + " Long "
                + ");";
        return sql;
    }

    @Override
    public ContentValues getValues() {
        ContentValues cv = new ContentValues();
        // The inherited id is written under "_ID" on every call, including before it has been
        // assigned.
        cv.put("_ID", id);
        if (msgId != null) {
            cv.put(MSG_ID, msgId);
        }
        if (appKey != null) {
            cv.put(APP_KEY, appKey);
        }
        if (receiveTime != null) {
            cv.put(MSG_RECV_TIME, receiveTime);
        }
        if (content != null) {
            cv.put(MSG_CONTENT, content);
        }
        if (ackTime != null) {
            cv.put(MSG_ACK_TIME, ackTime);
        }
        cv.put(MSG_ACK, ack);
        return cv;
    }

    @Override
    public void setValues(Cursor cur) {
        // The boxed fields are assigned from primitive getLong results, so after this call msgId,
        // receiveTime and ackTime are never null even when a stored column is empty.
        id = cur.getLong(cur.getColumnIndex("_ID"));
        msgId = cur.getLong(cur.getColumnIndex(MSG_ID));
        appKey = cur.getString(cur.getColumnIndex(APP_KEY));
        receiveTime = cur.getLong(cur.getColumnIndex(MSG_RECV_TIME));
        content = cur.getString(cur.getColumnIndex(MSG_CONTENT));
        ackTime = cur.getLong(cur.getColumnIndex(MSG_ACK_TIME));
        ack = cur.getInt(cur.getColumnIndex(MSG_ACK));
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getAck() {
        return ack;
    }

    public void setAck(int ack) {
        this.ack = ack;
    }

    public Long getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(Long receiveTime) {
        this.receiveTime = receiveTime;
    }

    public Long getAckTime() {
        return ackTime;
    }

    public void setAckTime(Long ackTime) {
        this.ackTime = ackTime;
    }

    public Long getMsgId() {
        return msgId;
    }

    public void setMsgId(Long msgId) {
        this.msgId = msgId;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

}
