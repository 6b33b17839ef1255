package com.neusoft.snap.vo;

import java.util.List;

/**
 * A task as task/obtain returns it in result.task. Reflection fills it, including the list of
 * participants, so the field names are the JSON keys. Times are epoch milliseconds; remindPoint
 * is "01" to "10".
 */
public class TaskDetailInfoVO {
    private String taskName;
    private String description;
    private int state;
    private String creatorId;
    private String creatorName;
    private String principalId;
    private String principalName;
    private long createTime;
    private long planFinishTime;
    private String rejectionReasion;
    private String remindPoint;
    private List<TaskParticipantVO> taskParticipantList;

    public String getTaskName() {
        return taskName;
    }

    public String getDescription() {
        return description;
    }

    public int getState() {
        return state;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public long getPlanFinishTime() {
        return planFinishTime;
    }

    public String getRejectionReasion() {
        return rejectionReasion;
    }

    public String getRemindPoint() {
        return remindPoint;
    }

    public void setRemindPoint(String remindPoint) {
        this.remindPoint = remindPoint;
    }

    public List<TaskParticipantVO> getTaskParticipantList() {
        return taskParticipantList;
    }
}
