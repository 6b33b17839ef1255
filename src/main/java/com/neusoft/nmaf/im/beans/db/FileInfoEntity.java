package com.neusoft.nmaf.im.beans.db;

import com.neusoft.nmaf.db.annotation.Column;
import com.neusoft.nmaf.db.annotation.Table;

/**
 * The file attached to a stored chat message (joined on the message id).
 */
@Table(name = "file_info")
public class FileInfoEntity {

    @Column(name = "file_message_id")
    private String messageId;

    @Column(name = "file_id")
    private String fileId;

    @Column(name = "file_name")
    private String fileName;

    @Column(name = "file_ext")
    private String fileExt;

    @Column(name = "file_from")
    private String fileFrom;

    @Column(name = "file_size")
    private Long fileSize;

    @Column(name = "file_real_path")
    private String realPath;

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    public void setFileFrom(String fileFrom) {
        this.fileFrom = fileFrom;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }
}
