/*
 * Shows a splash advert after a two-step sign-in, then sends the user to the next screen based on
 * the role and first-login state the server returns. A worker thread runs doAppAuthSync, and its
 * result reaches the main thread only through mHandler. Message 2 runs getData, which fetches the
 * advert and role data, stores the role, may create a service group for role 3, and shows the
 * image through initImg. When the image loads, a Timer posts message 3 after the advert duration
 * and changePage opens the target screen. Message 4 and a failed fetch log the user out, wipe
 * cached contacts and groups, and return to the login page.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnNetMethod;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertActivity extends NmafFragmentActivity {

    private CircleImageView AdvertImg;
    /**
     * Private preferences file where getData commits the role under PingAnUtils.Role; the editor
     * below is kept and reused for that write.
     */
    private SharedPreferences DataBase;
    private SharedPreferences.Editor editor;

    private ImProvider imProvider;
    ImageLoader imageLoader;
    DisplayImageOptions options;
    /**
     * Member ids for the IM group request, with the current user first; the same list is rebuilt
     * into the reply destination string to match the answer.
     */
    private List<String> params;

    /**
     * Created on each successful image load and released by cancelTimer.
     */
    private TimerTask task;
    private Timer timer;
    /**
     * Returns the advert (path and duration in seconds) together with the user's role, firstLogin
     * flag, organisation and team data.
     */
    String AdUrl = PingAnUtils.Url_PingAn + "AdInfo/adInfo/getMaxUpdTimeAdInfo";
    /**
     * Receives GroupId, GroupName and CreateId after a service group is known or created.
     */
    String upGroup = PingAnUtils.Url_PingAn + "AdInfo/adInfo/creategroup";
    /**
     * Comes from the server: 0 leads to ExpertActivity, 1 to PerfectInfActivity, and 2 or more to
     * the password screen for roles 2 and 4 and to MainTabActivity for the other roles.
     */
    private int firstLogin = 0;

    /**
     * Created while the activity is constructed, so it runs on the main thread; the worker thread,
     * the Timer thread and network callbacks post here so that UI work and screen changes happen
     * on the main thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    upGroup();
                    break;
                case 2:
                    getData();
                    break;
                case 3:
                    changePage();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), "获取角色信息失败,请重新登录", Toast.LENGTH_SHORT).show();
                    logoutRequest();
                    overridePendingTransition(R.anim.fade_in,
                            android.R.anim.fade_out);
                    finish();
                    break;
            }
        }
    };
    /**
     * Filled either from groupInfo in getData or from a group-creation reply; changePage forwards
     * them for roles 3 and 4, and upGroup uploads them.
     */
    private String GroupId = "";
    private String GroupName = "";
    private String CreateId = "";
    private String orgName = "";
    private int Role = 1;
    /**
     * 0 means a role 3 or 4 user has no team yet; any other value means groupInfo is present.
     */
    private int ExistGroup = 1;
    /**
     * Set once group creation and the group upload succeed.
     */
    private boolean isCreateSuc = false;
    private boolean isLoadSuc = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_advert);

        DataBase = getSharedPreferences(PingAnUtils.PingAnShare, Context.MODE_PRIVATE);
        editor = DataBase.edit();
        // Both DAOs are needed later by doAfterLogout, which deletes all their rows.
        mGroupsDao = new GroupsDao(getActivity());
        mContactsDao = new ContactsDao(getActivity());
        AdvertImg = (CircleImageView) findViewById(R.id.advert);
        // Signs in to the PingAn platform off the UI thread; success reloads the advert data
        // (message 2), a failure logs out (message 4).
        new Thread(new Runnable() {
            @Override
            public void run() {
                doAppAuthSync(PingAnNetMethod.appid, PingAnUtils.Url_PingAn);
            }
        }).start();
        // Any stored company token longer than one character is replaced with "1".
        if ((SnapApplication.getApplication().getComToken()).length() > 1) {
            SnapApplication.getApplication().setComToken("1");
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending advert timer and drops a queued message 3, so a page switch cannot start
        // another activity after this one is destroyed.
        cancelTimer();
        mHandler.removeMessages(3);
        super.onDestroy();
    }

    /**
     * Commits an ImFragment into the advert_fragment container; the commit runs asynchronously on
     * the main thread.
     */
    private void initFragment() {
        Log.e("初始化imfragment", "角色大于1的时候");
        ImFragment imFragment = new ImFragment();
        //获取Fragment的管理者
        FragmentManager fragmentManager = getSupportFragmentManager();
        //开启事务处理
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        //把碎片加到事务中
        transaction.add(R.id.advert_fragment, imFragment);
        transaction.commit();
    }

    /**
     * Blocking: makes two synchronous HTTP calls. Success posts message 2 and any exception posts
     * 4. Any other login code, or a failed app login, also posts 4. The returned value is always false.
     */
    public boolean doAppAuthSync(String appid, final String appurl) {
        boolean rtn = false;
        try {
            AsyncHttpClient client = SnapHttpClient.getClient();
            RequestParams params = new RequestParams();
            // 1.先获取token code:0成功
            params.put("appId", appid);
            Log.e("请求snap_main: ", UrlConstant.getMainUrls() + "app/login");
            // getSync blocks until the response arrives, which is why this method runs on a worker
            // thread.
            String rtnStr = client.getSync(UrlConstant.getMainUrls() + "app/login", params);
            JSONObject rtnJson = new JSONObject(rtnStr);
            // A code of "0" from the main server means a token was issued in data.token.
            if (NMafStringUtils.equals(MyJsonUtils.getString(rtnJson, "code"), "0")) {
                // 2.再用token请求应用登录
                String token = MyJsonUtils.getString(rtnJson.getJSONObject("data"), "token");
                RequestParams params1 = new RequestParams();
                params1.add("token", token);
                Log.e("请求的数据", "Url:" + appurl + "app/login");
                // The token is exchanged for a session on the server passed as appurl.
                String postRtnStr = client.postSync(appurl + "app/login", params1);
                Log.e("snap_app返回的数据", postRtnStr);
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(new JSONObject(postRtnStr), "code"))) {
                    mHandler.sendEmptyMessage(4);
                    return rtn;
                }

                // Records that this login succeeded (flag 1) and when, on the application object.
                SnapApplication.getApplication().setPingAnLogin(1);
                SnapApplication.getApplication().setPingAnLoginTime(PingAnUtils.getTimeStamp());

                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            } else {
                mHandler.sendEmptyMessage(4);
            }
        } catch (Exception e) {
            Log.e("验证token失败", "验证token失败");
            Message msg = new Message();
            msg.what = 4;
            mHandler.sendMessage(msg);
        }

        return rtn;
    }

    private void getData() {
        RequestParams params = new RequestParams();
        Log.e("广告url", AdUrl);
        // Asynchronous post; the callbacks below decide whether to show the advert or log out.
        SnapHttpClient.pinganpost(AdUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    Log.e("广告的数据", response.toString());
                    String status = response.getString("code");
                    if (PingAnUtils.isNetSuccess(status)) {
                        JSONObject obj = response.getJSONObject("data");
                        JSONObject objad = obj.getJSONObject("adinfo");
                        // adLoadTime is in seconds and is multiplied as a long; for example 5
                        // gives 5000 ms of display time.
                        int i = objad.getInt("adLoadTime");
                        long loadTimeMs = new Long(i) * 1000L;
                        String url = objad.getString("adPath");
                        String roleTemp = obj.getString("role");
                        Role = Integer.parseInt(roleTemp);

                        // orgName is read only for roles above 2; createGroupHttp uses it to name
                        // the service group.
                        if (Role > 1 && Role > 2)
                            orgName = obj.getString("orgName");
                        SnapApplication.getApplication().setPingAnRole(Role);
                        editor.putInt(PingAnUtils.Role, Role);
                        editor.commit();
                        // Consumed later by changePage to pick the next screen.
                        firstLogin = Integer.parseInt(obj.getString("firstLogin"));

                        // Only roles 3 and 4 carry team data; existTeam decides whether a group
                        // must be created or is already described in groupInfo.
                        if (Role == 3 || Role == 4) {

                            String exist = obj.getString("existTeam");
                            ExistGroup = Integer.parseInt(exist);
                            if (ExistGroup == 0) {
                                if (Role == 3) {
                                    JSONArray arr = obj.getJSONArray("productMgrs");
                                    Log.e("创建群组", "创建群组: " + arr.length());
                                    StringBuffer sb = new StringBuffer();
                                    for (int i1 = 0; i1 < arr.length(); i1++) {
                                        // Joins the ids with a trailing comma; for example
                                        // ["a","b"] becomes "a,b," before the trailing comma is
                                        // removed.
                                        sb.append(arr.get(i1).toString() + ",");
                                    }

                                    // A group is created only when productMgrs is non-empty; the
                                    // substring drops the trailing comma.
                                    if (sb.length() > 0) {
                                        createGroupHttp(sb.substring(0, sb.length() - 1).toString());
                                    }
                                    initImg(loadTimeMs, url);
                                } else if (Role == 4) {
                                    initImg(loadTimeMs, url);
                                }
                            } else {
                                // An existing team supplies its id, name and creator directly, so
                                // no group is created.
                                JSONObject objgr = obj.getJSONObject("groupInfo");
                                GroupId = objgr.getString("groupid");
                                GroupName = objgr.getString("groupname");
                                CreateId = objgr.getString("creatorid");
                                initImg(loadTimeMs, url);
                            }
                        } else if (Role == 2 || Role == 1) {
                            Log.e("获取图片", "角色: " + Role);
                            initImg(loadTimeMs, url);
                        } else {
                            mHandler.sendEmptyMessage(4);
                        }

                    } else {
                        mHandler.sendEmptyMessage(4);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(getApplicationContext(), "获取角色信息失败,请重新登录", Toast.LENGTH_SHORT).show();
                logoutRequest();
                overridePendingTransition(R.anim.fade_in,
                        android.R.anim.fade_out);
                finish();
                super.onFailure(error, content);
            }
        });

    }

    /**
     * Shows the advert image and, once loaded, waits time milliseconds before changePage runs;
     * empty or failed URLs show the bundled start-page drawable, and images are cached on disk and
     * faded in over 300 ms.
     */
    public void initImg(final long time, String imgUrl) {
        Log.e("图片地址", imgUrl);
        AdvertImg.setVisibility(View.VISIBLE);
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.startpageimage)
                .showImageOnFail(R.drawable.startpageimage).resetViewBeforeLoading()
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.ARGB_8888).displayer(new FadeInBitmapDisplayer(300))// 淡入
                .build();
        imageLoader.displayImage(imgUrl, AdvertImg, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view,
                                          Bitmap loadedImage) {
                // The timer starts only after the image has loaded, so the advert duration counts
                // from when the image is shown, not from the request.
                timer = new Timer();
                task = new TimerTask() {

                    @Override
                    public void run() {
                        Log.e("跳转页面", "广告时长:" + time);
                        // 需要做的事:发送消息
                        Message msg = mHandler.obtainMessage();
                        msg.what = 3;

                        mHandler.sendMessage(msg);
                    }
                };
                // One-shot: after time ms the Timer thread posts message 3, which runs changePage
                // on the main thread.
                timer.schedule(task, time);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
                super.onLoadingFailed(imageUri, view, failReason);
                Log.e("图片获取失败", "跳走");
                // A failed load skips the wait and leaves the screen at once.
                changePage();
            }
        });
    }

    /**
     * Null checks let this run more than once; changePage and onDestroy both call it.
     */
    private void cancelTimer() {
        if (task != null) {
            task.cancel(); // 将原任务从队列中移除
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Role 1 always goes to MainTabActivity whatever firstLogin is. For other roles, firstLogin
     * picks the target; for example, Role 3 with firstLogin 1 opens PerfectInfActivity with role 3
     * plus the group extras.
     */
    private void changePage() {
        cancelTimer();

        if (Role == 1) {
            Intent intent = new Intent(AdvertActivity.this, MainTabActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.fade_in,
                    android.R.anim.fade_out);
            finish();
        } else {
            Intent intent = new Intent();
            if (firstLogin < 2) {
                if (firstLogin == 0) {
                    intent.setClass(AdvertActivity.this, ExpertActivity.class);
                } else if (firstLogin == 1) {
                    intent.setClass(AdvertActivity.this, PerfectInfActivity.class);
                    intent.putExtra("role", Role);
                }
                // Only roles 3 and 4 carry group extras, and only on the first-login screens.
                if ((Role == 3 || Role == 4)) {
                    intent.putExtra("GroupId", GroupId);
                    intent.putExtra("GroupName", GroupName);
                    intent.putExtra("CreateId", CreateId);
                }
            } else {
                // Roles 2 and 4 go to ChangePsdActivity with from=2; the other roles to MainTabActivity.
                if (Role == 2 || Role == 4) {
                    intent.setClass(AdvertActivity.this, ChangePsdActivity.class);
                    intent.putExtra("from", 2);
                } else {
                    intent.setClass(AdvertActivity.this, MainTabActivity.class);
                }
            }
            startActivity(intent);
            AdvertActivity.this.overridePendingTransition(R.anim.fade_in,
                    android.R.anim.fade_out);
        }

        // Closes the advert screen after starting the next activity.
        finish();
    }

    /**
     * Requests an IM group with the current user plus every id in arr, then listens on the
     * create-group topic for the reply.
     */
    private void createGroup(JSONArray arr) {
        Log.e("创建群组", "创建群组");

        imProvider = ImProvider.getInstance();
        params = new ArrayList<>();
        params.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        try {
            for (int i = 0; i < arr.length(); i++) {
                params.add(arr.get(i).toString());
            }
        } catch (JSONException e) {
            Toast.makeText(getApplicationContext(), "创建客户经理群组失败", Toast.LENGTH_SHORT).show();
        }

        imProvider.subscribe(Constant.Topic.CREATE_GROUP.getTopicStr(),
                params, new IMessageHandler() {
                    @Override
                    public String unSub() {
                        return Constant.Topic.CREATE_GROUP.getTopicStr()
                                + CommonUtils.List2String(params);
                    }

                    @Override
                    public void handlMessage(String message) {
                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {

                        // Replies are matched by destination, which is the topic string plus the
                        // same params list that was subscribed.
                        if (message.getDestination().equals(
                                Constant.Topic.CREATE_GROUP.getTopicStr()
                                        + CommonUtils.List2String(params))) {
                            // A code of -1 shows the server's message as a toast; any other code
                            // is treated as success.
                            if (Integer.parseInt(message.getData().getCode()) == -1) {
                                Message msg = new Message();
                                msg.obj = message.getData().getMsg();
                                Toast.makeText(AdvertActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                            } else {
                                Log.e("createGroup", "创建客户经理群组成功");


                                GroupId = message.getData().getDiscussionGroupId().toString().trim();
                                GroupName = message.getData().getDiscussionGroupName().toString().trim();

                                CreateId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId().toString().trim();
                                isCreateSuc = true;
                                Message msg = new Message();
                                msg.what = 1;
                                // Routes the upload through message 1, so upGroup runs on the main
                                // thread.
                                mHandler.sendMessage(msg);
                            }
                        }
                    }
                });
    }

    /**
     * Creates the service group over HTTP: the current user is the creator, ids is the
     * comma-joined productMgrs list, type is "1" and the name is orgName plus a fixed suffix.
     */
    private void createGroupHttp(String ids) {
        Log.e("利用http接口创建群组", "群组ids：" + ids);
        RequestParams params = new RequestParams();
        params.put("creatorId",
                UserProfileManager.getInstance().
                        getCurrentUserInfo().getUserId().toString().trim());
        params.put("ids", ids);
        params.put("type", "1");
        params.put("groupName", orgName + "-服务群");
        SnapHttpClient.pinganpost(UrlConstant.getImUrl() + "api/group/create", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        Log.e("利用http接口创建群组", "返回:" + response);

                        try {
                            String status = response.getString("code");
                            // On success the group id and name come from data, the creator is the
                            // current user, and the group is uploaded right away; a non-success
                            // code does nothing further.
                            if (PingAnUtils.isNetSuccess(status)) {
                                JSONObject obj = response.getJSONObject("data");
                                GroupId = obj.getString("discussionGroupId");
                                GroupName = obj.getString("discussionGroupName");
                                CreateId = UserProfileManager.getInstance().
                                        getCurrentUserInfo().getUserId().toString().trim();
                                isCreateSuc = true;
                                upGroup();
                            }
                        } catch (JSONException e) {

                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        Toast.makeText(getApplicationContext(), "创建群组信息失败", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sends the current GroupId, GroupName and CreateId to the upGroup endpoint; it does not
     * affect navigation.
     */
    private void upGroup() {

        RequestParams params = new RequestParams();
        params.put("groupid", GroupId);
        params.put("groupname", GroupName);
        params.put("creatorid", CreateId);
        // Logs the upGroup URL field, which has the same name as this method.
        Log.e("上传群组信息", upGroup);
        SnapHttpClient.pinganpost(upGroup, params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        super.onSuccess(statusCode, response);

                        try {
                            String status = response.getString("code");
                            if (PingAnUtils.isNetSuccess(status)) {
                                Log.e("上传群组信息成功", "跳转页面");
                                isLoadSuc = true;
                            }
                        } catch (JSONException e) {

                        }
                    }

                });
    }

    /**
     * Shows a loading view, then runs the same cleanup whether the server logout succeeds or
     * fails, so local data is always cleared.
     */
    private void logoutRequest() {
        showLoading();
        SnapSdkMain.getInstance().logout(new SnapCallBack() {
            @Override
            public void onSuccess(Object data) {
                doAfterLogout();
            }

            @Override
            public void onError(int code, String error) {
                doAfterLogout();
            }
        });
    }

    private GroupsDao mGroupsDao;
    private ContactsDao mContactsDao;

    /**
     * 注销
     */
    private void doAfterLogout() {
        // Resets the group, first and dept flags in the config preferences to true.
        hideLoading();
        SharedPreferences sp = getActivity().getSharedPreferences("config",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean("group", true);
        editor.putBoolean("first", true);
        editor.putBoolean("dept", true);
        editor.commit();

        // Local logout, deleting cached groups and contacts, and closing the database run before
        // the app exit and the jump to the login page.
        SnapSdkMain.getInstance().doLocalLogoutUser();
        mGroupsDao.deleteAll();
        mContactsDao.deleteAll();
        SnapDBManager.getInstance(SnapApplication.getApplication()).close();
        //关闭自身
        NMafAppManager.getAppManager().AppExit(this, true);
        ContactUtils.goToLoginPage(getActivity());
    }
}
