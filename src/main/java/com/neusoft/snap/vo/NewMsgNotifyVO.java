package com.neusoft.snap.vo;

/**
 * The reply of the IM server's usermsg/obtain, read by gson: each data field is "1" when on.
 */
public class NewMsgNotifyVO {

    public String code;
    public String msg;
    public Data data;

    public static class Data {
        public String notificationStatus;
        public String sound;
        public String vibration;
    }
}
