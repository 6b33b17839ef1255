/*
 * Holds one network disk entry as strings and orders entries for listing: compareTo looks only at
 * fileType and name, so sorting a list of entries uses no other field.
 */
package com.neusoft.snap.vo;

import java.io.Serializable;

/**
 * A file or folder of the network disk, filled by CategoryResponse (fileType "dir" or "file").
 * The natural order puts folders before files and then sorts by name. Serializable: it travels
 * in a Bundle under "fileVO".
 */
public class FileVO implements Serializable, Comparable<FileVO> {
    /**
     * Kept at 1 so that serialized copies still load after fields are added.
     */
    private static final long serialVersionUID = 1L;
    private String creator;
    private String fileType;
    private String id;
    private String name;
    private String owner;
    private String path;
    private String publisherName;
    /**
     * Size in bytes is a string, so a caller that shows or adds sizes must parse it.
     */
    private String sizeInBytes;
    private String type;
    private String uid;
    private String uploadTime;
    private String compressed;
    private String description;
    private String fileAmount;
    private String orderNumber;
    private String parent;
    private String preview;

    public String getCreator() {
        return creator;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPublisherName() {
        return publisherName;
    }

    public void setPublisherName(String publisherName) {
        this.publisherName = publisherName;
    }

    public String getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(String sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUploadTime() {
        return uploadTime;
    }

    public void setUploadTime(String uploadTime) {
        this.uploadTime = uploadTime;
    }

    public void setCompressed(String compressed) {
        this.compressed = compressed;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFileAmount(String fileAmount) {
        this.fileAmount = fileAmount;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public void setPreview(String preview) {
        this.preview = preview;
    }

    /**
     * Folders come before files, then names compare without regard to case. Folder "Zeta" against
     * file "alpha" gives -1, so the folder comes first; files "b.txt" and "A.txt" compare as "b"
     * over "a", which is positive, so "A.txt" comes first.
     */
    @Override
    public int compareTo(FileVO another) {
        // A null or any other fileType counts as a file, since "dir".equals never throws on null;
        // the other entry itself must not be null.
        boolean dir = "dir".equals(fileType);
        boolean otherDir = "dir".equals(another.fileType);
        if (dir != otherDir) {
            return dir ? -1 : 1;
        }
        // A null name sorts as empty text, so it comes first within its group instead of throwing.
        String a = name == null ? "" : name;
        String b = another.name == null ? "" : another.name;
        // Names that differ only in case return 0, which leaves their relative order to the
        // stability of the sort.
        return a.compareToIgnoreCase(b);
    }
}
