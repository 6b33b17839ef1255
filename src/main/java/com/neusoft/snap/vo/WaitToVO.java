/*
 * Holds one to-do task for display: ids and names for the task, its creator and its principal, the
 * planned finish time, raw and formatted date and time strings, and flags for whether the task
 * falls today, falls on an earlier day, or is overdue today. It is Serializable with a fixed
 * serialVersionUID and has only field accessors. The flags and the formatted strings are not
 * computed here, so they stay false or null until a caller sets them.
 */
package com.neusoft.snap.vo;

import java.io.Serializable;

public class WaitToVO implements Serializable {
    /**
     * A fixed value lets instances serialised earlier still load after compatible field changes.
     * Changing it makes those instances fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = -1066177408554783355L;
    private String taskId;
    private String taskName;
    private String creatorId;
    private String planFinishTime;
    private String principalName;
    private String principalId;
    private String creatorName;


    /**
     * The setters drop the is prefix: setToday writes isToday, and isToday() reads it.
     */
    private boolean isToday;
    private boolean isPreviousDay;
    private boolean isTodayOvertime;


    private String date;
    private String time;
    /**
     * formateDate and formateTime are separate from date and time, so setting one pair does not
     * update the other.
     */
    private String formateDate;
    private String formateTime;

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

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getPrincipalName() {
        return principalName;
    }

    public void setPrincipalName(String principalName) {
        this.principalName = principalName;
    }

    public String getPlanFinishTime() {
        return planFinishTime;
    }

    public void setPlanFinishTime(String planFinishTime) {
        this.planFinishTime = planFinishTime;
    }

    public String getPrincipalId() {
        return principalId;
    }

    public void setPrincipalId(String principalId) {
        this.principalId = principalId;
    }

    public boolean isToday() {
        return isToday;
    }

    public void setToday(boolean today) {
        isToday = today;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getFormateDate() {
        return formateDate;
    }

    public void setFormateDate(String formateDate) {
        this.formateDate = formateDate;
    }

    public String getFormateTime() {
        return formateTime;
    }

    public void setFormateTime(String formateTime) {
        this.formateTime = formateTime;
    }

    public boolean isPreviousDay() {
        return isPreviousDay;
    }

    public void setPreviousDay(boolean previousDay) {
        isPreviousDay = previousDay;
    }

    public boolean isTodayOvertime() {
        return isTodayOvertime;
    }

    public void setTodayOvertime(boolean todayOvertime) {
        isTodayOvertime = todayOvertime;
    }
    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
}
