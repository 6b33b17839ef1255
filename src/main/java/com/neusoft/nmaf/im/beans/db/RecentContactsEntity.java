package com.neusoft.nmaf.im.beans.db;

import com.neusoft.nmaf.db.annotation.Column;
import com.neusoft.nmaf.db.annotation.Table;

/**
 * One conversation of the recent-contacts list, keyed by userId.
 */
@Table(name = "recent_contacts_db")
public class RecentContactsEntity {

    @Column(name = "userId")
    private String userId;

    @Column(name = "name")
    private String name;

    @Column(name = "avatar")
    private String avatar;

    @Column(name = "avatarDiskPath")
    private String avatarDiskPath;

    @Column(name = "deptName")
    private String deptName;

    @Column(name = "position")
    private String position;

    @Column(name = "unreadCount")
    private int unreadCount;

    @Column(name = "lastMsg")
    private String lastMsg;

    @Column(name = "lastMsgTime")
    private long lastMsgTime;

    @Column(name = "msgType")
    private String msgType;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setAvatarDiskPath(String avatarDiskPath) {
        this.avatarDiskPath = avatarDiskPath;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public String getLastMsg() {
        return lastMsg;
    }

    public void setLastMsg(String lastMsg) {
        this.lastMsg = lastMsg;
    }

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }
}
