/*
 * Holds one pending task as eight String fields. creatorName, planFinishTime, taskId and taskName
 * have getters and setters; creatorId, principalId, principalName and state have setters only.
 */
package com.neusoft.snap.vo;

/**
 * A task waiting to be accepted, filled by WaitRecTaskResponse.
 */
public class WaitRecTaskVO {
    private String creatorName;
    /**
     * Kept as a String, unlike the long epoch-millisecond planFinishTime of TaskDetailInfoVO, so
     * any date handling is left to whoever reads it.
     */
    private String planFinishTime;
    private String taskId;
    private String taskName;
    private String creatorId;
    private String principalId;
    private String principalName;
    /**
     * A String here, while TaskDetailInfoVO keeps its state as an int.
     */
    private String state;

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getPlanFinishTime() {
        return planFinishTime;
    }

    public void setPlanFinishTime(String planFinishTime) {
        this.planFinishTime = planFinishTime;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public void setState(String state) {
        this.state = state;
    }
}
