/*
 * Public entry point for starting, stopping, resuming and unregistering the push service, plus the
 * intent action and extra names shared with receivers and the service. The start paths (init
 * overloads, initDebug, resumePush, passwordPush, unRegister) all go through the private
 * seven-argument init. It reads the app key, prepares directories, checks the network, and stores
 * a server URL and device id in the database. It then picks a register, password or unregister
 * control URL and starts CloudPushManager with these as extras. initDebug stores its URL and debug
 * flag in statics that resumePush and passwordPush reuse, while stopPush drops the app key and
 * stops the service.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.content.Context;
import android.content.Intent;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.ServerUrlTable;
import com.neusoft.saca.cloudpush.sdk.database.UniqueIdTable;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于启动/停止CloudPush service
 */
public class SacaCloudPush {
    private static final String TAG = SacaCloudPush.class.getSimpleName();
    /**
     * App keys recorded by init once it passes the app-key and network checks, and removed by
     * stopPush; the contains check keeps one entry per key however often init runs, and
     * unregistering also adds the key.
     */
    private static List<String> appKeys = new ArrayList<String>();
    /**
     * 通知展示时发出的Broadcast，开发者可以监听来获取通知内容
     */
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED";
    /**
     * Broadcast action that indicates a message was received (used for
     * registered receiver).
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED";
    /**
     * Intent's extra that contains the message to be displayed.
     * message
     */
    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    /**
     * Intent's extra that contains the extra of message.
     * message extra
     */
    public static final String EXTRA_EXTRA = "EXTRA_EXTRA";
    /**
     * Intent's extra that contains the alert of message.
     * message alert
     */
    public static final String EXTRA_ALERT = "EXTRA_ALERT";
    public static final String EXTRA_NOTIFICATION_TITLE = "EXTRA_NOTIFICATION_TITLE";
    /**
     * Intent that notifies the Activity to display the message.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "com.neusoft.saca.client.SHOW_NOTIFICATION";
    public static final String EXTRA_NOTIFICATION_ID = "EXTRA_NOTIFICATION_ID";
    /**
     * Intent's extra that contains the type of message.
     * 数据格式类型
     */
    public static final String EXTRA_MESSAGE_TYPE = "messagetype";

    public static final String EXTRA_WEB_URL = "weburl";
    public static final String EXTRA_REMOTE_PATHNAME = "remotepath";
    public static final String EXTRA_LOCAL_FILENAME = "localfile";
    public static final String EXTRA_LOCAL_FILENAME_WEB = "localfile_web";
    public static final String ACTION_REGISTER_ID = "com.neusoft.saca.cloudpush.sdk.REGISTRATION";
    public static final String ACTION_UNREGISTER_ID = "com.neusoft.saca.cloudpush.sdk.UNREGISTRATION";
    /**
     * The extra field containing the registration id.
     */
    public static final String EXTRA_REGISTRATION_ID = "EXTRA_REGISTRATION_ID";

    /**
     * The extra field containing the app key.
     */
    public static final String EXTRA_APPKEY = "APPKEY";
    /**
     * The extra field containing the register specified IMEI.
     */
    public static final String EXTRA_IMEI = "IMEI";
    /**
     * The extra field control url.
     */
    public static final String EXTRA_CONTROL_URL = "CONTROL_URL";
    /**
     * The extra field show debug log.
     */
    public static final String EXTRA_DEBUG = "DEBUG";
    /**
     * notification广播权限字符串
     */
    public static final String PERM_BROADCAST = "com.neusoft.saca.cloudpush.sdk";
    /**
     * Intent's extra that contains whether the push resumes.
     */
    public static final String EXTRA_RESUME = "EXTRA_RESUME";
    /**
     * Intent's extra that contains whether the push unregister appkey.
     */
    public static final String EXTRA_UNREGISTER = "EXTRA_UNREGISTER";
    // SharedPreferences相关
    public static final String SHARE_PREFERENCES = "saca_client_share_prefercences";

    public static final String DEVICETOKEN = "devicetoken";

    /**
     * 控制参数
     */
    public static final String KEY_ACTION = "action";

    public static final String ACTION_HEART_BEAT = "com.neusoft.saca.cloudpush.sdk.ACTION_HEARTBEAT";
    public static final String ACTION_ANC_CONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_ANC_CONNECT";
    public static final String ACTION_PASSWORD = "com.neusoft.saca.cloudpush.sdk.ACTION_PASSWORD";
    public static final String ACTION_RECONNECT = "com.neusoft.saca.cloudpush.sdk.ACTION_RECONNECT";
    public static final String UNIQUEID = "uniqueid";

    public static final String COM_NEUSOFT_SACA_REMOTE_SERVICE = "com.neusoft.saca.REMOTE_SERVICE";

    public static final String EXTRA_HEART_BEAT = "EXTRA_HEART_BEAT";

    public static final String EXTRA_ANC_URL = "ANC_URL";

    public static final String EXTRA_PASSWORD = "EXTRA_PASSWORD";

    public static final String EXTRA_DEVICE_TOKEN = "DEVICE_TOKEN";

    public static final String KEY_USER_NAME = "username";

    public static final String SERVICESTOPPEDINSTRINGMODE = "SERVICE STOPPED";
    public static final int SERVICESTOPPED = -99;
    public static final int CONNECTIONTHREADSTOPPED = -100;

    /**
     * Set only by initDebug; until it runs, resumePush and passwordPush pass a null URL, so the
     * stored server URL is used, and debug false.
     */
    private static String mNewUrl = null;
    private static boolean mDebug = false;

    public static final int REGISTER_OVER = 55;

    /**
     * 初始化
     * @param context
     */
    public static void init(Context context) {
        // A null device id and null URL make init fall back to the id and server URL already
        // stored in the database.
        init(context, null, false, false, null, false, false);
    }

    /**
     * 初始化
     * @param context
     * @param newUrl 修改的url地址
     * @param debug 是否是调试模式
     */
    public static void initDebug(Context context, String newUrl, boolean debug) {
        mNewUrl = newUrl;
        mDebug = debug;
        init(context, null, false, false, newUrl, debug, false);
    }

    public static void init(Context context, String imei) {
        init(context, imei, false, false, null, false, false);
    }

    public static void init(Context context, String imei, String newUrl, boolean debug) {
        init(context, imei, false, false, newUrl, debug, false);
    }
    /**
     * Shared by all start paths: resume adds EXTRA_RESUME, unRegister selects the unregister URL,
     * isPassword selects the password URL, and debug controls both logging and the EXTRA_DEBUG
     * extra.
     */
    private static void init(Context context, String deviceId, boolean resume, boolean unRegister, String newUrl,
                             boolean debug, boolean isPassword) {
        // Logging is switched before any check, so a call that returns early for a missing key or
        // network still changes CPLog.debug.
        CPLog.debug = debug;
        String appKey = CommonUtil.getAppKey(context);
        // Without an app key nothing is created, stored or started.
        if (appKey == null) {
            CPLog.e(TAG, "appKey not config!");
            return;
        }

        PathUtil.initDirs(appKey, context);
        // Directories are prepared before this check, so they exist even when the call stops here
        // for lack of a network; the database is not touched and no service is started.
        if (!CommonUtil.isNetworkAvailable(context)) {
            CPLog.e(TAG, "network not connected!");
            return;
        }
        // The returned key is not used here.
        CommonUtil.getEncryptKey(context);
        Intent intent = new Intent(context, CloudPushManager.class);
        intent.putExtra(EXTRA_APPKEY, appKey);
        CloudPushDatabaseManager cpDbMgr = CloudPushDatabaseManager.getInstance(context);

        // An empty URL means reuse the stored server URL. A non-empty one is written to the
        // database through delete followed by insert before the control URL is built from it.
        if (StringUtil.isEmpty(newUrl)) {
            newUrl = cpDbMgr.getServerUrl();
        } else {
            ServerUrlTable urlTbl = new ServerUrlTable();
            urlTbl.setUrl(newUrl);
            cpDbMgr.delete(urlTbl, 0);
            cpDbMgr.insert(urlTbl);
        }

        String controlurl;
        // Device id order: an explicit argument wins and is saved; otherwise the stored id is
        // used; if none is stored, CommonUtil.getUniqueId supplies one, which is saved. For
        // example, a first init(context) stores a computed id, and a second init(context) reads
        // that same stored id back.
        if (StringUtil.isEmpty(deviceId)) {
            deviceId = cpDbMgr.getUniqueId();
            if (deviceId == null) {
                deviceId = CommonUtil.getUniqueId(context);
                // save deviceId when not exist
                UniqueIdTable urlTbl = new UniqueIdTable();
                urlTbl.setUdid(deviceId);
                cpDbMgr.delete(urlTbl, 0);
                cpDbMgr.insert(urlTbl);
            }
        } else {
            // save deviceId when re-set
            UniqueIdTable urlTbl = new UniqueIdTable();
            urlTbl.setUdid(deviceId);
            cpDbMgr.delete(urlTbl, 0);
            cpDbMgr.insert(urlTbl);
        }

        // unRegister takes precedence over isPassword: it yields the unregister URL plus
        // EXTRA_UNREGISTER even if isPassword is set. Otherwise isPassword yields the password URL
        // plus EXTRA_PASSWORD, and the default is the register URL.
        if (!unRegister) {
            if (isPassword) {
                controlurl = CommonUtil.getPasswordURL(context, newUrl);
                intent.putExtra(EXTRA_PASSWORD, true);
            } else {
                controlurl = CommonUtil.getRegisterURL(context, newUrl);
            }
        } else {
            controlurl = CommonUtil.getUnRegisterURL(context, newUrl);
            intent.putExtra(EXTRA_UNREGISTER, true);
        }
        if (!StringUtil.isEmpty(appKey) && !appKeys.contains(appKey)) {
            appKeys.add(appKey);
        }
        intent.putExtra(EXTRA_CONTROL_URL, controlurl);
        // Optional extras are added only when they have a value, so the service sees a missing
        // extra rather than an empty or false one.
        if (!StringUtil.isEmpty(deviceId))
            intent.putExtra(EXTRA_IMEI, deviceId);
        if (resume)
            intent.putExtra(EXTRA_RESUME, true);
        if (debug)
            intent.putExtra(EXTRA_DEBUG, true);
        // The token is read fresh on every call and attached only when non-empty.
        String deviceToken = CommonUtil.getDeviceToken(context);
        if (!StringUtil.isEmpty(deviceToken))
            intent.putExtra(EXTRA_DEVICE_TOKEN, deviceToken);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(intent);
    }

    /**
     * 初始化
     * @param context 上下文
     * @param imei 注册的手机IMEI号
     * @param resume 是否恢复，true是恢复，false不恢复
     */
    public static void init(Context context, String imei, boolean resume) {
        init(context, imei, resume, false, null, false, false);
    }

    public static void init(Context context, String imei, boolean resume, boolean debug) {
        init(context, imei, resume, false, null, debug, false);
    }

    /**
     * 停止推送
     * @param context
     */
    public static void stopPush(Context context) {
        // Only the in-memory key list and the running service are affected; the stored server URL
        // and device id remain for a later init or resumePush.
        String appKey = CommonUtil.getAppKey(context);
        if (!StringUtil.isEmpty(appKey))
            appKeys.remove(appKey);
        Intent intent = new Intent(context, CloudPushManager.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.stopService(intent);
    }

    /**
     * 恢复推送
     * @param context
     */
    public static void resumePush(Context context) {
        // Same as a plain start but flagged with EXTRA_RESUME, reusing the URL and debug flag
        // remembered by initDebug.
        init(context, null, true, false, mNewUrl, mDebug, false);
    }

    public static void passwordPush(Context context) {
        // Reuses the remembered URL and debug flag but requests the password control URL and sets
        // EXTRA_PASSWORD.
        init(context, null, false, false, mNewUrl, mDebug, true);
    }

    public static void setDebugMode(boolean debug) {
        CommonUtil.setDebugMode(debug);
    }

    public static boolean isDebugMode() {
        return CommonUtil.debugMode();
    }

    public static String getAppkey(Context context) {
        return CommonUtil.getAppKey(context);
    }

    /**
     * Reads CommonUtil.getUniqueId directly rather than the id init stored, so after init with an
     * explicit imei this can differ from the id sent to the service.
     */
    public static String getUdid(Context context) {
        return CommonUtil.getUniqueId(context);
    }

    public static String register(Context context, String appKey) {
        return "deviceID";
    }

    public static void unRegister(Context context) {
        // Uses the stored server URL and passes debug false, which also turns CPLog.debug off.
        init(context, null, false, true, null, false, false);
    }

    public static void unRegister(Context context, boolean debug) {
        init(context, null, false, true, null, debug, false);
    }

    public static void unRegister(Context context, String newUrl, boolean debug) {
        CPLog.d(TAG, "begin uninit");
        // A non-empty newUrl replaces the stored server URL before the unregister URL is built.
        init(context, null, false, true, newUrl, debug, false);
    }

    public static String getDeviceToken(Context context) {
        return CommonUtil.getDeviceToken(context);
    }

    public static String getConnectionURL(Context context) {
        return CommonUtil.getConnectionURL(context);
    }

    public static String getLoginURL(Context context, String newUrl) {
        return CommonUtil.getLoginURL(context, newUrl);
    }

    public static String getLoginURL(Context context) {
        // A null URL leaves the choice of base address to CommonUtil.getLoginURL.
        return CommonUtil.getLoginURL(context, null);
    }

    public static String GetVersion(Context context) {
        return "1.01";
    }
}
