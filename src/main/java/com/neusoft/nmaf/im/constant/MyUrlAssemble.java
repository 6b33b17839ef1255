/*
 * Holds the server base addresses as plain mutable strings with getters and setters. Nothing
 * checks or defaults them, so an address that was never set reads as null.
 */
package com.neusoft.nmaf.im.constant;

/**
 * The server URLs the app talks to (filled by ConfigInfo, read through UrlConstant).
 */
public class MyUrlAssemble {

    /**
     * Other code joins this value to a relative path by plain concatenation (for example with
     * "mobile/app/version"), so any path separator must already be at its end.
     */
    private String mainUrls;
    private String fileUrl;
    private String imUrl;
    private String imHandShakeUrls;
    private String panUrl;
    private String panGroupUrl;
    private String panMobileUrl;
    private String cloudPushUrl;
    private String ohwyaaUrl;

    public String getMainUrls() {
        return mainUrls;
    }

    public void setMainUrls(String mainUrls) {
        this.mainUrls = mainUrls;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getImUrl() {
        return imUrl;
    }

    public void setImUrl(String imUrl) {
        this.imUrl = imUrl;
    }

    public String getImHandShakeUrls() {
        return imHandShakeUrls;
    }

    public void setImHandShakeUrls(String imHandShakeUrls) {
        this.imHandShakeUrls = imHandShakeUrls;
    }

    public String getPanUrl() {
        return panUrl;
    }

    public void setPanUrl(String panUrl) {
        this.panUrl = panUrl;
    }

    public String getPanGroupUrl() {
        return panGroupUrl;
    }

    public void setPanGroupUrl(String panGroupUrl) {
        this.panGroupUrl = panGroupUrl;
    }

    public String getPanMobileUrl() {
        return panMobileUrl;
    }

    public String getCloudPushUrl() {
        return cloudPushUrl;
    }

    public void setCloudPushUrl(String cloudPushUrl) {
        this.cloudPushUrl = cloudPushUrl;
    }

    public String getOhwyaaUrl() {
        return ohwyaaUrl;
    }

    public void setOhwyaaUrl(String ohwyaaUrl) {
        this.ohwyaaUrl = ohwyaaUrl;
    }
}
