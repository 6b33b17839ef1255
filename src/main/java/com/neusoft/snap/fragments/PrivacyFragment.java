/*
 * Shows two privacy switches for the current user, one to hide personal info and one to hide the
 * phone number, and saves each change to the server. On creation the views are bound, the click
 * handlers attached and the current flags loaded. The flags come from the "user/obtain" endpoint
 * when the network is up, or from the profile cached in UserProfileManager when it is not. Each
 * toggle flips its boolean, posts the new value, then on success sets the checkbox and, if a
 * profile was loaded, writes it back to the cache; on failure the boolean is flipped back.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.PersonalInfoVO;

import org.json.JSONObject;

public class PrivacyFragment extends NmafBaseFragment implements View.OnClickListener {

    private SnapTitleBar mTitleBar;
    private View mHidePersonalLayout;
    private View mHideTeleLayout;
    private CheckBox mPersonalChk, mTeleChk;
    /**
     * The values the next request is built from. Each request flips one before posting and its
     * failure handler flips it back, so outside a pending request they match the checkboxes.
     */
    private boolean mIsHidePersonal, mIsHideTele;
    /**
     * Profile parsed from the server reply. It stays null after the offline path or a failed
     * parse, and then toggles only update the checkboxes and write nothing to UserProfileManager.
     */
    private PersonalInfoVO mPersonInfo;
    private Gson mGson = new Gson();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_privacy, container, false);
        // initView must run first because initListener and initData use the view fields it fills.
        initView(view);
        initListener();
        initData();
        return view;
    }

    private void initData() {
        // Network is checked up front so that offline the screen still shows the cached values
        // instead of waiting on a request.
        if (CheckNetUtil.isNetworkAvailable()) {
            RequestParams params = new RequestParams();
            params.put("userId", UserProfileManager.getInstance().getCurrentUserId());
            SnapHttpClient.get("user/obtain", params, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    hideLoading();
                    try {
                        // The profile sits under the "result" key. A missing key or a parse error
                        // is caught and printed, leaving the boxes unchanged and mPersonInfo null.
                        mPersonInfo = mGson.fromJson(response.getJSONObject("result")
                                .toString(), PersonalInfoVO.class);
                        initViewByData(mPersonInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    hideLoading();
                    SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
                }
            });
        } else {
            // This path fills the boxes but leaves mPersonInfo null, so later toggles do not
            // update the cached profile.
            PersonalInfoVO info = UserProfileManager.getInstance().getCurrentUserInfo();
            initViewByData(info);
            SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
        }
    }

    private void initViewByData(PersonalInfoVO personInfo) {
        // A stored value of 1 means hidden, and any other value such as 0 leaves the box
        // unchecked. The assignment inside the call keeps the boolean field in step with the box.
        mPersonalChk.setChecked(mIsHidePersonal = (personInfo.getHide() == 1));
        mTeleChk.setChecked(mIsHideTele = (personInfo.getHideMobile() == 1));

    }

    private void initListener() {
        mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // Clicks are taken on the row layouts, and the checkboxes are set only from code after a
        // server reply.
        mHidePersonalLayout.setOnClickListener(this);
        mHideTeleLayout.setOnClickListener(this);
    }

    private void initView(View view) {
        mTitleBar = (SnapTitleBar) view.findViewById(R.id.privacy_title_bar);
        mHidePersonalLayout = view.findViewById(R.id.privacy_hide_personal_info);
        mHideTeleLayout = view.findViewById(R.id.privacy_hide_tele);
        mPersonalChk = (CheckBox) view.findViewById(R.id.privacy_hide_personal_info_chk);
        mTeleChk = (CheckBox) view.findViewById(R.id.privacy_hide_tele_chk);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.privacy_hide_personal_info:
                requestChangePersonal();
                break;
            case R.id.privacy_hide_tele:
                // While personal info is hidden the phone row is locked and a toast explains it,
                // because hiding personal info also forces the phone to hidden.
                if (!mIsHidePersonal) {
                    requestChangeTele();
                } else {
                    SnapToast.showToast(getActivity(), "隐藏个人信息开关打开\n隐藏电话号码不可关闭");
                }
                break;
            default:
                break;
        }
    }

    private void requestChangeTele() {
        if (CheckNetUtil.isNetworkAvailable()) {
            // The flag flips before the request so the URL carries the new value: false becomes
            // true and "1" is sent.
            mIsHideTele = !mIsHideTele;
            ImHelper.getImHttpClient().post(UrlConstant.getEditInfoUrl("hideMobile",
                    mIsHideTele ? "1" : "0"), null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (mPersonInfo != null) {
                        mTeleChk.setChecked(mIsHideTele);
                        mPersonInfo.setHideMobile(mIsHideTele ? 1 : 0);
                        // The changed profile is serialized back to JSON so the cached copy
                        // matches the server.
                        UserProfileManager.getInstance().updateCurrentUserInfo(MyJsonUtils.toJsonStr(mPersonInfo));
                    } else {
                        // With no loaded profile only the checkbox is updated, so it matches the
                        // value the server accepted.
                        mTeleChk.setChecked(mIsHideTele);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // The checkbox was never changed, so undoing the flip is enough to bring state
                    // back in line.
                    mIsHideTele = !mIsHideTele;
                    SnapToast.showToast(getActivity(), R.string.pleasechecknet);
                }

            });
        } else {
            // Offline, nothing is flipped or sent.
            SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
        }
    }

    private void requestChangePersonal() {
        if (CheckNetUtil.isNetworkAvailable()) {
            mIsHidePersonal = !mIsHidePersonal;
            ImHelper.getImHttpClient().post(UrlConstant.getEditInfoUrl("hide",
                    mIsHidePersonal ? "1" : "0"), null, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(JSONObject response) {
                    if (mPersonInfo != null) {
                        mPersonalChk.setChecked(mIsHidePersonal);
                        mPersonInfo.setHide(mIsHidePersonal ? 1 : 0);
                        UserProfileManager.getInstance().updateCurrentUserInfo(MyJsonUtils.toJsonStr(mPersonInfo));
                        // Turning on hide-personal also turns on hide-phone. The flag is forced to
                        // false so that requestChangeTele flips it to true and posts "1", whatever
                        // it was before.
                        if (mIsHidePersonal) {
                            mIsHideTele = false;
                            requestChangeTele();
                        }
                    } else {
                        mPersonalChk.setChecked(mIsHidePersonal);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    // Undoes the optimistic flip so the next tap sends the same value again.
                    mIsHidePersonal = !mIsHidePersonal;
                    SnapToast.showToast(getActivity(), R.string.pleasechecknet);
                }

            });
        } else {
            SnapToast.showToast(getActivity(), R.string.noti_nonet_text);
        }
    }
}
