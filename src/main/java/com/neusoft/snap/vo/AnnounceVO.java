package com.neusoft.snap.vo;

/**
 * A department announcement of result.announcements (dept/announcement/list), filled by
 * Reflection, so the field names are the JSON keys.
 */
public class AnnounceVO {
    private String title;
    private String content;
    private String createTime;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getCreateTime() {
        return createTime;
    }
}
