/*
 * Holds a department's profile as a plain bean: its text details, its logos, counts stored as
 * strings, the viewer's follow, member and admin flags, and links to its superior department, its
 * subordinate departments and a supervisor list. There is no logic. Each getter returns its field
 * and each setter overwrites it, so a list passed to a setter is stored by reference and is shared
 * with the caller.
 */
package com.neusoft.snap.vo;

import java.util.List;

public class DepartmentVO {
    private String announcement;
    private String announcementTitle;
    private String deptLargeLogo;
    private String deptSmallLogo;
    private String description;
    /**
     * The counts are strings, so any arithmetic needs parsing first, and an unset count reads as
     * null.
     */
    private String feedAmount;
    private String memberAmount;
    private String questionAmount;
    /**
     * The primitive flags default to false, so until a setter runs the viewer reads as not
     * following, not a member and not an admin.
     */
    private boolean followState;
    private boolean memberState;
    private String name;
    private String deptId;
    /**
     * Subordinate departments use the same SuperiorDeptVO type as superiorDept.
     */
    private List<SuperiorDeptVO> subordinateDepts;
    private SuperiorDeptVO superiorDept;
    private List<Superviosr> superviosrList;
    private boolean adminState;

    public String getAnnouncementTitle() {
        return announcementTitle;
    }

    public void setAnnouncementTitle(String announcementTitle) {
        this.announcementTitle = announcementTitle;
    }

    public List<Superviosr> getSuperviosrList() {
        return superviosrList;
    }

    public void setSuperviosrList(List<Superviosr> superviosrList) {
        this.superviosrList = superviosrList;
    }

    public SuperiorDeptVO getSuperiorDept() {
        return superiorDept;
    }

    public void setSuperiorDept(SuperiorDeptVO superiorDept) {
        this.superiorDept = superiorDept;
    }

    /**
     * These boolean getters use the get prefix, not is, so code that looks for isAdminState will
     * not find them.
     */
    public boolean getAdminState() {
        return adminState;
    }

    public void setAdminState(boolean adminState) {
        this.adminState = adminState;
    }

    public String getAnnouncement() {
        return announcement;
    }

    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    public String getDeptLargeLogo() {
        return deptLargeLogo;
    }

    public void setDeptLargeLogo(String deptLargeLogo) {
        this.deptLargeLogo = deptLargeLogo;
    }

    public String getDeptSmallLogo() {
        return deptSmallLogo;
    }

    public void setDeptSmallLogo(String deptSmallLogo) {
        this.deptSmallLogo = deptSmallLogo;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFeedAmount() {
        return feedAmount;
    }

    public void setFeedAmount(String feedAmount) {
        this.feedAmount = feedAmount;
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

    public boolean getFollowState() {
        return followState;
    }

    public void setFollowState(boolean followState) {
        this.followState = followState;
    }

    public boolean getMemberState() {
        return memberState;
    }

    public void setMemberState(boolean memberState) {
        this.memberState = memberState;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<SuperiorDeptVO> getSubordinateDepts() {
        return subordinateDepts;
    }

    public void setSubordinateDepts(List<SuperiorDeptVO> subordinateDepts) {
        this.subordinateDepts = subordinateDepts;
    }

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }
}
