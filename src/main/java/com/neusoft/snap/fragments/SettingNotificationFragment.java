/*
 * Shows three new-message switches (notification, sound, vibration) and keeps them matched to a
 * server-side setting and a locally saved copy. After the view is inflated and listeners are
 * attached, initData does one of two things. Offline, it fills the switches from the saved
 * PersonalSettingVO. Online, it fetches all three states from the server, stores them in
 * mSettingVO and saves that object. A tap on a row or its switch sends the inverse of the matching
 * mSettingVO field to the server. Only a success code updates mSettingVO, the switch and the saved
 * copy, so the switches follow the server's answer rather than the tap itself.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.NewMsgNotifyVO;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.json.JSONObject;

/**
 * Description: 消息通知
 */
public class SettingNotificationFragment extends NmafBaseFragment implements View.OnClickListener {

    /**
     * A response counts as successful only when its code field equals this string exactly;
     * TextUtils.equals also treats a null code as a failure.
     */
    private static final String SUCCESS_CODE = "0";


    private SnapTitleBar mTitleBar;
    private View mNotifyLayout, mSoundLayout, mVibrateLayout;
    private SnapSwitchButton mNotifyBtn, mSoundBtn, mVibrateBtn;

    private Gson mGson = new Gson();
    /**
     * Holds the last confirmed values; onClick negates these fields to choose the requested state,
     * so they must stay in step with what the switches show.
     */
    private PersonalSettingVO mSettingVO = new PersonalSettingVO();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_notification, container, false);
        // initView must run before initListener and initData, because both dereference the view
        // fields it assigns.
        initView(view);

        initListener();
        initData();

        return view;
    }

    private void initData() {
        if (!CheckNetUtil.isNetworkAvailable()) {
            // 无网络时显示本地保存的设置
            mSettingVO = UserProfileManager.getInstance().getMySetting();
            mNotifyBtn.setSwitchOpen(mSettingVO.isAcceptNewMsgNotification());
            mSoundBtn.setSwitchOpen(mSettingVO.isAcceptNewMsgSound());
            mVibrateBtn.setSwitchOpen(mSettingVO.isAcceptNewMsgVibrate());
            SnapToast.showToast(getActivity(), getString(R.string.noti_nonet_text));
            return;
        }

        // A GET request with no parameters; the switches keep whatever they showed until a
        // callback arrives.
        ImHelper.getImHttpClient().get(UrlConstant.getAllNotifyStateUrl(), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                // Gson maps the whole body; only code, msg and the three status strings under data
                // are read afterwards.
                NewMsgNotifyVO responseEntity = mGson.fromJson(response.toString(), NewMsgNotifyVO.class);
                if (TextUtils.equals(responseEntity.code, SUCCESS_CODE)) {
                    // Each status maps "1" to true and anything else, including "0" or null, to
                    // false; for example, notificationStatus "1" with sound "0" turns notification
                    // on and sound off.
                    mSettingVO.setAcceptNewMsgNotification(TextUtils.equals(responseEntity.data.notificationStatus, "1") ? true : false);
                    mNotifyBtn.setSwitchOpen(TextUtils.equals(responseEntity.data.notificationStatus, "1") ? true : false);

                    mSettingVO.setAcceptNewMsgSound(TextUtils.equals(responseEntity.data.sound, "1") ? true : false);
                    mSoundBtn.setSwitchOpen(TextUtils.equals(responseEntity.data.sound, "1") ? true : false);

                    mSettingVO.setAcceptNewMsgVibrate(TextUtils.equals(responseEntity.data.vibration, "1") ? true : false);
                    mVibrateBtn.setSwitchOpen(TextUtils.equals(responseEntity.data.vibration, "1") ? true : false);

                    // Saved only after all three fields are set, so the stored copy matches the
                    // three switches.
                    UserProfileManager.getInstance().saveMySetting(mSettingVO);
                } else {
                    SnapToast.showToast(getActivity(), responseEntity.msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                // Shows the handler's failure text; mSettingVO keeps its prior values, and later
                // toggles start from them.
                SnapToast.showToast(getActivity(), s);
            }
        });
    }

    private void initListener() {

        mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        // Rows and switches share this fragment as their listener; onClick maps each row and
        // switch pair to the same toggle.
        mNotifyLayout.setOnClickListener(this);
        mSoundLayout.setOnClickListener(this);
        mVibrateLayout.setOnClickListener(this);

        mNotifyBtn.setOnClickListener(this);
        mSoundBtn.setOnClickListener(this);
        mVibrateBtn.setOnClickListener(this);
    }

    private void initView(View view) {
        mTitleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);

        mNotifyLayout = view.findViewById(R.id.row_msgNotify);
        mSoundLayout = view.findViewById(R.id.row_acceptNewMsgSound);
        mVibrateLayout = view.findViewById(R.id.row_acceptNewMsgVibrate);

        mNotifyBtn = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNotification);
        mSoundBtn = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNewMsgSound);
        mVibrateBtn = (SnapSwitchButton) view.findViewById(R.id.switchAcceptNewMsgVibrate);
    }

    @Override
    public void onClick(View v) {
        // Connectivity is checked on every tap; when offline, no request is sent and no state
        // changes.
        if (!CheckNetUtil.isNetworkAvailable()) {
            SnapToast.showToast(getActivity(), getString(R.string.noti_nonet_text));
        } else {
            switch (v.getId()) {
                case R.id.row_msgNotify:
                case R.id.switchAcceptNotification:
                    // Requests the opposite of the last confirmed value; for example, a stored
                    // true sends "0".
                    setAcceptNewMsgNotification(!mSettingVO.isAcceptNewMsgNotification());
                    break;
                case R.id.row_acceptNewMsgSound:
                case R.id.switchAcceptNewMsgSound:
                    setAcceptNewMsgSound(!mSettingVO.isAcceptNewMsgSound());
                    break;
                case R.id.row_acceptNewMsgVibrate:
                case R.id.switchAcceptNewMsgVibrate:
                    setAcceptNewMsgVibrate(!mSettingVO.isAcceptNewMsgVibrate());
                    break;
            }
        }

    }


    //设置是否接收新消息通知
    private void setAcceptNewMsgNotification(final boolean isOpen) {
        // The requested state goes into the URL as "1" or "0"; isOpen is final so the callback
        // applies the value chosen at tap time.
        ImHelper.getImHttpClient().get(UrlConstant.getSetNotifyStateUrl(isOpen ? "1" : "0"), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                NewMsgNotifyVO responseEntity = mGson.fromJson(response.toString(), NewMsgNotifyVO.class);
                if (TextUtils.equals(responseEntity.code, SUCCESS_CODE)) {

                    // Model, switch and saved copy change together and only on success, so a
                    // rejected request leaves all three as they were.
                    mSettingVO.setAcceptNewMsgNotification(isOpen);
                    mNotifyBtn.setSwitchOpen(isOpen);
                    UserProfileManager.getInstance().saveMySetting(mSettingVO);
                } else {
                    SnapToast.showToast(getActivity(), responseEntity.msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                // Request failures show the generic no-network string, not the error text in s.
                SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
            }
        });
    }

    //设置是否声音提示新消息
    private void setAcceptNewMsgSound(final boolean isOpen) {
        // Same flow as the notification toggle, using the sound URL.
        ImHelper.getImHttpClient().get(UrlConstant.getSetSoundStateUrl(isOpen ? "1" : "0"), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                NewMsgNotifyVO responseEntity = mGson.fromJson(response.toString(), NewMsgNotifyVO.class);
                if (TextUtils.equals(responseEntity.code, SUCCESS_CODE)) {
                    mSettingVO.setAcceptNewMsgSound(isOpen);
                    mSoundBtn.setSwitchOpen(isOpen);
                    UserProfileManager.getInstance().saveMySetting(mSettingVO);
                } else {
                    SnapToast.showToast(getActivity(), responseEntity.msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
            }
        });
    }

    //设置是否震动提示新消息
    private void setAcceptNewMsgVibrate(final boolean isOpen) {
        // Same flow as the notification toggle, using the vibration URL.
        ImHelper.getImHttpClient().get(UrlConstant.getSetVibrateStateUrl(isOpen ? "1" : "0"), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                NewMsgNotifyVO responseEntity = mGson.fromJson(response.toString(), NewMsgNotifyVO.class);
                if (TextUtils.equals(responseEntity.code, SUCCESS_CODE)) {
                    mSettingVO.setAcceptNewMsgVibrate(isOpen);
                    mVibrateBtn.setSwitchOpen(isOpen);
                    UserProfileManager.getInstance().saveMySetting(mSettingVO);
                } else {
                    SnapToast.showToast(getActivity(), responseEntity.msg);
                }
            }

            @Override
            public void onFailure(Throwable e, String s) {
                SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
            }
        });
    }

}
