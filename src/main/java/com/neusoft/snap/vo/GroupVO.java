package com.neusoft.snap.vo;

/**
 * A group profile as group/home returns it in result. Reflection fills it, so the field names are
 * the JSON keys. GroupVOToList reads and writes the text items (name, description, publicity,
 * ownerName, announcement) through String accessors declared on this class.
 */
public class GroupVO {
    private String groupId;
    private String name;
    private String description;
    private String publicity;
    private String owner;
    private String ownerName;
    private String announcement;
    private boolean memberState;
    private String groupSmallLogo;
    private String groupLargeLogo;

    public String getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPublicity() {
        return publicity;
    }

    public void setPublicity(String publicity) {
        this.publicity = publicity;
    }

    public String getOwner() {
        return owner;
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

    public boolean getMemberState() {
        return memberState;
    }

    public String getGroupSmallLogo() {
        return groupSmallLogo;
    }

    public String getGroupLargeLogo() {
        return groupLargeLogo;
    }
}
