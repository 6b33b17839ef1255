/*
 * Gathers the push SDK's shared lookups. The device token, the access-node address, the generated
 * unique id and the encryption key all live in one SharedPreferences file opened by getPrefs, so
 * every getter and setter here reads and writes the same store. The four endpoint builders join a
 * base address with a fixed path, after forcing a trailing slash onto it; the base is the one
 * passed in or, when that is empty, the one the database manager saved.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.util.UUID;

/**
 * 推送 SDK 的公共方法：应用的 appKey、设备号、推送服务器的各地址。
 * 服务器地址（如 http://host/CloudPushANC/）下：device/register、device/unregister、
 * device/password 收 RegInfo 的 JSON，device/login 为登录地址。
 */
public class CommonUtil {

    private static final String META_APPKEY = "CLOUDPUSH_APPKEY";
    private static final String KEY_ENCRYPT = "encryptkey";

    /** 清单 meta-data CLOUDPUSH_APPKEY，没有时为 null */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            // A missing meta-data bundle, a missing key or, below, a failed package lookup all
            // yield null; a numeric manifest value comes back through toString.
            if (info.metaData == null || info.metaData.get(META_APPKEY) == null) {
                return null;
            }
            return info.metaData.get(META_APPKEY).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and the absence of an active network both count as
        // unavailable; an active network must also be connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** 本机的加密密钥，第一次取时生成 */
    public static String getEncryptKey(Context context) {
        return getOrCreate(context, KEY_ENCRYPT);
    }

    /** 本机的唯一号，第一次取时生成，之后不变 */
    public static String getUniqueId(Context context) {
        return getOrCreate(context, SacaCloudPush.UNIQUEID);
    }

    /** 推送服务器注册时分配的设备号，未注册时为 null */
    public static String getDeviceToken(Context context) {
        return getPrefs(context).getString(SacaCloudPush.DEVICETOKEN, null);
    }

    public static void setDeviceToken(Context context, String deviceToken) {
        // commit writes synchronously, so the token is stored before this returns.
        getPrefs(context).edit().putString(SacaCloudPush.DEVICETOKEN, deviceToken).commit();
    }

    /** 注册后服务器给出的接入点（收消息）地址 */
    public static String getConnectionURL(Context context) {
        return getPrefs(context).getString(SacaCloudPush.EXTRA_ANC_URL, null);
    }

    public static void setConnectionURL(Context context, String url) {
        getPrefs(context).edit().putString(SacaCloudPush.EXTRA_ANC_URL, url).commit();
    }

    public static String getRegisterURL(Context context, String serverUrl) {
        return getBaseUrl(context, serverUrl) + "device/register";
    }

    public static String getUnRegisterURL(Context context, String serverUrl) {
        return getBaseUrl(context, serverUrl) + "device/unregister";
    }

    public static String getPasswordURL(Context context, String serverUrl) {
        return getBaseUrl(context, serverUrl) + "device/password";
    }

    public static String getLoginURL(Context context, String serverUrl) {
        return getBaseUrl(context, serverUrl) + "device/login";
    }

    public static void setDebugMode(boolean debug) {
        CPLog.debug = debug;
    }

    public static boolean debugMode() {
        return CPLog.debug;
    }

    /** 给出的服务器地址，空时用保存的地址，以 / 结尾 */
    private static String getBaseUrl(Context context, String serverUrl) {
        String url = StringUtil.isEmpty(serverUrl)
                ? CloudPushDatabaseManager.getInstance(context).getServerUrl() : serverUrl;
        // With neither a passed nor a saved address the base becomes "/", so the endpoints come
        // out as relative paths such as "/device/register".
        if (url == null) {
            url = "";
        }
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * synchronized so that two first calls in one process cannot each create and store a different
     * value; the new value is a random UUID with its dashes removed, 32 hex characters. An empty
     * stored string counts as missing and is replaced.
     */
    private static synchronized String getOrCreate(Context context, String key) {
        SharedPreferences sp = getPrefs(context);
        String value = sp.getString(key, null);
        if (StringUtil.isEmpty(value)) {
            value = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString(key, value).commit();
        }
        return value;
    }

    private static SharedPreferences getPrefs(Context context) {
        // MODE_MULTI_PROCESS makes Android reread the file on each open, so values written by
        // another process of the app are seen.
        return context.getSharedPreferences(SacaCloudPush.SHARE_PREFERENCES,
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }
}
