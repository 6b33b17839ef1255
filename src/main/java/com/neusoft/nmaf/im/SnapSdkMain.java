/*
 * Runs the account login chain and the local logout and exit steps of the IM client. login works
 * on its own thread: it posts the credentials and device token, then follows the IM OAuth
 * redirects. Only when the last redirect succeeds does it open the IM socket through
 * connectImSocket, whose listener ends in onLoginSuccess or an error callback. Failures along the
 * way are reported through UIEventManager.sendErrorCallBack with code -1. The fields t1 and sumt
 * are timing state that login resets and printRunTime advances at each step.
 */
package com.neusoft.nmaf.im;

import android.content.Context;
import android.util.Log;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapSdkMain {

    private static SnapSdkMain instance;

    public static SnapSdkMain getInstance() {
        if (instance == null) {
            instance = new SnapSdkMain();
        }
        return instance;
    }


    private SnapSdkMain() {

    }

    /**
     * Resetting the timers here makes each printRunTime log measure from the start of this login.
     */
    public void login(final String userId, final String password, final SnapCallBack callback) {
        t1 = System.currentTimeMillis();
        sumt = 0;
        // All HTTP calls below are synchronous, so they run on this new thread, and results go
        // back through UIEventManager callbacks.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final RequestParams params = new RequestParams();
                params.put("username", userId);
                params.put("password", password);
                String deviceId = SnapUtils.getDeviceToken(SnapApplication.getApplication());
                params.put("devId", deviceId);
                final Map<String, Object> rtnData = new HashMap<String, Object>();
                Log.e("登录参数", "username:" + userId + " devId:" + deviceId);
                // Cookies are cleared before posting, so the login request carries no session from
                // an earlier login.
                SnapHttpClient.getClient().clearCookie();
                try {
                    boolean isHandled = false;
                    String rtn = SnapHttpClient.getClient().postSync(
                            UrlConstant.getMainMobileUrls() + "login", params);
                    // getInt and getString throw JSONException when code or msg is missing; the
                    // catch below turns that into the generic error.
                    JSONObject response = new JSONObject(rtn);
                    int code = response.getInt("code");
                    String msg = response.getString("msg");

                    Log.e("登录返回的数据", response.toString());
                    printRunTime("snap_main_login");

                    // rtnData is what onLoginSuccess later unpacks: the response, and the username
                    // and password used here.
                    rtnData.put("response", response);
                    rtnData.put("username", userId);
                    rtnData.put("password", password);
                    if (code == 0) {
                        String devId = MyJsonUtils.getString(response, "devId");
                        // Local messages are deleted only when the server returns a non-empty
                        // devId that differs from this device's token and a current user id is
                        // already stored. The deletion runs on its own thread, and login does not
                        // wait for it.
                        if (!NMafStringUtils.isEmpty(devId) && !NMafStringUtils.equals(devId, deviceId)
                                && NMafStringUtils.isNotEmpty(UserProfileManager.getInstance().getCurrentUserId())) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SnapDBManager.getInstance(SnapApplication.context).deleteAllMessages();
                                }
                            }).start();
                        }
                        // 登录Im
                        rtn = ImHelper.getImHttpClient().getSync(UrlConstant.getImLoginUrl());
                        printRunTime("oauth_1");

                        JSONObject response1 = new JSONObject(rtn);

                        Log.e("登录Im的返回", response1.toString());

                        // Only a -2 code with a redirectUrl moves the chain forward; any other IM
                        // login code leaves isHandled false and ends in the generic error.
                        if (MyJsonUtils.getString(response1, "code").equals("-2")) {
                            JSONObject jsonObject = response1.getJSONObject("result");
                            Log.e("请求Im的返回的url", jsonObject.getString("redirectUrl"));
                            String redUrl = jsonObject.getString("redirectUrl");
                            // The first redirect is posted with the main SnapHttpClient, and the
                            // second is fetched with the IM client.
                            rtn = SnapHttpClient.getClient().postSync(redUrl);
                            printRunTime("oauth_2");
                            JSONObject response2 = new JSONObject(rtn);
                            Log.e("登录rtn", response2.toString());
                            if (response2.getString("code").equals("0")) {
                                redUrl = response2.getJSONObject("result").getString("redirectUrl");
                                rtn = ImHelper.getImHttpClient().getSync(redUrl);
                                printRunTime("oauth_3");
                                Log.e("登录下一个url", new JSONObject(rtn).toString());
                                // 开始登录IM操作
                                isHandled = true;
                                // isHandled is set just before this call, so the generic error
                                // below is skipped and the outcome now comes from the socket
                                // listener.
                                connectImSocket(callback, rtnData);
                            }
                        }


                    } else {
                        isHandled = true;
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, msg);

                    }
                    // The generic error is sent only when neither the socket branch nor the
                    // non-zero login code handled the result.
                    if (!isHandled) {
                        UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录出错啦");
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                    UIEventManager.getInstance().sendErrorCallBack(callback, -1, "登录出错啦");
                }
            }
        });
        thread.start();

    }

    /**
     * For example, if login starts at 1000 ms and the first mark comes at 1300 ms, it logs
     * gap=300,sum=300; a second mark at 1500 ms logs gap=200,sum=500.
     */
    private long t1, t2, sumt;

    private void printRunTime(String key) {
        t2 = System.currentTimeMillis();
        long tgap = t2 - t1;
        sumt += tgap;
        t1 = t2;
        Log.d("snap_im_time", "[" + key + "]: gap=" + tgap + ",sum=" + sumt);
    }

    /**
     * Blocks on a POST with the supplied id; an IOException is only printed, so the caller is
     * never told the upload failed.
     */
    public static void uploadDeviceTokenSync(String deviceId) {
        RequestParams param1 = new RequestParams();
        Log.i("snap_im", "upload_device_id:" + deviceId);
        param1.put("deviceId", deviceId);
        param1.put("deviceType", SnapUtils.getDeviceType());
        String url = UrlConstant.getImUrl() + "device/id/save";
        try {
            String response = ImHelper.getImHttpClient().postSync(url, param1);
            Log.i("snap_im", "upload_device_id:" + response);
        } catch (IOException e) {
            e.printStackTrace();
        }


    }
    /**
     * Same request as the overload above, but it reads the id from this device's token.
     */
    public static void uploadDeviceTokenSync() {
        RequestParams param1 = new RequestParams();
        String deviceId = SnapUtils.getDeviceToken(SnapApplication.getApplication());
        Log.i("snap_im", "upload_device_id:" + deviceId);
        param1.put("deviceId", deviceId);
        param1.put("deviceType", SnapUtils.getDeviceType());
        String url = UrlConstant.getImUrl() + "device/id/save";
        try {
            String response = ImHelper.getImHttpClient().postSync(url, param1);
            Log.i("snap_im", "upload_device_id:" + response);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * data must be the map built in login. Failures while saving the profile, auto-login flag or
     * password are printed, and the success callback is still sent with the same map.
     */
    private void onLoginSuccess(SnapCallBack callback, Object data) {
        try {
            Map<String, Object> rtnData = (Map<String, Object>) data;
            JSONObject response = (JSONObject) rtnData.get("response");
            UserProfileManager.getInstance().updateCurrentUserInfo(response.getJSONObject("result").toString());
            UserProfileManager.getInstance().setAutoLogin(true);
            Log.e("保存的用户名", "用户名:" + rtnData.get("username"));
            UserProfileManager.getInstance().setLastPassword(rtnData.get("password").toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        UIEventManager.getInstance().sendSuccessCallBack(callback, data);
        printRunTime("imSocket_Success");
    }


    private void connectImSocket(final SnapCallBack callback, final Object data) {
        // The connection flags are set before connecting: no automatic retry, marked as logged in,
        // not connecting.
        ImHelper.setDoRetryConn(false);
        ImHelper.setImLogined(true);
        ImHelper.setImConnecting(false);
        // Each handler removes the listener on its first event, so later connection events on the
        // shared ImProvider do not run these login callbacks again.
        ImListener imListener = new ImListener() {
            @Override
            public void connectSuccess(String msg) {
                ImProvider.getInstance().removeImListener(this);
                uploadDeviceTokenSync();
                onLoginSuccess(callback, data);
            }

            @Override
            public void connectError(Exception e) {
                Log.e("wm_websocket", e.toString());
                ImProvider.getInstance().removeImListener(this);
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, "IM长连接建立失败");
            }

            @Override
            public void connectClosed(int code, String reason, boolean remote) {
                ImProvider.getInstance().removeImListener(this);
                UIEventManager.getInstance().sendErrorCallBack(callback, -1, "IM长连接建立失败");
            }
        };
        ImProvider.getInstance().addImListener(imListener);

        ImHelper.connectToIm(false);


    }


    /**
     * Codes sent to the callback: server code 0 gives onSuccess with the response, any other code
     * gives -3 with the response text, a JSON error gives -1 and an HTTP failure gives -2. A null
     * callback makes every outcome silent.
     */
    public void logout(final SnapCallBack callback) {
        JsonHttpResponseHandler res = new JsonHttpResponseHandler() {
            boolean handled = false;

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if ("0".equals(response.getString(
                            "code"))) {
                        if (callback != null) {
                            handled = true;
                            callback.onSuccess(response);
                        }
                    } else {
                        if (callback != null) {
                            handled = true;
                            callback.onError(-3, response.toString());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        handled = true;
                        callback.onError(-1, e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                if (callback != null) {
                    handled = true;
                    callback.onError(-2, error.getMessage());
                }
            }
        };
        SnapHttpClient.post("logout", res);
    }

    public void doLocalLogoutUser() {
        // Logs out on the device only, without a server call: cookies are cleared, the Login
        // preference is set to NO, then the IM connection is closed, marked as logged out and its
        // topics are cleared.
        SnapHttpClient.clearCookie();
        // the sibling apps' sign-on (OauthActivity) asks for a name and password again
        SnapApplication.getApplication().getSharedPreferences("neusoft-login", Context.MODE_PRIVATE).edit().putString("Login", "NO").commit();
        ImHelper.closeImConnection();
        ImHelper.setImLogined(false);

        ImProvider.getInstance().clearAllTopics();

    }

    /**
     * Unlike doLocalLogoutUser, this does not call clearCookie, setImLogined or change the Login
     * preference. It closes the connection, turns off retry and clears the topics.
     */
    public void doLocalExitApp() {
        ImHelper.closeImConnection();
        ImHelper.setDoRetryConn(false);
        ImProvider.getInstance().clearAllTopics();
    }

}
