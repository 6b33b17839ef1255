package com.neusoft.snap.vo;

/**
 * An uploaded image as the file server describes it. Reflection fills it from the upload
 * reply's "data", so the field names are the JSON keys.
 */
public class ImageVO {
    private int imageHeight;
    private String imageId;
    private int imageWidth;
    private int mthumbnailHeight;
    private int mthumbnailWidth;
    private String url;

    public int getImageHeight() {
        return imageHeight;
    }

    public String getImageId() {
        return imageId;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getMthumbnailHeight() {
        return mthumbnailHeight;
    }

    public int getMthumbnailWidth() {
        return mthumbnailWidth;
    }

    public String getUrl() {
        return url;
    }
}
