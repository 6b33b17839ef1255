package com.neusoft.snap.vo;

/**
 * A participant of a task (taskParticipantList of the task detail, filled by Reflection).
 */
public class TaskParticipantVO {
    private String participantId;
    private String participantName;

    public String getParticipantId() {
        return participantId;
    }

    public String getParticipantName() {
        return participantName;
    }
}
