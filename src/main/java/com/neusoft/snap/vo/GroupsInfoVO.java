/*
 * Carries one group's id, logo, name, text and four per-user state flags, each as a String with a
 * getter and setter and no logic.
 */
package com.neusoft.snap.vo;

/**
 * A group in the group lists, filled by GroupsResponse. States are "true"/"false" strings.
 */
public class GroupsInfoVO {
    /**
     * Compare the four state fields as text, e.g. "true".equals(getApplyState());
     * Boolean.parseBoolean would also turn a null or unexpected value into false.
     */
    private String applyState;
    private String groupId;
    private String groupSmallLogo;
    private String name;
    private String publicity;
    private String adminState;
    private String description;
    private String followState;
    /**
     * memberState is a String here, while PersonalGroupVO keeps its memberState as a boolean, so a
     * value cannot be copied from one to the other without converting it.
     */
    private String memberState;
    private String owner;

    public String getApplyState() {
        return applyState;
    }

    public void setApplyState(String applyState) {
        this.applyState = applyState;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupSmallLogo() {
        return groupSmallLogo;
    }

    public void setGroupSmallLogo(String groupSmallLogo) {
        this.groupSmallLogo = groupSmallLogo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublicity() {
        return publicity;
    }

    public void setPublicity(String publicity) {
        this.publicity = publicity;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFollowState() {
        return followState;
    }

    public void setFollowState(String followState) {
        this.followState = followState;
    }

    public String getMemberState() {
        return memberState;
    }

    public void setMemberState(String memberState) {
        this.memberState = memberState;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Setters store whatever they are given, including null; nothing here checks groupId or the
     * state text.
     */
    public void setOwner(String owner) {
        this.owner = owner;
    }
}
