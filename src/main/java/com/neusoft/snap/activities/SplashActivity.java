/*
 * Decides where the app goes at launch and routes there through a message handler. onCreate
 * finishes at once when the launch only brings an existing task to the front. Otherwise it picks
 * one of four target messages and posts it to MyHandler, based on the first-launch flag in the
 * "neusoft-start" preferences, the saved auto-login setting and the age of the stored login time.
 * MyHandler starts the chosen screen and finishes this activity. goToLogin is a separate path that
 * logs in through the SDK and opens AdvertActivity on success.
 */
package com.neusoft.snap.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.account.StartPageActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.activity.AdvertActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.vo.LastLoginInfo;
import com.tendcloud.tenddata.TCAgent;

import java.lang.ref.WeakReference;

/**
 * 启动页
 */
public class SplashActivity extends NmafFragmentActivity {

    /**
     * Both delays are in milliseconds for sendEmptyMessageDelayed; a delay of 0 still runs the
     * message on a later pass of the main looper, after onCreate has returned.
     */
    private static final int delayMSec = 0;// 第一次启动欢迎页的停留时间，毫秒
    private static final int autoLogiDdelayMsec = 100;// 自动登录时的停留时间，毫秒
    /**
     * Message codes for MyHandler; each one selects a target screen in handleMessage.
     */
    private static final int GO_LOGIN = 100;
    private static final int GO_LOGIN_NOVIEW = 101;
    private static final int GO_START_PAGE = 200;
    private static final int GO_MAIN_PAGE = 300;

    /**
     * Created along with the activity and holding it only weakly, so a pending message does not
     * keep a finished activity alive.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 被带到前台启动时直接关闭
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // super.onCreate runs in both branches before anything else, as every activity must
            // complete it; this branch sets no layout and posts no message.
            super.onCreate(savedInstanceState);
            finish();
        } else {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.startpage);
            TCAgent.onEvent(this, "设备$用户信息", "PACommonInfo");


            // The config refresh is started with a null callback, so nothing here waits for or
            // reads its result.
            UserProfileManager.getInstance().updateConfigInfoFromServer(null);

            if (isGotoStartPage()) {
                mHandler.sendEmptyMessageDelayed(GO_START_PAGE, delayMSec); // 跳转启动页

            } else {
                LastLoginInfo lastLoginInfo = UserProfileManager.getInstance().getLastLoginInfo();
                Log.e("启动页", String.valueOf(lastLoginInfo.isAutoLogin()));
                // With auto-login on, a recent login time goes straight to the main page, while an
                // older one posts GO_LOGIN_NOVIEW instead.
                if (lastLoginInfo.isAutoLogin()) { // 判断自动登陆状态
                    if (judgeTime()) {
                        Log.e("启动页", "直接跳转到Im");
                        // The profile refresh is fired with a null callback and the main-page
                        // message is posted without waiting for it.
                        UserProfileManager.getInstance().updateUserInfoFromServer(null);
                        mHandler.sendEmptyMessageDelayed(GO_MAIN_PAGE, autoLogiDdelayMsec); // 跳转主页

                    } else {
                        Log.e("启动页", "自动登录");
                        mHandler.sendEmptyMessageDelayed(GO_LOGIN_NOVIEW, delayMSec); // 跳转登录界面（自动登录）
                    }
                } else {
                    Log.e("启动页", "无登录,跳转到登录页输入信息");
                    mHandler.sendEmptyMessageDelayed(GO_LOGIN, delayMSec); // 跳转登录界面
                }
            }
        }
    }

    /**
     * 判断时间差值
     *
     * @return
     */
    private boolean judgeTime() {
        // The last login time is read from the PingAn preferences with the current timestamp as
        // default, so a missing value gives a difference of about zero and counts as recent.
        SharedPreferences DataBase = getActivity().getSharedPreferences(PingAnUtils.PingAnShare, MODE_PRIVATE);
        Long lastTime = DataBase.getLong(PingAnUtils.LoginTime, PingAnUtils.getTimeStamp());
        // Recent means at most 360000 timestamp units old; for example stored 1000000 and now
        // 1300000 gives 300000 and returns true, while now 1400000 gives 400000 and returns false.
        return (PingAnUtils.getTimeStamp() - lastTime <= 360 * 1000 * 1);
    }

    /**
     * 判断是否第一次启动
     *
     * @return
     */
    private boolean isGotoStartPage() {
        // A missing "start" key counts as a first launch, so the start page is shown until that
        // key is stored as false.
        SharedPreferences preferences = getSharedPreferences("neusoft-start", MODE_PRIVATE);
        boolean start = preferences.getBoolean("start", true);
        return start;
    }

    /**
     * Compares the installed version code and name with those stored in "neusoft-start", and on
     * any difference stores the new pair and returns true. The defaults -888 and "" make the first
     * call return true, and because the call records the version, a second call straight after
     * returns false.
     */
    public boolean isVersionChanged() {

        PackageManager packageManager = getPackageManager();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences preferences = getSharedPreferences("neusoft-start", MODE_PRIVATE);


        // If the package lookup failed, packInfo stays null and the method reports no change.
        if (packInfo != null) {
            if (packInfo.versionCode != preferences.getInt("version", -888)
                    || !packInfo.versionName.equals(preferences.getString("versionName", ""))) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("version", packInfo.versionCode);
                editor.putString("versionName", packInfo.versionName);
                // commit writes synchronously, so the stored version is in place before true is
                // returned.
                editor.commit();
                return true;
            }
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 登陆
     */
    public void goToLogin(final String userName, final String password) {
        // Without a network only a toast is shown and no login is attempted.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.loginnonet), Toast.LENGTH_SHORT).show();

        } else {
            // The loading view is shown before the SDK login; onSuccess hides it, and onError
            // hides it only while the activity is not finishing.
            showLoadingCanNotCelable();
            SnapSdkMain.getInstance().login(userName, password, new SnapCallBack() {
                @Override
                public void onSuccess(Object data) {
                    findViewById(R.id.loginBtn).setEnabled(true);
                    // On success the database manager is closed, then AdvertActivity is started
                    // and this activity finished.
                    SnapDBManager.getInstance(SnapApplication.getApplication()).close();
                    startActivity(new Intent(SplashActivity.this, AdvertActivity.class));
                    hideLoading();
                    finish();
                }

                @Override
                public void onError(int code, final String error) {
                    findViewById(R.id.loginBtn).setEnabled(true);
                    // The toast and hideLoading are posted through runOnUiThread and skipped if
                    // the activity is already finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                                hideLoading();
                            }
                        }
                    });
                }
            });
        }
    }


    /**
     * Static, so it holds no implicit reference to SplashActivity.
     */
    static class MyHandler extends Handler {
        WeakReference<Activity> mActivityReference;

        public MyHandler(Activity activity) {
            mActivityReference = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // If the activity has already been collected, the message is dropped and nothing is
            // started.
            final Activity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case GO_START_PAGE:
                        activity.startActivity(new Intent(activity, StartPageActivity.class));
                        activity.finish();
                        break;
                    case GO_LOGIN:
                        // GO_LOGIN and GO_LOGIN_NOVIEW both open the login page, passing 1 and 2
                        // respectively; every handled case finishes the splash after starting the
                        // next screen.
                        ContactUtils.goToLoginPage(activity,1);
                        activity.finish();
                        break;
                    case GO_LOGIN_NOVIEW:
                        ContactUtils.goToLoginPage(activity,2);
                        activity.finish();
                        break;
                    case GO_MAIN_PAGE:
                        activity.startActivity(new Intent(activity, AdvertActivity.class));
                        activity.finish();
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
