/*
 * Holds the fields of the server's reply to registration; it has no setters, so its values come
 * from JSON parsing, as by JsonUtil.fromJson.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 推送服务器对注册的应答：{"code":0, "deviceToken":"…", "accessNodeURL":"…"}
 */
public class AckMessage {

    private int code;
    private String deviceToken;
    private String accessNodeURL;

    public int getCode() {
        return code;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getAccessNodeURL() {
        return accessNodeURL;
    }
}
