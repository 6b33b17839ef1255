/*
 * Holds a group's home-page data: name, description, announcement, logo, owner id and owner name,
 * publicity, counts stored as strings, and the viewer's follow and member flags. It has only field
 * accessors. Unlike DepartmentVO, adminState is a String, so it reads null, not false, until it is
 * set.
 */
package com.neusoft.snap.vo;

public class GroupHomeVO {
    private String adminState;
    private String announcement;
    private String description;
    private String feedAmount;
    /**
     * The follow and member flags are primitives and default to false. Their getters differ in
     * prefix: isMemberState uses is, and getFollowState uses get.
     */
    private boolean followState;
    private boolean memberState;
    private String groupSmallLogo;
    /**
     * Member, question and feed counts are strings and read null when unset, so any arithmetic
     * needs parsing first.
     */
    private String memberAmount;
    private String name;
    /**
     * owner and ownerName are separate fields; setting one does not update the other.
     */
    private String owner;
    private String publicity;
    private String questionAmount;
    private String groupId;
    private String ownerName;

    public boolean isMemberState() {
        return memberState;
    }

    public void setMemberState(boolean memberState) {
        this.memberState = memberState;
    }

    public String getGroupSmallLogo() {
        return groupSmallLogo;
    }

    public void setGroupSmallLogo(String groupSmallLogo) {
        this.groupSmallLogo = groupSmallLogo;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public String getMemberAmount() {
        return memberAmount;
    }

    public void setMemberAmount(String memberAmount) {
        this.memberAmount = memberAmount;
    }

    public String getQuestionAmount() {
        return questionAmount;
    }

    public void setQuestionAmount(String questionAmount) {
        this.questionAmount = questionAmount;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getFeedAmount() {
        return feedAmount;
    }

    public void setFeedAmount(String feedAmount) {
        this.feedAmount = feedAmount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean getFollowState() {
        return followState;
    }

    public void setFollowState(boolean followState) {
        this.followState = followState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPublicity() {
        return publicity;
    }

    public void setPublicity(String publicity) {
        this.publicity = publicity;
    }
}
