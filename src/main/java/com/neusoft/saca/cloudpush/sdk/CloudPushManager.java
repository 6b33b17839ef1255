/*
 * Each start command replaces the running Worker thread with a new one built from the intent's
 * extras. The worker POSTs a registration to the control URL and retries every five seconds until
 * the reply code is 0. On success an unregister request clears the stored device token and ends;
 * otherwise the new token and access node URL are stored through CommonUtil. The worker then polls
 * the access node at the same pace, passing the largest message id in CloudPushDatabaseManager as
 * the after parameter, so each message it broadcasts and inserts moves the next poll forward.
 */
package com.neusoft.saca.cloudpush.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.MessageTable;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 推送服务（SacaCloudPush 启动）。
 * <p>
 * 注册：把 RegInfo 的 JSON POST 到 SacaCloudPush 给出的控制地址（注册、反注册或密码地址），
 * 应答为 AckMessage {"code":0, "deviceToken":…, "accessNodeURL":…}。注册成功后广播 REGISTRATION
 * （APPKEY、DEVICE_TOKEN、EXTRA_MESSAGE 为应答原文），反注册成功后广播 UNREGISTRATION。
 * <p>
 * 收消息：每隔一段时间 GET {accessNodeURL}?token=设备号&after=已收到的最大序列号，应答为
 * [{"msgId":序列号, "type":"message"|"notification", "content":消息原文}]，每条记入消息表并广播
 * MESSAGE_RECEIVED 或 NOTIFICATION_RECEIVED（APPKEY、EXTRA_MESSAGE 为 content，通知另带
 * long 型 EXTRA_NOTIFICATION_ID 为序列号）。广播只发给本应用。
 */
public class CloudPushManager extends Service {

    private static final String TAG = CloudPushManager.class.getSimpleName();

    /**
     * This is the pause after each failed attempt and between polls; a successful registration
     * skips it, so polling starts at once.
     */
    private static final long RETRY_INTERVAL = 5000;

    private Worker worker;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no extras to build a Worker from, and START_NOT_STICKY keeps
        // the system from restarting the service for this call.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        // Only one worker runs at a time, so the old one is told to stop before the new one
        // starts.
        stopWorker();
        worker = new Worker(getApplicationContext(), intent);
        worker.start();
        // If the process is killed, the system restarts the service with this same intent, so
        // registration and polling resume with the same extras.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        stopWorker();
        super.onDestroy();
    }

    private void stopWorker() {
        if (worker != null) {
            // Clearing the flag ends the loop at its next check, and the interrupt cuts a running
            // sleep short, which run treats as a stop.
            worker.running = false;
            worker.interrupt();
            worker = null;
        }
    }

    private static class Worker extends Thread {

        private final Context context;
        private final String appKey;
        private final String controlUrl;
        private final String uniqueId;
        private final String deviceToken;
        private final boolean unRegister;
        volatile boolean running = true;

        Worker(Context context, Intent intent) {
            super("CloudPushManager");
            this.context = context;
            this.appKey = intent.getStringExtra(SacaCloudPush.EXTRA_APPKEY);
            this.controlUrl = intent.getStringExtra(SacaCloudPush.EXTRA_CONTROL_URL);
            this.uniqueId = intent.getStringExtra(SacaCloudPush.EXTRA_IMEI);
            this.deviceToken = intent.getStringExtra(SacaCloudPush.EXTRA_DEVICE_TOKEN);
            this.unRegister = intent.getBooleanExtra(SacaCloudPush.EXTRA_UNREGISTER, false);
            // This only switches the shared CPLog.debug flag on; a later start without the extra
            // leaves it on.
            if (intent.getBooleanExtra(SacaCloudPush.EXTRA_DEBUG, false)) {
                CPLog.debug = true;
            }
        }

        @Override
        public void run() {
            // The flag is local to this run, so every new Worker registers again before it polls.
            boolean registered = false;
            while (running) {
                try {
                    if (!registered) {
                        registered = register();
                        // An unregister request is finished once the server accepts it, and the
                        // thread ends without polling.
                        if (registered && unRegister) {
                            return;
                        }
                        if (registered) {
                            continue;
                        }
                    } else {
                        // This is reached only after a successful registration; an exception here
                        // is logged and the loop sleeps and polls again without registering anew.
                        receive();
                    }
                } catch (IOException e) {
                    CPLog.e(TAG, "cloud push request failed: " + e);
                } catch (JSONException e) {
                    CPLog.e(TAG, "cloud push bad reply: " + e);
                }
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        private boolean register() throws IOException {
            RegInfo regInfo = new RegInfo(appKey, deviceToken, uniqueId, context.getPackageName());
            String reply = request(controlUrl, JsonUtil.toJson(regInfo));
            AckMessage ack = JsonUtil.fromJson(reply, AckMessage.class);
            // A null ack or a nonzero code counts as a refusal, and run retries after the pause.
            if (ack == null || ack.getCode() != 0) {
                CPLog.e(TAG, "register refused: " + reply);
                return false;
            }
            if (unRegister) {
                CommonUtil.setDeviceToken(context, null);
                send(new Intent(SacaCloudPush.ACTION_UNREGISTER_ID));
                return true;
            }
            // receive reads both values back from CommonUtil, so they must be stored before run
            // starts polling.
            CommonUtil.setDeviceToken(context, ack.getDeviceToken());
            CommonUtil.setConnectionURL(context, ack.getAccessNodeURL());
            CPLog.d(TAG, "registered: " + reply);
            Intent intent = new Intent(SacaCloudPush.ACTION_REGISTER_ID);
            intent.putExtra(SacaCloudPush.EXTRA_DEVICE_TOKEN, ack.getDeviceToken());
            intent.putExtra(SacaCloudPush.EXTRA_MESSAGE, reply);
            send(intent);
            return true;
        }

        private void receive() throws IOException, JSONException {
            CloudPushDatabaseManager db = CloudPushDatabaseManager.getInstance(context);
            String url = CommonUtil.getConnectionURL(context);
            // The code appends with & when the access node URL already has a query, and an empty
            // token is sent as an empty value. For example, a largest stored msgId of 41 gives
            // after=41, so only later messages are expected.
            url += (url.indexOf('?') < 0 ? "?" : "&") + "token="
                    + URLEncoder.encode(StringUtil.isEmpty(CommonUtil.getDeviceToken(context))
                    ? "" : CommonUtil.getDeviceToken(context), "UTF-8")
                    + "&after=" + db.getLastMsgId();
            JSONArray messages = new JSONArray(request(url, null));
            // Stopping the worker also stops the batch; messages not yet inserted are fetched
            // again, because after comes from the table.
            for (int i = 0; i < messages.length() && running; i++) {
                JSONObject message = messages.getJSONObject(i);
                // getLong and getString throw JSONException for an entry without msgId or content,
                // which drops the rest of the batch until the next poll.
                long msgId = message.getLong("msgId");
                String content = message.getString("content");
                Intent intent;
                if ("notification".equals(message.optString("type"))) {
                    intent = new Intent(SacaCloudPush.ACTION_NOTIFICATION_RECEIVED);
                    intent.putExtra(SacaCloudPush.EXTRA_NOTIFICATION_ID, msgId);
                } else {
                    intent = new Intent(SacaCloudPush.ACTION_MESSAGE_RECEIVED);
                }
                intent.putExtra(SacaCloudPush.EXTRA_MESSAGE, content);
                // The broadcast comes before the insert, and it is the insert that advances the
                // next poll's after value.
                send(intent);

                MessageTable row = new MessageTable();
                row.setMsgId(msgId);
                row.setAppKey(appKey);
                row.setContent(content);
                row.setReceiveTime(System.currentTimeMillis());
                row.setAck(1);
                row.setAckTime(System.currentTimeMillis());
                db.insert(row);
            }
        }

        private void send(Intent intent) {
            // Restricting the package keeps the broadcast inside this app, and every broadcast
            // carries the app key.
            intent.setPackage(context.getPackageName());
            intent.putExtra(SacaCloudPush.EXTRA_APPKEY, appKey);
            context.sendBroadcast(intent);
        }

        /** body 为 null 时 GET，否则 POST JSON；返回应答正文 */
        private static String request(String url, String body) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try {
                // The connection may take 15 s and reading the reply up to 60 s before an
                // IOException is thrown.
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(60000);
                if (body != null) {
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                }
                // Non-200 replies become an IOException, which run logs before retrying.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
                }
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) {
                    buf.write(b, 0, n);
                }
                in.close();
                return buf.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        }
    }
}
