/*
 * Settings screen with rows for notification settings, privacy settings, password change, update
 * check and logout. The inner SettingViews object binds the views and handles their clicks, while
 * the fragment owns the DAOs and the logout sequence. Logout calls the SDK logout and, whether
 * that succeeds or fails, runs the same cleanup. The cleanup sends a cloud deregister request,
 * resets flags in the "config" preferences, runs the SDK local logout, clears the group and
 * contact tables, closes the database, calls the app exit helper and opens the login page.
 * onDestroy is forwarded so the logout dialog is dismissed.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.UpdateManager;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.pingan.activity.ChangePsdActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.tendcloud.tenddata.TCAgent;

import org.json.JSONObject;

public class SettingFragment extends NmafBaseFragment {

    /**
     * Holds every view of this screen. init must run in onCreateView before any of its views or
     * listeners are used.
     */
    final SettingViews settingViews = new SettingViews();
    private ContactsDao mContactsDao;
    private GroupsDao mGroupsDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        settingViews.init(v);
        // The DAOs are used only in doAfterLogout to clear local tables.
        mGroupsDao = new GroupsDao(getActivity());
        mContactsDao = new ContactsDao(getActivity());
        return v;
    }

    @Override
    public void onDestroy() {
        // Dismisses the logout dialog before the fragment is torn down.
        settingViews.onDestroy();
        super.onDestroy();
    }

    private void logoutRequest() {
        // The loading indicator shown here is hidden in doAfterLogout.
        showLoading();
        //调用SDK对外的注销方法
        SnapSdkMain.getInstance().logout(new SnapCallBack() {
            @Override
            public void onSuccess(Object data) {

                doAfterLogout();
            }

            @Override
            public void onError(int code, String error) {

                // The error path runs the same cleanup, so a failed SDK logout still clears the
                // local session and data.
                doAfterLogout();
            }
        });
    }

    private void doAfterLogout() {
        // 退出前访问cloud接口
        logoutCloud();
        // Nothing below depends on the cloud request's outcome; its handler only logs it.
        hideLoading();
        SharedPreferences sp = getActivity()
            .getSharedPreferences("config", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // These three flags are reset to true; commit writes them synchronously before the local
        // data is cleared.
        editor.putBoolean("group", true);
        editor.putBoolean("first", true);
        editor.putBoolean("dept", true);
        editor.commit();
        //调用SDK提供的本地注销方法
        SnapSdkMain.getInstance().doLocalLogoutUser();
        //清除本地数据
        mGroupsDao.deleteAll();
        mContactsDao.deleteAll();
        SnapDBManager.getInstance(SnapApplication.getApplication()).close();
        NMafAppManager.getAppManager().AppExit(getContext(), true);
        ContactUtils.goToLoginPage(getActivity());
        TCAgent.onEvent(getActivity(), "退出应用","PACommonInfo");
    }

    /**
     * @Description 退出清空cloud token
     */
    private void logoutCloud() {
        RequestParams params = new RequestParams();
        // The AID parameter is sent to the cloud deregister endpoint. Success and failure are only
        // logged, so logout goes on either way.
        params.put("AID", "YOUR_CLOUD_AID");
        Log.e("退出cloud", "");
        SnapHttpClient.postcloud("rest/anc/deregister", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                Log.e("退出cloud成功", response.toString());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                Log.e("退出cloud失败", content);
            }
        });
    }

    /**
     * Binds this screen's views in init, routes all row clicks through one onClick by view id, and
     * owns the logout confirm dialog.
     */
    private class SettingViews implements View.OnClickListener {

        View rootView;
        SnapTitleBar titleBar;

        View vLogout;
        // 当前版本号
        TextView tvAppCurrentVersion;

        View rowMsgNotify;
        View rowPrivacySetting;
        View rowUpdateApp;

        // 修改登录密码的操作
        View changePsd;
        LinearLayout lin_changepsd;

        /**
         * Created lazily, reused across clicks and released in onDestroy.
         */
        SnapConfirmDialog confirmDlgLogout;

        SnapConfirmDialog getConfirmDlgLogout() {
            if (confirmDlgLogout == null) {

                confirmDlgLogout = new SnapConfirmDialog(getActivity());
                confirmDlgLogout.setContent(R.string.confirm_logout);
                confirmDlgLogout.setOkButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Confirming starts the SDK logout and, after it, the local cleanup.
                        logoutRequest();
                    }
                });
            }

            return confirmDlgLogout;
        }

        public void init(View rootView) {
            this.rootView = rootView;

            titleBar = (SnapTitleBar) rootView.findViewById(R.id.title_bar);
            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });

            vLogout = rootView.findViewById(R.id.logout);
            vLogout.setOnClickListener(this);

            rowMsgNotify = rootView.findViewById(R.id.row_msgNotify);
            rowMsgNotify.setOnClickListener(this);

            lin_changepsd = (LinearLayout) rootView.findViewById(R.id.lin_changepsd);
            SharedPreferences DataBase = getActivity().getSharedPreferences(PingAnUtils.PingAnShare, Context.MODE_PRIVATE);
            // The password row is made visible only when the stored role is above 1. A missing
            // role defaults to 2, so the row shows unless a role of 0 or 1 was saved; otherwise it
            // keeps the visibility set in the layout.
            int role = DataBase.getInt(PingAnUtils.Role, 2);
            if (role > 1) {
                lin_changepsd.setVisibility(View.VISIBLE);
            }
            changePsd = rootView.findViewById(R.id.row_changepsd);
            changePsd.setOnClickListener(this);

            rowPrivacySetting = rootView.findViewById(R.id.row_privacy_setting);
            rowPrivacySetting.setOnClickListener(this);
            rowUpdateApp = rootView.findViewById(R.id.row_updateApp);
            rowUpdateApp.setOnClickListener(this);
            tvAppCurrentVersion = (TextView) rootView.findViewById(R.id.tv_app_current_version);
            // The version name is filled into the app_current_version format string.
            tvAppCurrentVersion.setText(
                getString(R.string.app_current_version, SnapUtils.getCurAppVersionName(getActivity())));

        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.logout) {
                getConfirmDlgLogout().show();
            } else if (id == R.id.row_changepsd) {
                Intent intent = new Intent();
                // The "from" extra is set to 1 for ChangePsdActivity.
                intent.putExtra("from", 1);
                intent.setClass(getActivity(), ChangePsdActivity.class);
                startActivity(intent);
            } else if (id == R.id.row_msgNotify) {
                ContactUtils.openFragment(getActivity(), SettingNotificationFragment.class, null);
            } else if (id == R.id.row_privacy_setting) {
                ContactUtils.openFragment(getActivity(), PrivacyFragment.class, null);
            } else if (id == R.id.row_updateApp) {
                final UpdateManager manager = new UpdateManager(getActivity());
                manager.checkUpdateInfo(false, new UpdateManager.UpdateListener() {
                    @Override
                    public void onStart() {
                        showLoading();
                        // The row is disabled during the check so repeated taps do not start
                        // parallel checks; onFinish hides the loading and enables it again.
                        rowUpdateApp.setEnabled(false);
                    }
                    @Override
                    public void needUpdate(String desc, String versonNo, String downloadUri) {

                        // Only the description and download URI are passed on; the version number
                        // is not used.
                        manager.showNoticeDialog(desc, downloadUri, false);
                    }

                    @Override
                    public void onFinish() {
                        hideLoading();
                        rowUpdateApp.setEnabled(true);
                    }

                    @Override
                    public void onError() {

                        SnapToast.showToast(getActivity(), R.string.soft_update_error);
                    }

                    @Override
                    public void noNeedUpdate() {
                        SnapToast.showToast(getActivity(), R.string.soft_no_need_update);
                    }
                });
            }
        }

        public void onDestroy() {
            if (confirmDlgLogout != null) {
                // Dismisses only a dialog still on screen, then drops the reference so a later
                // getConfirmDlgLogout builds a new one.
                if (confirmDlgLogout.isShowing()) {
                    confirmDlgLogout.dismiss();
                }
                confirmDlgLogout = null;
            }
        }
    }

}
