package com.neusoft.snap.vo;

/**
 * A task notification of result.list. Reflection fills it, including the nested parameters
 * object, so the field names are the JSON keys.
 */
public class NotificationVO {
    private String createrAvatarUrl;
    private String notificationType;
    private Long notifyTime;
    private Parameters parameters;

    public String getCreaterAvatarUrl() {
        return createrAvatarUrl;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public Long getNotifyTime() {
        return notifyTime;
    }

    public Parameters getParameters() {
        return parameters;
    }

    /** The task that the notification is about and who sent it. */
    public static class Parameters {
        private String taskId;
        private String taskName;
        private String senderName;

        public String getTaskId() {
            return taskId;
        }

        public String getTaskName() {
            return taskName;
        }

        public String getSenderName() {
            return senderName;
        }
    }
}
