/*
 * Holds one recent-chat row as plain mutable state: twelve private fields, each with a getter and
 * a setter. There is a no-argument constructor and a ten-argument one that fills every field
 * except avatarUploadTime and recentAtMeInfos. The only derived value is isShowAtMe, which reads
 * recentAtMeInfos and nothing else.
 */
package com.neusoft.snap.vo;

import android.text.TextUtils;

/**
 * A row of the recent chats: the other side (user or group), the last message, its time and the
 * count of unread messages, kept in the recent table. recentAtMeInfos holds who mentioned the
 * user in a group; the row shows the mention while it is not empty.
 */
public class RecentChatVO {
    private String avatarUploadTime;
    private String creatorId;
    private String dept;
    private String discussionGroupId;
    /**
     * An int state with no checks here; any value passed to the setter or the constructor is kept
     * as is.
     */
    private int localSendState;
    private String message;
    private String msgType;
    /**
     * Stored as given; nothing here clamps it, so a negative count passes through unchanged.
     */
    private int newMsgCount;
    private String recentAtMeInfos;
    private String targetId;
    private String targetName;
    /**
     * A primitive long, so a row that was never given a time holds 0 rather than null.
     */
    private long time;

    public String getAvatarUploadTime() {
        return avatarUploadTime;
    }

    public void setAvatarUploadTime(String avatarUploadTime) {
        this.avatarUploadTime = avatarUploadTime;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getDiscussionGroupId() {
        return discussionGroupId;
    }

    public void setDiscussionGroupId(String discussionGroupId) {
        this.discussionGroupId = discussionGroupId;
    }

    public int getLocalSendState() {
        return localSendState;
    }

    public void setLocalSendState(int localSendState) {
        this.localSendState = localSendState;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public int getNewMsgCount() {
        return newMsgCount;
    }

    public void setNewMsgCount(int newMsgCount) {
        this.newMsgCount = newMsgCount;
    }

    public String getRecentAtMeInfos() {
        return recentAtMeInfos;
    }

    public void setRecentAtMeInfos(String recentAtMeInfos) {
        this.recentAtMeInfos = recentAtMeInfos;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public RecentChatVO() {
    }

    /**
     * Leaves avatarUploadTime and recentAtMeInfos null, so a row built this way answers false to
     * isShowAtMe until setRecentAtMeInfos is called with text.
     */
    public RecentChatVO(String targetId, String targetName, String message, long time, String msgType,
            int newMsgCount, String discussionGroupId, String dept, String creatorId, int localSendState) {
        this.targetId = targetId;
        this.targetName = targetName;
        this.message = message;
        this.time = time;
        this.msgType = msgType;
        this.newMsgCount = newMsgCount;
        this.discussionGroupId = discussionGroupId;
        this.dept = dept;
        this.creatorId = creatorId;
        this.localSendState = localSendState;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so the mention shows for any string of
     * length one or more, even a single space.
     */
    public boolean isShowAtMe() {
        return !TextUtils.isEmpty(recentAtMeInfos);
    }
}
