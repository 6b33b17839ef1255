package com.neusoft.snap.vo;

/**
 * An application to join a group. Reflection fills it from result.members of
 * group/member/application/view; flag is local state: 0 undecided, 1 agreed, 2 rejected.
 */
public class VerifyVO {
    private String applicationId;
    private String avatarUrl;
    private String dept;
    private int flag;
    private String pos;
    private String userName;

    public String getApplicationId() {
        return applicationId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getDept() {
        return dept;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getPos() {
        return pos;
    }

    public String getUserName() {
        return userName;
    }
}
