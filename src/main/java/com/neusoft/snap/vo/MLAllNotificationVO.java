/*
 * Holds one notification as a flat set of fields with plain accessors and no logic. Every field is
 * a String except notifyTime, and none has a default, so any field the filler does not set stays
 * null. Callers should read only the fields that suit the notification's type and check the rest
 * for null.
 */
package com.neusoft.snap.vo;

/**
 * A system notification, filled by NotificationResponse from result.list and its
 * parameters; which fields are set depends on the notification type.
 */
public class MLAllNotificationVO {
    private String commentedObjectId;
    private String commentedObjectName;
    private String createrAvatarUrl;
    private String deptId;
    private String deptName;
    private String followerName;
    /**
     * groupId and groupName are stored independently; setting one does not update the other, and
     * nothing checks that they match.
     */
    private String groupId;
    private String groupName;
    /**
     * notificationType is kept as raw text and is never checked here, so a caller that branches on
     * it must handle unknown values itself.
     */
    private String notificationType;
    /**
     * notifyTime is a boxed Long, so it can be null. Unboxing a null value, e.g. comparing it with
     * a long, throws NullPointerException.
     */
    private Long notifyTime;
    private String originId;
    private String originName;
    private String resourceType;
    private String sender;
    private String senderName;
    private String sourceContent;
    private String sourceId;
    private String title;
    /**
     * The seven fields from announcementId to resourceId have setters but no getters, so what is
     * stored in them cannot be read back through this class.
     */
    private String announcementId;
    private String commentedObjectType;
    private String notificationId;
    /**
     * readTime is text while notifyTime is a Long, so the two cannot be compared without parsing
     * first.
     */
    private String readTime;
    /**
     * readedFlag is text rather than a boolean, and its value is not checked here.
     */
    private String readedFlag;
    private String receiver;
    private String resourceId;

    public String getCommentedObjectId() {
        return commentedObjectId;
    }

    public void setCommentedObjectId(String commentedObjectId) {
        this.commentedObjectId = commentedObjectId;
    }

    public String getCommentedObjectName() {
        return commentedObjectName;
    }

    public void setCommentedObjectName(String commentedObjectName) {
        this.commentedObjectName = commentedObjectName;
    }

    public String getCreaterAvatarUrl() {
        return createrAvatarUrl;
    }

    public void setCreaterAvatarUrl(String createrAvatarUrl) {
        this.createrAvatarUrl = createrAvatarUrl;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getFollowerName() {
        return followerName;
    }

    public void setFollowerName(String followerName) {
        this.followerName = followerName;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public void setNotificationType(String notificationType) {
        this.notificationType = notificationType;
    }

    /**
     * Returns the boxed value exactly as stored, null included; check it before unboxing.
     */
    public Long getNotifyTime() {
        return notifyTime;
    }

    /**
     * Accepts null, which leaves the time unknown rather than zero.
     */
    public void setNotifyTime(Long notifyTime) {
        this.notifyTime = notifyTime;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getResourceType() {
        return resourceType;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSourceContent() {
        return sourceContent;
    }

    public void setSourceContent(String sourceContent) {
        this.sourceContent = sourceContent;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAnnouncementId(String announcementId) {
        this.announcementId = announcementId;
    }

    public void setCommentedObjectType(String commentedObjectType) {
        this.commentedObjectType = commentedObjectType;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setReadTime(String readTime) {
        this.readTime = readTime;
    }

    public void setReadedFlag(String readedFlag) {
        this.readedFlag = readedFlag;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }
}
