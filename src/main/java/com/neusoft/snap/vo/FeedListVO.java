/*
 * Holds one feed entry as flat strings with no parsing or checks, so every count, flag, size and
 * coordinate reaches the screens as the text it was given. Getters exist only for some fields; the
 * rest have setters alone. Because the class is Serializable, every field is written when the
 * Bundle is serialized, whether or not it has a getter, and all of the fields are Strings, so the
 * whole object can be serialized.
 */
package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * One feed of a feed list, filled by FeedListReponse and by ReleaseTrendsAxtivity after
 * publishing. Serializable: it travels in a Bundle under "feedListVO".
 */
public class FeedListVO implements Serializable {
    /**
     * Fixed at 1, so Java serialization accepts older and newer forms of this class: a removed
     * field is dropped and an added one stays null when read.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The feed id is an opaque string, compared and passed on as given.
     */
    private String feedId;
    private String attachment;
    private String bestAnswer;
    private String commendType;
    /**
     * Comment and support amounts are strings; a screen that adds to one must parse it, and
     * Integer.parseInt throws NumberFormatException on a null or non-numeric value.
     */
    private String commentAmount;
    private String content;
    private String createTime;
    /**
     * Favorite and support flags are strings too, so a check must compare text, not a boolean.
     */
    private String favoriteFlag;
    private String feedType;
    /**
     * Image width and height are strings with setters only, as are the image id and URL.
     */
    private String imageHeight;
    private String imageId;
    private String imageUrl;
    private String imageWidth;
    /**
     * Latitude and longitude arrive as text; of the position fields, only the description has a
     * getter.
     */
    private String latitude;
    private String longitude;
    private String mthumbnailHeight;
    private String mthumbnailUrl;
    private String mthumbnailWidth;
    private String positionDes;
    private String resourceId;
    private String resourceType;
    private String scopeId;
    private String scopeName;
    private String scopeType;
    private String supportAmount;
    private String supportFlag;
    private String userAvatarUrl;
    private String userId;
    private String userName;

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    /**
     * The attachment is an opaque string, passed on unchanged.
     */
    public String getAttachment() {
        return attachment;
    }

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    /**
     * Best answer and commend type have setters only.
     */
    public void setBestAnswer(String bestAnswer) {
        this.bestAnswer = bestAnswer;
    }

    public void setCommendType(String commendType) {
        this.commendType = commendType;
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

    /**
     * createTime is a string, so the caller must parse it before formatting.
     */
    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFavoriteFlag() {
        return favoriteFlag;
    }

    public void setFavoriteFlag(String favoriteFlag) {
        this.favoriteFlag = favoriteFlag;
    }

    public void setFeedType(String feedType) {
        this.feedType = feedType;
    }

    public void setImageHeight(String imageHeight) {
        this.imageHeight = imageHeight;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageWidth(String imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setMthumbnailHeight(String mthumbnailHeight) {
        this.mthumbnailHeight = mthumbnailHeight;
    }

    /**
     * Of the mthumbnail fields, only the URL has a getter.
     */
    public String getMthumbnailUrl() {
        return mthumbnailUrl;
    }

    public void setMthumbnailUrl(String mthumbnailUrl) {
        this.mthumbnailUrl = mthumbnailUrl;
    }

    public void setMthumbnailWidth(String mthumbnailWidth) {
        this.mthumbnailWidth = mthumbnailWidth;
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

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    public void setScopeId(String scopeId) {
        this.scopeId = scopeId;
    }

    /**
     * Scope name has a getter, while scope id and scope type do not.
     */
    public String getScopeName() {
        return scopeName;
    }

    public void setScopeName(String scopeName) {
        this.scopeName = scopeName;
    }

    public void setScopeType(String scopeType) {
        this.scopeType = scopeType;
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

    /**
     * userId, userName and userAvatarUrl describe the feed's user as given, each with a getter and
     * a setter.
     */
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
}
