package com.neusoft.nmaf.im.beans;

/**
 * 发出的消息内容：消息id、文字、附带的文件
 */
public class BaseMessageBean {

    private final String id;
    private final String msg;
    private final BaseFileBean file;

    public BaseMessageBean(String id, String msg, BaseFileBean file) {
        this.id = id;
        this.msg = msg;
        this.file = file;
    }

    public BaseMessageBean(String msg) {
        this(null, msg, null);
    }

    String getId() {
        return id;
    }

    String getMsg() {
        return msg;
    }

    BaseFileBean getFile() {
        return file;
    }
}
