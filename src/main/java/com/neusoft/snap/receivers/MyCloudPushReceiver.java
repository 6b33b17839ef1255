/*
 * Receives broadcasts from the cloud push SDK and drops any whose APPKEY extra does not match the
 * CLOUDPUSH_APPKEY manifest value. The rest are handled by action. Registration, custom-message
 * and notification broadcasts all end in processCustomMessage, which parses the EXTRA_MESSAGE JSON
 * into a notification model and shows it only when the user's new-message setting allows.
 * Unregistration stops the push service. printBundle turns the extras into a key/value string that
 * is used here only for logging.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.neusoft.libuicustom.utils.SnapUIUtils;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述：推送MyCloudPushReceiver
 */
public class MyCloudPushReceiver extends BroadcastReceiver {

    private static final String TAG = "推送MyCloudPushReceiver";

    private static int notifyId = 0;

    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_CONFERENCE = "conference";


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // Extras are formatted with show set to false, so this builds only a log string and raises
        // no demo message.
        Log.e(TAG,
                "onReceive - " + intent.getAction() + ", extras: " + printBundle(context, bundle, false));

        String appKey = intent.getStringExtra("APPKEY");
        Log.e(TAG, "onReceive - appKey = " + appKey);
        String myAppKey = SnapUIUtils.getMetaValueFromManifest
                (context, "CLOUDPUSH_APPKEY");
        // A broadcast whose key differs from this app's configured key is ignored before any
        // action handling.
        if (!NMafStringUtils.equals(appKey, myAppKey)) {
            Log.d(TAG, "myAppk = " + myAppKey + ",not my msg,then return!");
            return;
        }

        if ("com.neusoft.saca.cloudpush.sdk.REGISTRATION".equals(intent.getAction())) {
            String messge = intent.getStringExtra("EXTRA_MESSAGE");
            intent.getStringExtra("EXTRA_EXTRA");
            // The SDK's acknowledgement JSON supplies the access-node URL, which is copied into
            // the bundle below.
            AckMessage cp = JsonUtil.fromJson(messge, AckMessage.class);

            String regId = bundle.getString("DEVICE_TOKEN");
            String msg = "注册成功。tokenID : " + regId;
            bundle.putString("EXTRA_MESSAGE", null);
            bundle.putString("DEVICE_TOKEN", regId);
            bundle.putString("EXTRA_EXTRA", msg);
            //将anc_url传进extra扩展字段的bundle里面
            bundle.putString("ANC_URL", cp.getAccessNodeURL());
            processCustomMessage(context, bundle);
            Log.e(TAG, "注册成功。tokenID : " + regId);
            Log.e(TAG, "注册成功。tokenID2 : " + SnapUtils.getDeviceToken(context));
        } else if ("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION".equals(intent.getAction())) {
            SacaCloudPush.stopPush(context.getApplicationContext());
            Log.e(TAG, "反注册成功。");
        } else if ("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "接收到推送下来的自定义消息: " + bundle.getString("EXTRA_MESSAGE"));
            processCustomMessage(context, bundle);
        } else if ("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            Log.e(TAG, "接收到推送下来的通知");
            // The notification id is stored as a long, which is why printBundle reads this one key
            // with getLong.
            long  notifactionId = bundle.getLong("EXTRA_NOTIFICATION_ID");
            printBundle(context,bundle,false);
            processCustomMessage(context, bundle);
            Log.e(TAG, "接收到推送下来的通知的ID: " + notifactionId);
        } else {
            Log.e(TAG, "Unhandled intent - " + intent.getAction());
        }
    }

    private String printBundle(Context context, Bundle bundle, boolean show) {
        StringBuilder sb = new StringBuilder();
        // Every other key is read with getString, so a value of any non-String type logs as null
        // rather than its content.
        for (String key : bundle.keySet()) {

            if(key.equals("EXTRA_NOTIFICATION_ID")){
                sb.append("\nkey:" + key + ", value:" +  bundle.getLong(key));
            }else{
                sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
            }
        }
        if (show) {
            notificationMsg(context, "演示消息标题", sb.toString());
        }
        return sb.toString();
    }

    private void processCustomMessage(final Context context, final Bundle bundle) {
        final String message = bundle.getString("EXTRA_MESSAGE");
        try {
            // Expected shape: an object whose CNTT string is the notification text, with an
            // optional EXT field that holds a JSON array encoded as a string.
            JSONObject jo = new JSONObject(message);

            SnapUtils.ShowNotificationMsgModel info = new SnapUtils.ShowNotificationMsgModel();
            info.setContent(jo.getString("CNTT"));
            if (jo.has("EXT")) {
                String extString = jo.getString("EXT");
                JSONArray extArray = new JSONArray(extString);
                // Each array element may set type, conferenceId, sender and conferenceType. When
                // several elements carry the same key, the later one wins; for example, types "a"
                // then "b" leave "b".
                for (int i = 0; i < extArray.length(); i++) {
                    JSONObject ext = extArray.getJSONObject(i);
                    if (ext.has("type")) {
                        info.setType(ext.getString("type"));
                    }
                    if (ext.has("conferenceId")) {
                        info.setConfrenceId(ext.getString("conferenceId"));
                    }
                    if (ext.has("sender")) {
                        info.setSender(ext.getString("sender"));
                    }

                    if (ext.has("conferenceType")) {
                        info.setConferenceType(ext.getString("conferenceType"));
                    }
                }
            }

            Log.e("推送", info.toString());
            PersonalSettingVO settingVO = UserProfileManager.getInstance().getMySetting();

            // The notification is shown only when the user's setting allows it, and the current
            // foreground state is passed along with the model.
            if (settingVO.isAcceptNewMsgNotification()) {
                SnapUtils.showMsgNotification(info,SnapUtils.isAppOnForeground(context));
            } else {
                Log.d("snap_im_push", "个人设置里新消息通知处于关闭状态");
            }

        } catch (Exception ex) {
            // Any parse failure, such as a message that is not JSON or has no CNTT, is printed and
            // swallowed. In that case no notification is shown, but the logging below still runs.
            ex.printStackTrace();
        }
        Log.d(TAG, "processCustomMessage:" + message);
        printBundle(context, bundle, false);
    }

    // 仅记录通知消息日志
    private void notificationMsg(Context context, String title, String msg) {
        Log.e(TAG, "notificationMsg:" + title + ",msg="+ msg);
    }

}
