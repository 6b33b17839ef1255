package com.neusoft.snap.vo;

/**
 * A department in the department lists. Reflection fills it from the items of dept/list, so the
 * field names are the JSON keys; DeptsDao stores it.
 */
public class DeptListVO {
    private String deptId;
    private String deptSmallLogo;
    private boolean memberState;
    private String name;

    public String getDeptId() {
        return deptId;
    }

    public void setDeptId(String deptId) {
        this.deptId = deptId;
    }

    public String getDeptSmallLogo() {
        return deptSmallLogo;
    }

    public void setDeptSmallLogo(String deptSmallLogo) {
        this.deptSmallLogo = deptSmallLogo;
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
}
