/*
 * Holds one colleague's profile, contact details and relation as Strings, with plain accessors and
 * no logic.
 */
package com.neusoft.snap.vo;

/**
 * A colleague in a follower/following list, filled by PersonalFansResponse.
 */
public class PersonalFansVO {
    private String avatarUrl;
    private String dept;
    private String email;
    /**
     * mobilephone and email are stored without validation; an empty or null value is kept as it
     * is.
     */
    private String mobilephone;
    private String pos;
    /**
     * relation is kept as raw text and is never checked here.
     */
    private String relation;
    private String userId;
    private String userName;
    /**
     * amount and gender have setters but no getters, so their stored values cannot be read back
     * through this class.
     */
    private String amount;
    private String gender;

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilephone() {
        return mobilephone;
    }

    public void setMobilephone(String mobilephone) {
        this.mobilephone = mobilephone;
    }

    public String getPos() {
        return pos;
    }

    public void setPos(String pos) {
        this.pos = pos;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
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

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
