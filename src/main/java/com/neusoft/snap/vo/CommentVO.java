/*
 * Carries one task comment from the parser to the comment list as five strings, each with a getter
 * and a setter.
 */
package com.neusoft.snap.vo;

/**
 * One comment on a task, filled by CommentResponse. The comment time is epoch milliseconds
 * as a string.
 */
public class CommentVO {
    private String commentId;
    /**
     * Kept as text, so a reader must parse it to a long before formatting it; null stays null.
     */
    private String commentTime;
    private String content;
    /**
     * The avatar string is stored as given, with no check or default, and is null when unset.
     */
    private String userAvatar;
    private String userName;

    public String getCommentId() {
        return commentId;
    }

    public void setCommentId(String commentId) {
        this.commentId = commentId;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public void setCommentTime(String commentTime) {
        this.commentTime = commentTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
