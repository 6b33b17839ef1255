package com.neusoft.nmaf.im.beans;

import java.io.Serializable;

/**
 * 部门人数统计中的一个部门
 */
public class ReceivedMessageDeptBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id = "";
    private String name = "";
    private int allCount;
    private int onlineCount;
    private boolean changed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAllCount() {
        return allCount;
    }

    public void setAllCount(int allCount) {
        this.allCount = allCount;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
