package com.neusoft.nmaf.im.beans.db;

import com.neusoft.nmaf.db.annotation.Column;
import com.neusoft.nmaf.db.annotation.Table;

/**
 * A chat message kept on the device; its file, if any, is a FileInfoEntity with the same message id.
 */
@Table(name = "message_info")
public class MessageInfoEntity {

    @Column(name = "message_id")
    private String messageId;

    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "sender_name")
    private String senderName;

    @Column(name = "received_id")
    private String receivedId;

    @Column(name = "received_name")
    private String receivedName;

    @Column(name = "time")
    private Long time;

    @Column(name = "content")
    private String content;

    @Column(name = "content_type")
    private int contentType;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public void setReceivedId(String receivedId) {
        this.receivedId = receivedId;
    }

    public void setReceivedName(String receivedName) {
        this.receivedName = receivedName;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }
}
