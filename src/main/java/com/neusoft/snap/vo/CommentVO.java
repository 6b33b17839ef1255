package com.neusoft.snap.vo;

/**
 * One comment on a task, filled by CommentResponse. The comment time is epoch milliseconds
 * as a string.
 */
public class CommentVO {
    private String commentId;
    private String commentTime;
    private String content;
    private String userAvatar;
    private String userName;

    public String getCommentId() {
        return commentId;
    }

    public String getCommentTime() {
        return commentTime;
    }

    public String getContent() {
        return content;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public String getUserName() {
        return userName;
    }
}
