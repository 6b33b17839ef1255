package com.neusoft.snap.vo;

/**
 * One entry of a task's history (result.historys of task/history), filled by Reflection, so the
 * field names are the JSON keys: who did what to the task, and when (epoch milliseconds).
 */
public class TaskHistoryVO {
    private String userName;
    private String content;
    private long createTime;

    public String getUserName() {
        return userName;
    }

    public String getContent() {
        return content;
    }

    public long getCreateTime() {
        return createTime;
    }
}
