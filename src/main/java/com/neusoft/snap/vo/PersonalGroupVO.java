/*
 * Holds one group from a person's list as fields with plain accessors and no logic.
 */
package com.neusoft.snap.vo;

/**
 * A group in a person's group list, filled by PersonalGroupResponse.
 */
public class PersonalGroupVO {
    private String description;
    private String groupId;
    private String groupSmallLogo;
    private String name;
    private String adminState;
    private String amount;
    private String followState;
    /**
     * memberState is a primitive boolean, unlike the String version in GroupsInfoVO, so it
     * defaults to false and can never be null.
     */
    private boolean memberState;
    private String owner;
    private String publicity;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    /**
     * The six fields from adminState to publicity have setters only; they are stored, but nothing
     * in this class returns them.
     */
    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFollowState(String followState) {
        this.followState = followState;
    }

    public void setMemberState(boolean memberState) {
        this.memberState = memberState;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setPublicity(String publicity) {
        this.publicity = publicity;
    }
}
