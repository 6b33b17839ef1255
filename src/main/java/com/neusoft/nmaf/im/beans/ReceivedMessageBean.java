package com.neusoft.nmaf.im.beans;

import java.io.Serializable;

/**
 * 服务器推送的一个 STOMP MESSAGE 帧：头部各项与解析后的消息体
 */
public class ReceivedMessageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String command;
    private String contentLength;
    private String contentType;
    private String destination;
    private String messageId;
    private String subscription;
    private ReceivedMessageBodyBean data = new ReceivedMessageBodyBean();

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getContentLength() {
        return contentLength;
    }

    public void setContentLength(String contentLength) {
        this.contentLength = contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSubscription() {
        return subscription;
    }

    public void setSubscription(String subscription) {
        this.subscription = subscription;
    }

    public ReceivedMessageBodyBean getData() {
        return data;
    }

    public void setData(ReceivedMessageBodyBean data) {
        this.data = data;
    }
}
