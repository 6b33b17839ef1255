package com.neusoft.snap.vo;

/**
 * The reply of the IM server's groupmsg/obtain, read by gson: data.status 0 means the group's
 * messages are notified.
 */
public class GroupNotifyVO {

    public String code;
    public String msg;
    public Data data;

    public static class Data {
        public int status;
    }
}
