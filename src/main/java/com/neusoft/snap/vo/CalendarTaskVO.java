/*
 * Holds one task row of a calendar day as plain fields that the response parser sets and list
 * screens read through the getters.
 */
package com.neusoft.snap.vo;

/**
 * A task in a calendar day list, filled by CalendarTaskResponse from result.tasks.
 */
public class CalendarTaskVO {
    /**
     * Plan finish time is a long, so a value that is never set reads as 0 rather than null.
     */
    private long planFinishTime;
    private String principalName;
    /**
     * State is a bare int; like every primitive here it defaults to 0 when never set.
     */
    private int state;
    private String taskId;
    private String taskName;
    private String creatorId;
    private String creatorName;
    private String principalId;

    public long getPlanFinishTime() {
        return planFinishTime;
    }

    public void setPlanFinishTime(long planFinishTime) {
        this.planFinishTime = planFinishTime;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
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

    /**
     * Creator id, creator name and principal id have setters but no getters in this class.
     */
    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }
}
