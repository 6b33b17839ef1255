package com.neusoft.snap.vo;

/**
 * A group member relation (group id, user id, role) kept by GroupMembersDao.
 */
public class GroupAndContantVO {
    private String role;
    private String userId;
    private String groupId;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
