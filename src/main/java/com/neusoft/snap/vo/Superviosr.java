package com.neusoft.snap.vo;

/**
 * A supervisor of a department profile (superviosrList of dept/home, filled by Reflection, so
 * the field names are the JSON keys).
 */
public class Superviosr {
    private String avatarUrl;
    private String pos;
    private String userId;
    private String userName;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPos() {
        return pos;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
