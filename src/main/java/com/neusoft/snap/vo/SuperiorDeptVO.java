package com.neusoft.snap.vo;

/**
 * A department link (superior or subordinate) of a department profile. Reflection fills it
 * from dept/home, so the field names are the JSON keys.
 */
public class SuperiorDeptVO {
    private String deptId;
    private String deptSmallLogo;
    private String name;

    public String getDeptId() {
        return deptId;
    }

    public String getDeptSmallLogo() {
        return deptSmallLogo;
    }

    public String getName() {
        return name;
    }
}
