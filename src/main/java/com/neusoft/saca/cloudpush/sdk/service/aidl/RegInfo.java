/*
 * Holds one app's push registration on the device. It records the app key, package, device token,
 * unique id and a manufacturer:model string, plus app name, id, broadcast action, OS type,
 * timestamp and secret. Gson uses the SerializedName keys (AID, PKG, DT, UID, MK, OS, TS, SEC) for
 * those fields and the plain field names for the rest. As a Parcelable it crosses process
 * boundaries through CREATOR and the Parcel constructor, which read back the eight strings that
 * writeToParcel writes, in the same order.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

public class RegInfo implements Parcelable {

    /**
     * Rebuilds instances from a parcel by delegating to the Parcel constructor; newArray only
     * allocates an empty array of the requested size.
     */
    public static final Creator<RegInfo> CREATOR = new Creator<RegInfo>() {
        @Override
        public RegInfo createFromParcel(Parcel source)
        {
            return new RegInfo(source);
        }

        @Override
        public RegInfo[] newArray(int size)
        {
            return new RegInfo[size];
        }
    };

    /** 已申請的APP_KEY */
    @SerializedName("AID")
    private String appKey;

    /** APP名稱 */
    private String appName;

    /** App id */
    private String appId;

    /** App 包名路徑 */
    @SerializedName("PKG")
    private String appPackageName;

    /** 註冊成功轉送廣播的位址(Package) */
    private String broadcastAction;

    /** 申請的裝置號碼 */
    @SerializedName("DT")
    private String deviceToken;

    /** 裝置唯一號 */
    @SerializedName("UID")
    private String uniqueId;

    /** 廠牌別與型號 */
    @SerializedName("MK")
    private String maker;

    /** 手機作業系統 */
    @SerializedName("OS")
    private String osType = "1";

    /** 註冊時間戳 */
    @SerializedName("TS")
    private long timestamp;

    @SerializedName("SEC")
    private String secret;


    /**
     * Reads the strings in exactly the order writeToParcel writes them. osType, timestamp and
     * secret are not in the parcel, so a copy made here has osType "1" from the field initializer,
     * timestamp 0 and secret null.
     */
    public RegInfo(Parcel in)
    {
        appKey = in.readString();
        appName = in.readString();
        appId = in.readString();
        appPackageName = in.readString();
        broadcastAction = in.readString();
        deviceToken = in.readString();
        uniqueId = in.readString();
        maker = in.readString();
    }

    /**
     * Stamps the registration with the current epoch time in milliseconds and records the device
     * as manufacturer and model joined by a colon. String.valueOf and StringBuilder.append turn a
     * null part into the text null rather than failing.
     */
    public RegInfo(String appKey, String deviceToken, String uniqueId, String appPackageName)
    {
        this.appKey = appKey;
        this.deviceToken = deviceToken;
        this.uniqueId = uniqueId;
        this.appPackageName = appPackageName;
        this.timestamp = Calendar.getInstance().getTimeInMillis();
        this.maker = new StringBuilder(String.valueOf(Build.MANUFACTURER)).append(":").
                append(Build.MODEL).toString();
    }

    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    public String getAppName()
    {
        return appName;
    }

    public void setAppName(String appName)
    {
        this.appName = appName;
    }


    public String getAppPackageName()
    {
        return appPackageName;
    }

    public void setAppPackageName(String appPackageName)
    {
        this.appPackageName = appPackageName;
    }

    public String getAppId()
    {
        return appId;
    }

    public void setAppId(String appId)
    {
        this.appId = appId;
    }

    public String getMaker()
    {
        return maker;
    }

    public void setMaker(String maker)
    {
        this.maker = maker;
    }

    public String getAppKey()
    {
        return appKey;
    }

    public void setAppKey(String appKey)
    {
        this.appKey = appKey;
    }

    public String getOsType()
    {
        return osType;
    }

    public void setOsType(String osType)
    {
        this.osType = osType;
    }

    public String getDeviceToken()
    {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken)
    {
        this.deviceToken = deviceToken;
    }

    public String getBroadcastAction()
    {
        return broadcastAction;
    }

    public void setBroadcastAction(String broadcastAction)
    {
        this.broadcastAction = broadcastAction;
    }

    /**
     * Returns 0 because no file descriptors are written to the parcel.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    public String getSecret()
    {
        return secret;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Any field added here must also be read at the same position in the Parcel constructor, since
     * the parcel carries values by order, not by name.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(appKey);
        dest.writeString(appName);
        dest.writeString(appId);
        dest.writeString(appPackageName);
        dest.writeString(broadcastAction);
        dest.writeString(deviceToken);
        dest.writeString(uniqueId);
        dest.writeString(maker);
    }


}
