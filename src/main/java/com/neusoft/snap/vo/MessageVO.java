/*
 * Represents one chat message for storage and display, built from a received message bean. The
 * bean constructor sets defaults for a new message: unread, send success, record state 0, a ttl of
 * 20000 ms, end date 0 and live state 0. It also stores the whole bean as JSON in body. The static
 * factories stamp a type onto the bean before building the message, so the caller's bean is
 * changed.
 */
package com.neusoft.snap.vo;

import com.google.gson.Gson;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.utils.MessageUtil;

public class MessageVO {
    /**
     * The bean constructor does not set oid, so it stays 0 until setOid is called.
     */
    private long oid;
    private String mid;
    private String bothId;
    private int readState; // 0:unread 1:read
    private int sendState; // 1:send success 0：send fail
    private int recordState;
    private long date;   // 发送时间
    private String body;
    private byte[] data;
    private long ttl;    // use to show message before send ,always add 20s
    private long endDate;
    private String mediaType;
    /**
     * 聊天阅后即焚状态，0：未阅读，1：点击，2：阅读，3：阅读完成
     */
    private int liveState;
    /**
     * 聊天消息种类
     */
    private String msgType;

    public MessageVO() {
    }

    public MessageVO(ReceivedMessageBodyBean bean) {
        mid = bean.getId();
        bothId = MessageUtil.constructBothId(bean.getRecipient(), bean.getSender());
        readState = 0;
        sendState = 1;
        recordState = 0;
        date = bean.getTime();
        Gson gson = new Gson();
        // The bean is serialised after any type was set on it, so body holds the same type as
        // msgType.
        String str = gson.toJson(bean);
        body = str;
        data = constructData(bean);
        ttl = 20000L;
        endDate = 0L;
        mediaType = bean.getMessage().getFmfb().getFrom();
        liveState = 0;
        msgType = bean.getType();
    }

    public static MessageVO createUserSendMsg(ReceivedMessageBodyBean bean) {
        return createSendMessage(bean, "user");
    }

    public static MessageVO createSendMessage(ReceivedMessageBodyBean bean, String msgType) {
        // This overwrites the type on the caller's bean. Both the JSON body and msgType of the
        // result carry msgType, and createUserSendMsg passes "user".
        bean.setType(msgType);
        MessageVO msg = new MessageVO(bean);
        return msg;
    }

    private byte[] constructData(ReceivedMessageBodyBean bean) {
        return null;
    }

    public long getOid() {
        return oid;
    }

    public void setOid(long oid) {
        this.oid = oid;
    }

    public String getMid() {
        return mid;
    }

    public void setMid(String mid) {
        this.mid = mid;
    }

    public String getBothId() {
        return bothId;
    }

    public void setBothId(String bothId) {
        this.bothId = bothId;
    }

    public int getReadState() {
        return readState;
    }

    public void setReadState(int readState) {
        this.readState = readState;
    }

    public int getSendState() {
        return sendState;
    }

    public void setSendState(int sendState) {
        this.sendState = sendState;
    }

    public int getRecordState() {
        return recordState;
    }

    public void setRecordState(int recordState) {
        this.recordState = recordState;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public int getLiveState() {
        return liveState;
    }

    public void setLiveState(int liveState) {
        this.liveState = liveState;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    @Override
    public String toString() {
        // Only oid, read state, date, ttl and end date are printed. mid, body and the other fields
        // are left out.
        String result = "oid:" + oid + ",readState:" + readState + ",date:" + date + ",ttl:" + ttl + ",endDate:" + endDate;
        return result;
    }
}
