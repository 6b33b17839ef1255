/*
 * Drives the IM WebSocket connection held by the ImProvider singleton: opening it, closing it,
 * retrying after drops and registering chat-start handlers. Connection state is four flags in a
 * SharedPreferences file: logged in, may reconnect, connecting and tries left. They are written
 * with commit, which stores them before the setter returns. A connect goes through doConnectToIM,
 * which refuses when logged out or already connecting and otherwise gives the IM-path cookies to a
 * fresh provider session. After setIsImConnected(false), a background thread retries while
 * isDoRetryConn allows, spending one try each time until a success refills the count.
 */
package com.neusoft.nmaf.im;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.SnapService;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class ImHelper {
    /**
     * 最大重连次数
     */
    private final static int MAX_TRY_COUNT = 5;
    /**
     * Name of the SharedPreferences file that holds the four flags below.
     */
    private static final String IM_SHARE_PREF_STORE_KEY = "snap_im_config";
    private static final String IM_KEY_IS_LOGIN = "im_is_login";
    private static final String IM_KEY_IS_CAN_RE_CONN = "im_can_re_conn";
    private static final String IM_KEY_IS_CONNECTING = "im_connecting";
    private static final String IM_KEY_CURRENT_TRY_COUNT = "im_current_try_count";

    private static SharedPreferences sp = null;

    /**
     * Synchronized on the ImHelper class, so callers of this method and of the no-argument
     * overload never run doConnectToIM at the same time. Calling doConnectToIM directly skips that
     * lock.
     */
    public static synchronized void connectToIm(boolean isReconnect) {
        doConnectToIM(isReconnect);
    }

    public static void closeImConnection() {
        doCloseImConnection();
    }

    /**
     * An empty type or id, or a type other than user, group or security, registers nothing.
     */
    public static void subChatStartHandler(final String chatType, final String id) {
        if (NMafStringUtils.isEmpty(chatType) || NMafStringUtils.isEmpty(id)) {

            // 种类或ID为空时不订阅
        } else {
            final ImProvider provider = ImProvider.getInstance();
            if (NMafStringUtils.equals(chatType, MessageType.MSG_USER)) {
                /*
                 * 单人聊天
				 */
                final String targetUserId = id;

                // One-shot handler: it is added rather than subscribed. It removes itself once a
                // message arrives whose destination equals the chat-start topic plus the target
                // user id, the same key unSub returns.
                IMessageHandler startChatHandler = new IMessageHandler() {

                    @Override
                    public String unSub() {
                        Log.d("Chat-Single", "单人莱特unsub///" + "/");
                        return Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetUserId;
                    }

                    @Override
                    public void handlMessage(String message) {

                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {
                        Log.d("单人聊天", "Starting...");
                        Log.e("wm_tag", "Start chat");
                        if (message.getDestination().equals(Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetUserId))
                            provider.removeHandler(Constant.Topic.MOBILE_CHAT_START, targetUserId);

                    }
                };
                provider.addHandler(startChatHandler);

            } else if (NMafStringUtils.equals(chatType, MessageType.MSG_GROUP)) {
                /*
                 * 群组聊天
				 */
                final String targetDeptId = id;
                List<String> params = new ArrayList<String>();
                params.add(targetDeptId);
                // Subscribes to the group chat-start topic with the dept id as its only parameter;
                // incoming messages are ignored.
                provider.subscribe(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(), params, new IMessageHandler() {

                    @Override
                    public String unSub() {
                        return Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr() + targetDeptId;
                    }

                    @Override
                    public void handlMessage(String message) {

                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {

                    }
                });

            } else if (NMafStringUtils.equals(chatType, MessageType.MSG_SECURITY)) {
                /*
                 * 密聊
				 */
                final String securityId = id;
                // Subscribes to the security chat app with no parameters; unSub keys the handler
                // by the app string plus the chat id.
                provider.subscribe(Constant.App.SECURITY_CHAT_OPEN.getAppStr(), null, new IMessageHandler() {

                    @Override
                    public String unSub() {
                        return Constant.App.SECURITY_CHAT_OPEN.getAppStr() + securityId;
                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {

                    }

                    @Override
                    public void handlMessage(String message) {

                    }
                });
            }

        }
    }

    public static AsyncHttpClient getImHttpClient() {
        return SnapHttpClient.getClient();
    }

    /**
     * Returns a new list, possibly empty, holding only the cookies whose path equals the IM cookie
     * path; cookies with no path are left out.
     */
    public static List<Cookie> getWebSocketCookies() {
        CookieStore cookieStore = SnapHttpClient.getClient().getCookieStore();
        List<Cookie> rtn = new ArrayList<Cookie>();
        List<Cookie> allCookies = cookieStore.getCookies();
        String imCookiePath = UrlConstant.getImCookiePath();
        Log.e("snap_im", "imCookiePath:" + imCookiePath);
        for (Cookie c : allCookies) {
            if (imCookiePath.equals(c.getPath())) {
                rtn.add(c);
                Log.e("snap_im_cookie", "websocket_cookie:" + c);
            }
        }
        return rtn;
    }

    /**
     * true refills the try count. false closes the provider and, if isDoRetryConn allows, starts
     * one background retry.
     */
    public static void setIsImConnected(boolean isConnect) {
        if (isConnect) {
            setCurrentTryCount(MAX_TRY_COUNT);// 重置当前重试次数
        } else {
            final ImProvider provider = ImProvider.getInstance();
            provider.close();
            if (isDoRetryConn()) {
                // Waits one second and then checks isDoRetryConn again, since the state may change
                // during the wait. With 5 tries left, five drops in a row without a success bring
                // the count to 0 and stop retries.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int currTryCount = getCurrentTryCount();
                        if (isDoRetryConn()) {
                            ImHelper.connectToIm(true);
                            Log.i("snap_im", "try reconnect the im: count=" + currTryCount);
                            // Lowered after the connect call, from the value read before it.
                            setCurrentTryCount(currTryCount - 1);
                        } else {
                            Log.i("snap_im", "no need reconnect the im for: count=" + currTryCount + " ,isNetworkAvailable=" + CheckNetUtil.isNetworkAvailable()
                                    + " isImLogined():" + isImLogined() + "  IS_CONNECTED:" + isImConnected()
                                    + " isconnecting:" + ImProvider.getInstance().isWebSocketConnecting());
                        }
                    }
                }.start();
            }

        }
    }

    /**
     * 是否已连接，不重连
     */
    public static boolean isImConnected() {
        return isImConnected(false);
    }

    /**
     * @param reconnect 如果连接不上是否重连
     * @return 是否已连接
     */
    public static boolean isImConnected(boolean reconnect) {
        // Read before any reconnect starts, so a disconnected call with reconnect true still
        // returns false.
        boolean isConnect = ImProvider.getInstance().isWebSocketConnected();
        if (reconnect) {
            if (!isConnect && isDoRetryConn()) {
                // A fresh connect refills the try count.
                connectToIm(false);
            }
        }
        return isConnect;
    }

    public static synchronized void connectToIm() {
        connectToIm(false);
    }

    /**
     * Checks in order: logged in, then not already connecting. A reconnect must then pass
     * isDoRetryConn; a fresh connect instead refills the count to MAX_TRY_COUNT.
     */
    public static void doConnectToIM(boolean isReconnect) {

        // Broadcast before any check, so listeners get it even when the method returns early.
        UIEvent event = new UIEvent();
        event.setType(UIEventType.WebSocketStartConn);
        UIEventManager.getInstance().broadcast(event);
        Log.d("wm_init", " websocketstartconn");

        Log.i("snap_im", "in ImHelper.connectToIm(" + isReconnect + ")");
        if (!isImLogined()) {
            Log.i("snap_im", "ImHelper.connectToIm() imLogined=false,then no need reconnect!");
            return;
        }

        if (isImConnecting()) {
            Log.i("snap_im", "ImHelper.connectToIm() isWebSocketConnecting=true,the no need reconnect!");
            return;
        }

        if (isReconnect) {

            if (!isDoRetryConn()) {
                Log.i("snap_im", "ImHelper.connectToIm() isDoRetryConn=false,then no need reconnect!");
                return;
            }
        } else {
            setCurrentTryCount(MAX_TRY_COUNT);
        }
        Log.i("snap_im", "start connectToIm...");

        // Set before the session opens, so overlapping calls stop at the isImConnecting check;
        // this method never clears it.
        setImConnecting(true);

        SnapApplication.getApplication();

        List<Cookie> cookies = getWebSocketCookies();
        if (cookies == null) {
            Log.e("snap_im", "ImHelper->connectToIm cookies is null!");
        } else {
            ImProvider provider = ImProvider.getInstance();
            if (provider != null) {
                // Any earlier session is closed before init receives the cookies and a new
                // connection opens.
                provider.close();
            }
            provider.init(cookies);
            provider.openconnection();
        }
    }

    /**
     * Clears the reconnect flag first, so isDoRetryConn returns false and no automatic retry
     * starts until the flag is set again.
     */
    public static void doCloseImConnection() {
        setDoRetryConn(false);
        Log.i("snap_im", "ImHelper.closeImConnection()");
        ImProvider provider = ImProvider.getInstance();
        provider.close();
    }

    public static boolean isImLogined() {
        return getShareRef().getBoolean(IM_KEY_IS_LOGIN, false);
    }

    private static SharedPreferences getShareRef() {
        if (sp == null) {
            int mode = Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS;
            sp = SnapApplication.getApplication()
                    .getSharedPreferences(IM_SHARE_PREF_STORE_KEY, mode);
        }
        return sp;
    }

    public static int getCurrentTryCount() {
        // MAX_TRY_COUNT when nothing has been stored yet.
        return getShareRef().getInt(IM_KEY_CURRENT_TRY_COUNT, MAX_TRY_COUNT);
    }

    public static void setCurrentTryCount(int num) {
        SharedPreferences sp = getShareRef();
        sp.edit().putInt(IM_KEY_CURRENT_TRY_COUNT, num).commit();
    }

    public static boolean isImConnecting() {
        boolean conn = getShareRef().getBoolean(IM_KEY_IS_CONNECTING, false);
        return conn;
    }

    public static void setImConnecting(boolean b) {
        SharedPreferences sp = getShareRef();
        sp.edit().putBoolean(IM_KEY_IS_CONNECTING, b).commit();
    }

    public static void setImLogined(boolean isImLogined) {
        Context context = SnapApplication.getApplication();
        SharedPreferences sp = getShareRef();
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(IM_KEY_IS_LOGIN, isImLogined);
        editor.commit();

        // Logging out stops SnapService and closes and discards the provider singleton; logging in
        // only stores the flag.
        if (!isImLogined && ImProvider.getInstance() != null) {
            // 停止IM服务
            Intent intent = new Intent(context, SnapService.class);
            context.stopService(intent);

            ImProvider.getInstance().close();
            ImProvider.clearInstance();
        }
    }

    /**
     * The stored flag is only a starting point. Being connected, already connecting, logged out or
     * offline, or out of tries, each force false.
     */
    public static boolean isDoRetryConn() {
        // Logged in, online, not connecting, with the flag true but 0 tries left, still gives
        // false.
        boolean rtn = getShareRef().getBoolean(IM_KEY_IS_CAN_RE_CONN, false);
        if (isImConnected()) {
            rtn = false;
        } else if (isImConnecting()) {
            rtn = false;
        } else if (!isImLogined()) {
            rtn = false;
        } else if (!CheckNetUtil.isNetworkAvailable()) {
            rtn = false;
            Log.e("snap_im", "isDoRetryConn()=false for network unAvailable");
        } else if (getCurrentTryCount() <= 0) {
            rtn = false;
        }
        Log.i("snap_im", "isDoRetryConn:" + rtn);
        return rtn;
    }

    public static void setDoRetryConn(boolean b) {
        SharedPreferences sp = getShareRef();
        sp.edit().putBoolean(IM_KEY_IS_CAN_RE_CONN, b).commit();
    }

}
