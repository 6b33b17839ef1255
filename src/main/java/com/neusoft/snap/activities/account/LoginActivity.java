/*
 * Runs the sign-in screen, which has two modes: a manual form, or an auto-login that starts at
 * once with the last saved login info when the int extra "type" is 2. Both modes meet in
 * goToLogin. It checks the network and blank input, then calls SnapSdkMain login. On success it
 * fetches the group list and notify settings, records the login time and sign-on preferences, and
 * moves to AdvertActivity. On failure it brings the manual form back and re-enables the login
 * button. The register and change-password links are shown or hidden when a config-loaded UI event
 * arrives.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapAlertDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.UpdateManager;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.register.RegisterActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.activity.AdvertActivity;
import com.neusoft.snap.pingan.activity.FindPsdActivity;
import com.neusoft.snap.pingan.activity.RegisterPinganActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.views.RSAUtil;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.LastLoginInfo;
import com.neusoft.snap.vo.NewMsgNotifyVO;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends NmafFragmentActivity {


    /**
     * Auto-login progress panel. It is made visible only for a type-2 launch, and every failure
     * path in goToLogin hides it again so the manual form (SnapView) takes its place.
     */
    private LinearLayout PinganView;
    /**
     * Preferences file named by PingAnUtils.PingAnShare; its single editor below is used to write
     * the login timestamp after a successful login.
     */
    private SharedPreferences DataBase;
    private SharedPreferences.Editor editor;
    private LinearLayout SnapView;
    private EditText loginUsername;
    private EditText loginPassword;
    private String RequestTimeUrl = UrlConstant.getMainUrls() + "register/getTimestamp";
    /**
     * Launch mode from the "type" extra: 2 means auto-login and any other value shows the form.
     * After a successful login it also decides whether the typed name and password are written to
     * the sign-on preferences.
     */
    private int Type = 1;
    private Button LoginButton;
    TextView tvRegister;
    TextView tvChangePwd;

    private Gson mGson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // 平安的自动登录请求界面
        PinganView = (LinearLayout) findViewById(R.id.login_pingan_view);
        // 平安用户信息缓存
        DataBase = getSharedPreferences(PingAnUtils.PingAnShare, MODE_PRIVATE);
        editor = DataBase.edit();
        // Called before initView, so it runs ahead of the auto-login that initView may start.
        SnapSdkMain.getInstance().doLocalLogoutUser();
        initView();

        //检查更新
        UpdateManager updateManager = new UpdateManager(getActivity());
        // The update check starts after initView and does not wait for, or depend on, the login
        // result.
        updateManager.checkUpdateInfo();

    }

    public void initView() {
        // 初始化平安的用户名和密码
        initPinganEditView();
        tvRegister = ((TextView) findViewById(R.id.register));
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,
                        RegisterPinganActivity.class));
            }
        });
        tvChangePwd = (TextView) findViewById(R.id.change_pwd);
        tvChangePwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this,
                        FindPsdActivity.class));
            }
        });

        // 获取正常的界面
        SnapView = (LinearLayout) findViewById(R.id.login_snap_view);
        // 根据Type判断界面展示的类型
        Type = getIntent().getIntExtra("type", 1);
        // The log line below dereferences info on every path, so getLastLoginInfo must return an
        // object even when nobody has logged in before.
        LastLoginInfo info = UserProfileManager.getInstance()
                .getLastLoginInfo();
        Log.e("登录",
                " " + info.getUsername() + "  type:"
                        + Type + "  info:" + info.isAutoLogin());
        if (Type == 2) {// 自动登录
            Log.e("login", "自动登录");
            PinganView.setVisibility(View.VISIBLE);
            // Only the username is passed through RSAUtil.getRsaStr here; the password goes to
            // goToLogin exactly as read from the last-login info. The login button is not disabled
            // on this path.
            goToLogin(RSAUtil.getRsaStr(info.getUsername())
                    , info.getPassword());
        } else {// 正常的登录界面
            Log.e("login", "显示登录页面");
            PinganView.setVisibility(View.GONE);
            SnapView.setVisibility(View.VISIBLE);
        }
    }

    // 初始化平安的用户名和密码
    private void initPinganEditView() {
        loginUsername = (EditText) findViewById(R.id.loginusername);
        loginPassword = (EditText) findViewById(R.id.loginpassword);

    }

    /**
     * Returns the field text after RSAUtil.getRsaStr, so goToLogin's blank check sees this
     * returned value rather than the raw typed text.
     */
    String getUserName() {
        return RSAUtil.getRsaStr(loginUsername.getText().toString());
    }

    String getPassword() {
        return RSAUtil.getRsaStr(loginPassword.getText().toString());
    }

    private void RequestTime() {
        RequestParams Params = new RequestParams();
        SnapHttpClient.pinganpost(RequestTimeUrl, Params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    String status = response.getString("code");
                    if (PingAnUtils.isNetSuccess(status)) {
                        String time = response.getString("timestamp");
                        Log.e("获取的时间戳", "时间" + time + "  用户名:" + getUserName());

                    }
                } catch (JSONException e) {

                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Toast.makeText(getApplicationContext(),
                        "用户初始化失败,请重新登录", Toast.LENGTH_SHORT).show();
                PinganView.setVisibility(View.GONE);
                SnapView.setVisibility(View.VISIBLE);

            }
        });
    }

    public void deleteUser(View view) {
        loginUsername.setText("");
    }

    public void deletePsd(View view) {
        loginPassword.setText("");
    }

    public void login(View view) {

        // Disabled before the request so a second tap cannot start another login. Each failure
        // path in goToLogin enables it again; success finishes the activity instead.
        findViewById(R.id.loginBtn).setEnabled(false);
        goToLogin(getUserName(), getPassword());
    }

    public void register(View v) {
        Intent intent = new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    public void goToLogin(final String username, final String password) {

        Log.e("login", "进入登录方法:" + username);
        // Without a network the error dialog is shown and the view switches to the manual form;
        // this is how a type-2 auto-login falls back to typing.
        if (!CheckNetUtil.isNetworkAvailable()) {
            showDialog(getResources().getString(R.string.loginnonet));
            Log.e("登录失败", "网络未连接");
            findViewById(R.id.loginBtn).setEnabled(true);
            PinganView.setVisibility(View.GONE);
            SnapView.setVisibility(View.VISIBLE);
            return;
        }
        // This check leaves panel visibility as it is, so unlike the network branch it does not
        // switch an auto-login back to the form.
        if (username.equals("") || password.equals("")) {

            SnapToast.showToast(getActivity(), "请输入用户名或密码");
            findViewById(R.id.loginBtn).setEnabled(true);
            return;
        }
        // The loading indicator cannot be cancelled by the user; it is hidden just before finish
        // on success, or in the error runnable below.
        showLoadingCanNotCelable();
        Log.e("login", "开始请求登录网络");
        SnapSdkMain.getInstance().login(username, password,
                new SnapCallBack() {

                    @Override
                    public void onSuccess(Object data) {
                        //登录成功
                        SnapTalkGroupManager.getInstance().getListAll(new SnapCallBack() {
                            @Override
                            public void onSuccess(Object data) {
                            }

                            @Override
                            public void onError(int code, String error) {

                            }
                        });
                        //查询提醒状态
                        requestNotifyState();
                        //保存登录时间戳
                        editor.putLong(PingAnUtils.LoginTime, PingAnUtils.getTimeStamp());
                        editor.commit();
                        // The sign-on hand-off to the sibling apps (OauthActivity, OtherAppLoginUtil) reads these: the name
                        // and password as typed; an auto-login keeps those of the last typed login.
                        SharedPreferences.Editor signOn = getSharedPreferences("neusoft-login", MODE_PRIVATE).edit().putString("Login", "YES");
                        if (Type != 2) {
                            String typedName = loginUsername.getText().toString();
                            signOn.putString("name", typedName).putString("usernamenow", typedName)
                                    .putString("passwordnow", loginPassword.getText().toString());
                        }
                        // Committed synchronously, so "Login" is "YES" on disk before
                        // AdvertActivity starts; this key is written on every successful login,
                        // whatever the Type.
                        signOn.commit();
                        TCAgent.onEvent(LoginActivity.this, "用户登录", "PACommonInfo");
                        SnapDBManager.getInstance(
                                SnapApplication.getApplication()).close();
                        UserProfileManager.getInstance().setAutoLogin(true);
                        // Saves the password exactly as passed to goToLogin. For a typed login
                        // that is the getRsaStr output of the field, not the raw text.
                        UserProfileManager.getInstance().setLastPassword(
                                password);
                        Log.e("login", "登录成功");
                        // Order matters: the next screen is started, then the loading indicator is
                        // hidden, then this activity finishes, so the user never lands back on the
                        // login screen.
                        startActivity(new Intent(LoginActivity.this, AdvertActivity.class));
                        hideLoading();
                        finish();

                    }

                    @Override
                    public void onError(int code, final String error) {
                        //登录失败
                        Log.e("登录失败" + code, error);
                        // The view switch and button re-enable run on whichever thread delivers
                        // onError; only the dialog and hideLoading are posted with runOnUiThread.
                        PinganView.setVisibility(View.GONE);
                        SnapView.setVisibility(View.VISIBLE);
                        LastLoginInfo info = UserProfileManager.getInstance()
                                .getLastLoginInfo();

                        // Clears the auto-login flag on the LastLoginInfo object returned by
                        // UserProfileManager.
                        info.setAutoLogin(false);
                        findViewById(R.id.loginBtn).setEnabled(true);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                //错误提醒
                                if (!isFinishing()) {
                                    showDialog(error);
                                    hideLoading();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * 获取通知配置
     */
    private void requestNotifyState() {
        // Returns without a request or any message when offline, so the stored notify settings
        // stay as they were.
        if (!CheckNetUtil.isNetworkAvailable()) {
            return;
        }
        ImHelper.getImHttpClient().get(UrlConstant.getAllNotifyStateUrl(), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Parsed with Gson from the response text. Code "0" is success; any other code
                // shows the server's msg as a toast.
                NewMsgNotifyVO notifyVO = mGson.fromJson(response.toString(), NewMsgNotifyVO.class);
                if (TextUtils.equals(notifyVO.code, "0")) {
                    PersonalSettingVO settingVO = new PersonalSettingVO();
                    // Each setting is on only when its field equals "1"; any other value,
                    // including null, turns it off because TextUtils.equals accepts nulls.
                    settingVO.setAcceptNewMsgNotification(TextUtils.equals(notifyVO.data.notificationStatus, "1"));
                    settingVO.setAcceptNewMsgSound(TextUtils.equals(notifyVO.data.sound, "1"));
                    settingVO.setAcceptNewMsgVibrate(TextUtils.equals(notifyVO.data.vibration, "1"));
                    UserProfileManager.getInstance().saveMySetting(settingVO);
                } else {
                    SnapToast.showToast(getActivity(), notifyVO.msg);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SnapToast.showToast(getActivity(), content);
            }
        });
    }

    /**
     * The dialog cannot be cancelled with back or an outside tap; only its OK button dismisses it.
     */
    public void showDialog(String string) {
        final SnapAlertDialog mDialog = new SnapAlertDialog(getActivity());
        mDialog.setCancelable(false);
        mDialog.setContent(string);

        mDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the register link only when UserProfileManager allows registration, and the
     * change-password link only when it asks for a password change.
     */
    @UIEventHandler(UIEventType.GetConfigInfoSuccess)
    public void eventOnGetConfigInfoSuccess(UIEvent uiEvent) {
        if (UserProfileManager.getInstance().isRegiesterable()) {
            tvRegister.setVisibility(View.VISIBLE);
        } else {
            tvRegister.setVisibility(View.GONE);
        }
        if (UserProfileManager.getInstance().isNeedChangePassword()) {
            tvChangePwd.setVisibility(View.VISIBLE);
        } else {
            tvChangePwd.setVisibility(View.GONE);
        }
    }

}
