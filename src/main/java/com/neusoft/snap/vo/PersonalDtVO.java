/*
 * Holds one feed entry's content, author, counts, flags and place as Strings, with plain accessors
 * and no logic or validation.
 */
package com.neusoft.snap.vo;

/**
 * One feed of a person's activity list, filled by PersonalDtResponse.
 */
public class PersonalDtVO {
    private String attachment;
    /**
     * commentAmount and supportAmount are counts kept as text. Parse them before doing arithmetic,
     * because a null or non-numeric value makes Integer.parseInt throw NumberFormatException.
     */
    private String commentAmount;
    private String content;
    /**
     * createTime is stored as text exactly as given; nothing here parses it or orders feeds by it.
     */
    private String createTime;
    /**
     * favoriteFlag and supportFlag are text flags, not booleans, and their values are never
     * checked in this class.
     */
    private String favoriteFlag;
    private String feedId;
    private String positionDes;
    private String resourceId;
    private String scopeName;
    /**
     * supportAmount and supportFlag are set independently; changing one does not update the other.
     */
    private String supportAmount;
    private String supportFlag;
    private String userAvatarUrl;
    private String userId;
    private String userName;
    private String feedType;
    /**
     * latitude and longitude are also text. Double.parseDouble throws on a null or non-numeric
     * value, so check both before building a location from them.
     */
    private String latitude;
    private String longitude;
    private String resourceType;
    private String scopeId;
    private String scopeType;

    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public String getCommentAmount() {
        return commentAmount;
    }

    public void setCommentAmount(String commentAmount) {
        this.commentAmount = commentAmount;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavoriteFlag(String favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getPositionDes() {
        return positionDes;
    }

    public void setPositionDes(String positionDes) {
        this.positionDes = positionDes;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    public String getSupportAmount() {
        return supportAmount;
    }

    public void setSupportAmount(String supportAmount) {
        this.supportAmount = supportAmount;
    }

    public String getSupportFlag() {
        return supportFlag;
    }

    public void setSupportFlag(String supportFlag) {
        this.supportFlag = supportFlag;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The six fields from feedType to scopeType have setters only, so they are stored but nothing
     * in this class returns them.
     */
    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    /**
     * scopeId has no getter while scopeName has one, so only the scope's name can be read back.
     */
    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
    }
}
