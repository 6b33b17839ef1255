/*
 * Shows one contact's profile, fetched from the server by the "userId" intent extra. onCreate
 * looks up the views and wires their click handlers. It then maps server field names to views and
 * requests "user/obtain". The JSON result is parsed into a PersonalInfoVO and passed to setData.
 * setData fills the labels, masks private values, picks the inner or outer layout, hides the
 * fields the server names and decides which rows and buttons can be used. The click handlers read
 * mPersonInfo, which only setData assigns. Friend status is cached in isFriend; the friend events
 * and the delete-friend dialog then update the message button and the title-bar menu.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.neusoft.libuicustom.ActionSheet;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 联系人详细资料页面
 */
public class ContactDetailInfoActivity extends NmafFragmentActivity {

    private SnapTitleBar titleBar;

    private TextView tvContactName;

    private ImageView imgPortrait;

    private ImageView imgContactGender;

    private SnapFormRow formRowMobilePhone;

    private SnapFormRow formRowWorkPhone;

    private SnapFormRow formRowWorkEmail;

    private SnapFormRow formRowFax;

    private Button btnSendMsg;

    private Button btnSendSecurityMsg;

    /**
     * Built on the first tap of the title bar's right area while the contact is a friend, then
     * reused for every later tap.
     */
    private ActionSheet.Builder asContactMore;

    /**
     * Created lazily by getConfirmDeleteFileDialog and reused, so its OK listener is attached only
     * once.
     */
    private SnapConfirmDialog confirmDeleteFriendDialog = null;

    /**
     * Filled from the "userId" intent extra on the first call of getContactUserId and reused after
     * that.
     */
    private String userId = null;

    /**
     * Three states: null until getIsFriend first reads a relation, then the cached answer. Later
     * getIsFriend calls ignore the relation in their argument. The FriendMsgAccept event sets it
     * to true.
     */
    private Boolean isFriend = null;

    /**
     * Converts the "result" object of the server response into a PersonalInfoVO.
     */
    private Gson mGson;

    /** 个性签名 */
    private TextView mSignTv;
    /** 公司 */
    private TextView mCompanyTv;
    /** 所在部门、职位所在布局 */
    private LinearLayout mDepListLayout;
    /** 职务 */
    private TextView mPositionTv;
    /** 工作地点 */
    private SnapFormRow mWorkPlaceFormRow;
    /** 存放隐藏字段的集合 */
    private HashMap<String, View> mInVisibleMap;
    /** 当前人员详细信息 */
    private PersonalInfoVO mPersonInfo;

    /**
     * The order matters. initView must run first, because initListeners attaches handlers to the
     * views it finds and initData stores those views in mInVisibleMap. The map must also be
     * created before initData fills it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_detail_info);
        mGson = new Gson();
        mInVisibleMap = new HashMap<String, View>();
        initView();
        initListeners();
        initData();
    }

    /**
     * The name-to-view map is filled before the request starts, so setData can already hide views
     * by key when the response arrives.
     */
    private void initData() {
        initVisibleFieldMap();
        initDataFromServer(getContactUserId());
    }

    /**
     * Each handler checks mPersonInfo, which stays null until setData(PersonalInfoVO) runs. Taps
     * made before the profile loads therefore do nothing.
     */
    private void initListeners() {
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        btnSendMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a single chat with the contact's small avatar URL, name and id, then
                // closes this screen so Back does not return here.
                if (mPersonInfo != null) {
                    ContactUtils.SingleChatInfo singleChatInfo = new ContactUtils.SingleChatInfo();
                    singleChatInfo.setAvatarUrl(UrlConstant.getUserAvatarUrlSmall(mPersonInfo.getUserId()));
                    singleChatInfo.setName(mPersonInfo.getUserName());
                    singleChatInfo.setUserId(mPersonInfo.getUserId());
                    ContactUtils.doSingleChat(getActivity(), singleChatInfo);
                    finish();
                }
            }
        });
        btnSendSecurityMsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The secure-message button only shows a toast; it opens no screen.
                SnapToast.showToast(getActivity(), "点击这里进入密聊界面");
            }
        });
        formRowMobilePhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials only when a mobile number is present. setData also leaves this row
                // disabled when the number is masked or empty.
                if (mPersonInfo != null && NMafStringUtils.isNotEmpty(mPersonInfo.getMobilephone())) {
                    ContactUtils.doDailPhone(getActivity(), mPersonInfo.getMobilephone());
                }
            }
        });
        formRowWorkPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPersonInfo != null && NMafStringUtils.isNotEmpty(mPersonInfo.getTelephone())) {
                    ContactUtils.doDailPhone(getActivity(), mPersonInfo.getTelephone());
                }
            }
        });
        formRowWorkEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPersonInfo != null && NMafStringUtils.isNotEmpty(mPersonInfo.getEmail())) {
                    ContactUtils.doSendEmail(getActivity(), mPersonInfo.getEmail());
                }
            }
        });
    }

    /**
     * The phone rows, email row and both buttons start disabled; setData enables them once data
     * exists. The title bar's right area is hidden at once when the friend feature is off.
     */
    private void initView() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        if (!UserProfileManager.getInstance().isEnableFriend()) {
            titleBar.hideRightLayout();
        }
        tvContactName = (TextView) findViewById(R.id.tvContactName);

        mSignTv = (TextView) findViewById(R.id.contact_detail_sign);
        mCompanyTv = (TextView) findViewById(R.id.contact_detail_company);
        mPositionTv = (TextView) findViewById(R.id.contact_detail_position);

        imgPortrait = (ImageView) findViewById(R.id.imgPortrait);
        imgContactGender = (ImageView) findViewById(R.id.imgContactGender);
        imgContactGender.setVisibility(View.GONE);

        formRowMobilePhone = (SnapFormRow) findViewById(R.id.formrow_mobile_phone);
        formRowWorkPhone = (SnapFormRow) findViewById(R.id.formrow_work_phone);
        formRowWorkEmail = (SnapFormRow) findViewById(R.id.formrow_work_email);
        formRowFax = (SnapFormRow) findViewById(R.id.formrow_fax);

        mWorkPlaceFormRow = (SnapFormRow) findViewById(R.id.formrow_work_place);
        mDepListLayout = (LinearLayout) findViewById(R.id.contact_detail_dep_layout);

        formRowMobilePhone.setEnabled(false);
        formRowWorkPhone.setEnabled(false);
        formRowWorkEmail.setEnabled(false);

        btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
        btnSendSecurityMsg = (Button) findViewById(R.id.btnSendSecurityMsg);
        btnSendMsg.setEnabled(false);
        btnSendSecurityMsg.setEnabled(false);
        // This first choice uses only the intent data: your own profile shows the send button, and
        // other profiles follow the friend-only-chat setting. setData revisits the choice once the
        // relation is known.
        if (isCurrentUser()) {
            // 查看自己的详情时，给好友发送消息按钮显示
            btnSendMsg.setVisibility(View.VISIBLE);
        } else {
            if (UserProfileManager.getInstance().isFriendChatOnly()) {
                btnSendMsg.setVisibility(View.GONE);
            } else {
                btnSendMsg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads the contact from the local database and fills the view with the ContactsInfoVO variant
     * of setData. If no row exists for the id, it falls back to the server request.
     */
    private void initDataFromDB(String userId) {
        ContactsInfoVO contactsInfoVO = SnapDBManager.getInstance(getApplication()).getContactsInfoVO(userId);
        if (contactsInfoVO != null) {
            setData(contactsInfoVO);
        } else {
            initDataFromServer(getContactUserId());
        }
    }

    /**
     * 初始化隐藏字段map集合
     */
    private void initVisibleFieldMap() {
        // The keys must match the strings the server sends in notShowFields. Views with no key
        // here, such as the position text and the department list, can't be hidden that way.
        mInVisibleMap.put("name", tvContactName);
        mInVisibleMap.put("gender", imgContactGender);
        mInVisibleMap.put("introduce", mSignTv);
        mInVisibleMap.put("mobilephone", formRowMobilePhone);
        mInVisibleMap.put("telephone", formRowWorkPhone);
        mInVisibleMap.put("email", formRowWorkEmail);
        mInVisibleMap.put("fax", formRowFax);
        mInVisibleMap.put("workPlace", mWorkPlaceFormRow);
        mInVisibleMap.put("company", mCompanyTv);
    }

    /**
     * GET request with a single "userId" parameter. The loading indicator is shown in onStart and
     * hidden in onFinish, which runs after either success or failure.
     */
    private void initDataFromServer(String userId) {
        RequestParams params = new RequestParams();
        params.put("userId", userId);
        String url = "user/obtain";

        SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                try {
                    // A non-zero code shows the server's msg as a toast and leaves the screen
                    // empty. Code 0 means "result" holds the profile.
                    int code = MyJsonUtils.getInt(jsonObject, "code", 0);
                    String msg = MyJsonUtils.getString(jsonObject, "msg");
                    if (code != 0) {
                        SnapToast.showToast(ContactDetailInfoActivity.this, msg);
                    } else {
                        // org.json's getJSONObject throws when "result" is missing. The catch
                        // below then shows the generic request error.
                        JSONObject resultObject = jsonObject.getJSONObject("result");
                        Log.e("获取的显示数据", resultObject.toString());
                        PersonalInfoVO personalInfoVO = mGson.fromJson(resultObject.toString(), PersonalInfoVO.class);
                        setData(personalInfoVO);
                    }
                } catch (Exception e) {
                    // Any parse or view-filling error, including one thrown inside setData, ends
                    // here with the same request_error toast.
                    e.printStackTrace();
                    SnapToast.showToast(getActivity(), R.string.request_error);
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A network or HTTP failure gets the same request_error toast as a parse error.
                error.printStackTrace();
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    /**
     * The main renderer for server data. It stores the profile in mPersonInfo for the click
     * handlers. It then sets the texts, masking them when hide is 1, and applies the inner/outer
     * visibility rules. It appends department rows, hides the fields listed in notShowFields, and
     * finally settles the enabled and visible state of the rows, buttons and title-bar menu.
     */
    private void setData(final PersonalInfoVO personalInfoVO) {
        mPersonInfo = personalInfoVO;
        // The middle-size avatar is shown inline. The original-size URL is kept for the
        // full-screen viewer opened on tap.
        final String userPhotoUrl_middle = UrlConstant.getUserAvatarUrlMiddle(personalInfoVO.getUserId());
        final String userPhotoUrl_large = UrlConstant.getUserAvatarUrlOriginal(personalInfoVO.getUserId());
        ImageLoader.getInstance().displayImage(userPhotoUrl_middle, imgPortrait);
        imgPortrait.setEnabled(true);
        imgPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager receives a one-element URL array and starts at position 0, so it shows
                // only this avatar.
                List<String> avatarList = new ArrayList<String>();
                avatarList.add(userPhotoUrl_large.toString());
                int position = 0;
                String[] urls = avatarList.toArray(new String[avatarList.size()]);
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("image_urls", urls);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        tvContactName.setText(NMafStringUtils.emptyUseDefault(personalInfoVO.getUserName(), "暂无")); //姓名
        // 判断自己和对方是否都是内部用户
        PersonalInfoVO currUserInfo = UserProfileManager.getInstance().getCurrentUserInfo();
        // Company and position are shown only when either you or the contact is outer (type not
        // 0). When both are inner, signature and work place are shown instead. Example: you are
        // type 0 and the contact is type 1, so the else branch hides the signature and work place.
        if (isInnerUser(currUserInfo) && isInnerUser(personalInfoVO)) {
            mCompanyTv.setVisibility(View.GONE);
            mPositionTv.setVisibility(View.GONE);
        } else { // 自己或对方为外部用户的话
            mSignTv.setVisibility(View.GONE);
            mWorkPlaceFormRow.setVisibility(View.GONE);
        }
        // hide == 1 replaces company, position, signature, phones, email, fax, work place and
        // department rows with the privacy_unopen string. Name and gender are never masked, and
        // any other hide value shows the real data.
        boolean isHideInfo = personalInfoVO.getHide() == 1 ? true : false;
        mCompanyTv.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getCompany(), "暂无"), isHideInfo)); // 公司
        mPositionTv.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getPos(), "暂无"), isHideInfo)); // 职务
        mSignTv.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getIntroduce(), "暂无"), isHideInfo)); // 签名
        // An empty gender hides the icon. "男" selects the man icon, and any other non-empty value
        // selects the woman icon.
        if (NMafStringUtils.isEmpty(personalInfoVO.getGender())) {
            imgContactGender.setVisibility(View.GONE);
        } else {
            imgContactGender.setVisibility(View.VISIBLE);
            if("男".equals(personalInfoVO.getGender())) {
                imgContactGender.setImageResource(R.drawable.icon_man); //性别
            }else {
                imgContactGender.setImageResource(R.drawable.icon_woman);
            }
        }

        // hideMobile is checked before hide, so hideMobile == 1 always shows "未公开" for the mobile
        // number, even when hide is 0.
        boolean isHideTele = personalInfoVO.getHideMobile() == 1 ? true : false;
        if (isHideTele) {
            formRowMobilePhone.setText("未公开"); // 电话
        } else {
            formRowMobilePhone.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getMobilephone(), "暂无"), isHideInfo)); // 电话
        }
        formRowWorkPhone.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getTelephone(), "暂无"), isHideInfo)); // 电话
        formRowWorkEmail.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getEmail(), "暂无"), isHideInfo)); // 邮箱
        formRowFax.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getFax(), "暂无"), isHideInfo)); // 传真

        mWorkPlaceFormRow.setText(getInfoByHideState(NMafStringUtils.emptyUseDefault(personalInfoVO.getLocation(), "暂无"), isHideInfo)); // 工作地点
        // Type 0 fills rows from deptInfos and type 1 from outerDepts; any other type adds no
        // rows. The rows are appended to whatever mDepListLayout already holds.
        if (personalInfoVO.getType() == 0) { // 内部用户的部门、职位
            initDepList(personalInfoVO.getDeptInfos(), isHideInfo);
        } else if (personalInfoVO.getType() == 1) { // 外部用户的部门、职位
            initOuterList(personalInfoVO.getOuterDepts(), isHideInfo);
        }
        // 隐藏不需要显示的信息
        List<String> notShowFieldList = personalInfoVO.getNotShowFields();
        for (String notShowField : notShowFieldList) {
            if (mInVisibleMap.containsKey(notShowField)) {
                mInVisibleMap.get(notShowField).setVisibility(View.GONE);
            }
        }
        // A row is clickable only when it is unmasked and has a value. Example: hide 0, hideMobile
        // 1 and a real number leave the mobile row disabled, while the work phone row is still
        // enabled.
        formRowMobilePhone.setEnabled(!isHideTele && !isHideInfo && !NMafStringUtils.isEmpty(personalInfoVO.getMobilephone()));
        formRowWorkPhone.setEnabled(!isHideInfo && !NMafStringUtils.isEmpty(personalInfoVO.getTelephone()));
        formRowWorkEmail.setEnabled(!isHideInfo && !NMafStringUtils.isEmpty(personalInfoVO.getEmail()));
        btnSendMsg.setEnabled(true);
        btnSendSecurityMsg.setEnabled(true);
        // On your own profile there is no delete-friend menu and sending to yourself is disabled.
        if (isCurrentUser()) {
            titleBar.hideRightLayout();
            btnSendMsg.setEnabled(false);
        } else {
            // The friend check runs again on every tap. The action sheet has one extra button, at
            // index 0, which opens the delete confirmation.
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getIsFriend(mPersonInfo)) {
                        if (asContactMore == null) {
                            asContactMore = ActionSheet.createBuilder(getActivity(), getSupportFragmentManager())
                                    .setCancelButtonTitle(getString(R.string.cancel_button))
                                    .setOtherButtonTitles(getString(R.string.delete_friends))
                                    .setOtherButtonTextColors(0xffff0000)
                                    .setListener(new ActionSheet.ActionSheetListener() {
                                        @Override
                                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                        }

                                        @Override
                                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                            switch (index) {
                                                case 0:
                                                    // 删除好友
                                                    getConfirmDeleteFileDialog().show();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    })
                                    .setCancelableOnTouchOutside(true);
                        }
                        asContactMore.show();
                    }
                }
            });
            // A friend gets the send button and keeps the menu. A non-friend loses the menu, and
            // the send button then depends on the friend-only-chat setting.
            if (getIsFriend(mPersonInfo)) {
                btnSendMsg.setVisibility(View.VISIBLE);
            } else {
                titleBar.hideRightLayout();
                if (UserProfileManager.getInstance().isFriendChatOnly()) {
                    btnSendMsg.setVisibility(View.GONE);
                } else {
                    btnSendMsg.setVisibility(View.VISIBLE);
                }
            }
        }
        // Sets the final enabled state and overrides the earlier setEnabled calls. The button is
        // disabled when the "canSendMsg" extra is false or when this is your own profile. Example:
        // extra absent (defaults to true) and another user's profile leave it enabled.
        btnSendMsg.setEnabled(!canSendMsg() || isCurrentUser() ? false : true);
    }

    /**
     * Returns the privacy_unopen resource text when masked, and the given text unchanged
     * otherwise.
     */
    private String getInfoByHideState(String info, boolean isHideInfo) {
        if (isHideInfo) {
            return getResources().getString(R.string.privacy_unopen);
        } else {
            return info;
        }
    }

    /**
     * 是否是内部用户
     */
    private boolean isInnerUser(PersonalInfoVO infoVO) {
        // Only type 0 counts as inner, so every other type value, including unknown ones, is
        // treated as outer.
        return infoVO.getType() == 0;
    }

    /**
     * 初始化：外部用户部门列表
     * @param deptInfoList
     */
    private void initOuterList(List<PersonalInfoVO.OuterDepInfo> deptInfoList, boolean isHideInfo) {
        // A null or empty list adds no department rows.
        if (deptInfoList == null || deptInfoList.isEmpty()) {
            return;
        }
        for (PersonalInfoVO.OuterDepInfo depInfo : deptInfoList) {
            View rowLayout = LayoutInflater.from(this).inflate(R.layout.contact_detail_info_dep_layout, null);
            TextView depTv = (TextView) rowLayout.findViewById(R.id.contact_detail_info_dep_value);
            TextView posTv = (TextView) rowLayout.findViewById(R.id.contact_detail_info_dep_position_value);
            // The department text is "parentDept-dept"; for example, parentDept "Sales" and dept
            // "East" give "Sales-East". When masked, both texts become privacy_unopen.
            depTv.setText(isHideInfo ? getResources().getString(R.string.privacy_unopen) : depInfo.parentDept + "-" + depInfo.dept);
            posTv.setText(isHideInfo ? getResources().getString(R.string.privacy_unopen) : depInfo.position);
            mDepListLayout.addView(rowLayout);
        }
    }

    /**
     * 初始化：内部用户部门列表
     * @param deptInfoList
     */
    private void initDepList(List<PersonalInfoVO.DepInfo> deptInfoList, boolean isHideInfo) {
        // Same row layout and masking as the outer list, but built from the inner deptInfos list.
        if (deptInfoList == null || deptInfoList.isEmpty()) {
            return;
        }


        for (PersonalInfoVO.DepInfo depInfo : deptInfoList) {
            View rowLayout = LayoutInflater.from(this).inflate(R.layout.contact_detail_info_dep_layout, null);
            TextView depTv = (TextView) rowLayout.findViewById(R.id.contact_detail_info_dep_value);
            TextView posTv = (TextView) rowLayout.findViewById(R.id.contact_detail_info_dep_position_value);
            depTv.setText(isHideInfo ? getResources().getString(R.string.privacy_unopen) : depInfo.parentDept + "-" + depInfo.dept);
            posTv.setText(isHideInfo ? getResources().getString(R.string.privacy_unopen) : depInfo.position);
            mDepListLayout.addView(rowLayout);
        }
    }

    /**
     * Renderer for the locally stored ContactsInfoVO. It does no privacy masking, no notShowFields
     * hiding, no inner/outer choice and adds no department rows. It does not set mPersonInfo, so
     * the handlers that read that field still do nothing after this path.
     */
    private void setData(final ContactsInfoVO data) {
        final String userPhotoUrl_middle = UrlConstant.getUserAvatarUrlMiddle(data.getUserId());
        final String userPhotoUrl_large = UrlConstant.getUserAvatarUrlOriginal(data.getUserId());
        ImageLoader.getInstance().displayImage(userPhotoUrl_middle, imgPortrait);
        imgPortrait.setEnabled(true);
        imgPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<String> avatarList = new ArrayList<String>();
                avatarList.add(userPhotoUrl_large.toString());
                int position = 0;
                String[] urls = avatarList.toArray(new String[avatarList.size()]);
                Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
                intent.putExtra("image_urls", urls);
                intent.putExtra("position", position);
                startActivity(intent);
            }
        });

        tvContactName.setText(NMafStringUtils.emptyUseDefault(data.getUserName(), "暂无")); //姓名
        formRowMobilePhone.setText(NMafStringUtils.emptyUseDefault(data.getMobilephone(), "暂无")); // 电话
        formRowWorkPhone.setText(NMafStringUtils.emptyUseDefault(data.getTelephone(), "暂无")); // 电话
        formRowWorkEmail.setText(NMafStringUtils.emptyUseDefault(data.getEmail(), "暂无")); // 邮箱
        formRowFax.setText(NMafStringUtils.emptyUseDefault(data.getFax(), "暂无")); // 传真
        if (NMafStringUtils.isEmpty(data.getGender())) {
            imgContactGender.setVisibility(View.GONE);
        } else {
            imgContactGender.setVisibility(View.VISIBLE);
            if("男".equals(data.getGender())) {
                imgContactGender.setImageResource(R.drawable.icon_man); //性别
            }else {
                imgContactGender.setImageResource(R.drawable.icon_woman);
            }
        }
        // Each row is clickable only when its value is non-empty; nothing can mask it here.
        formRowMobilePhone.setEnabled(!NMafStringUtils.isEmpty(data.getMobilephone()));
        formRowWorkPhone.setEnabled(!NMafStringUtils.isEmpty(data.getTelephone()));
        formRowWorkEmail.setEnabled(!NMafStringUtils.isEmpty(data.getEmail()));
        btnSendMsg.setEnabled(true);
        btnSendSecurityMsg.setEnabled(true);
        // Three cases: your own profile hides the menu, a friend gets the menu listener and the
        // send button, and otherwise the menu is hidden and the friend-only-chat setting decides
        // the button.
        if (isCurrentUser()) {
            titleBar.hideRightLayout();
            btnSendMsg.setEnabled(false);
        } else if (getIsFriend(data)) {
            btnSendMsg.setVisibility(View.VISIBLE);
            titleBar.setRightLayoutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rechecks the friend status on each tap. After the first call this reads the
                    // cached isFriend, which a FriendMsgAccept event may have changed.
                    if (getIsFriend(data)) {
                        if (asContactMore == null) {
                            asContactMore = ActionSheet.createBuilder(getActivity(), getSupportFragmentManager())
                                    .setCancelButtonTitle(getString(R.string.cancel_button))
                                    .setOtherButtonTitles(getString(R.string.delete_friends))
                                    .setOtherButtonTextColors(0xffff0000)
                                    .setListener(new ActionSheet.ActionSheetListener() {
                                        @Override
                                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                                        }

                                        @Override
                                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                            switch (index) {
                                                case 0:
                                                    // 删除好友
                                                    getConfirmDeleteFileDialog().show();
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    })
                                    .setCancelableOnTouchOutside(true);
                        }
                        asContactMore.show();
                    }
                }
            });
        } else {
            titleBar.hideRightLayout();
            if (UserProfileManager.getInstance().isFriendChatOnly()) {
                btnSendMsg.setVisibility(View.GONE);
            } else {
                btnSendMsg.setVisibility(View.VISIBLE);
            }
        }
        // Same final rule as in the server variant: disabled when the "canSendMsg" extra is false
        // or when this is your own profile.
        btnSendMsg.setEnabled(!canSendMsg() || isCurrentUser() ? false : true);
    }

    /**
     * Lazily builds the single confirmation dialog. OK asks ContactUtils to delete the friend
     * whose id came from the intent. On success the send button follows the friend-only-chat
     * setting and the menu is hidden; on error an "操作失败" toast is shown.
     */
    private SnapConfirmDialog getConfirmDeleteFileDialog() {
        if (confirmDeleteFriendDialog == null) {
            confirmDeleteFriendDialog = new SnapConfirmDialog(getActivity());
            confirmDeleteFriendDialog.setContent(R.string.confirm_delete_friend);
            confirmDeleteFriendDialog.setTitle("提示");
            confirmDeleteFriendDialog.setOkButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ContactUtils.deleteFriend(getActivity(), getContactUserId(), new SnapCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            SnapToast.showToast(getActivity(), "已解除好友关系");
                            if (UserProfileManager.getInstance().isFriendChatOnly()) {
                                btnSendMsg.setVisibility(View.GONE);
                            } else {
                                btnSendMsg.setVisibility(View.VISIBLE);
                            }
                            titleBar.hideRightLayout();
                        }

                        @Override
                        public void onError(int errorCode, String errorString) {
                            SnapToast.showToast(getActivity(), "操作失败");
                        }
                    });
                }
            });
        }
        return confirmDeleteFriendDialog;
    }

    /**
     * The extra is read once and cached. If it is absent the field stays null, so every call reads
     * the intent again and returns null.
     */
    private String getContactUserId() {
        if (userId == null) {
            userId = getIntent().getStringExtra("userId");
        }
        return userId;
    }

    /**
     * Defaults to true when the caller did not set the extra.
     */
    private boolean canSendMsg() {
        return getIntent().getBooleanExtra("canSendMsg", true);
    }

    /**
     * Relation "2" means friend. A null argument returns false without touching the cache. The
     * first non-null call fixes the cached value; for example, relation "1" caches false until a
     * FriendMsgAccept event sets it to true.
     */
    private boolean getIsFriend(ContactsInfoVO data) {
        boolean isFriend = false;
        if (data != null) {
            if (ContactDetailInfoActivity.this.isFriend == null) {
                // relation 为 "2" 表示好友
                if (data.getRelation().equals("2")) {
                    ContactDetailInfoActivity.this.isFriend = true;
                } else {
                    ContactDetailInfoActivity.this.isFriend = false;
                }
            }
            isFriend = ContactDetailInfoActivity.this.isFriend;
        }
        return isFriend;
    }

    /**
     * Same caching rule as the ContactsInfoVO overload; both share the isFriend field, so
     * whichever runs first decides the cached value.
     */
    private boolean getIsFriend(PersonalInfoVO infoVO) {
        boolean isFriend = false;
        if (infoVO != null) {
            if (ContactDetailInfoActivity.this.isFriend == null) {
                // relation 为 "2" 表示好友
                if (infoVO.getRelation().equals("2")) {
                    ContactDetailInfoActivity.this.isFriend = true;
                } else {
                    ContactDetailInfoActivity.this.isFriend = false;
                }
            }
            isFriend = ContactDetailInfoActivity.this.isFriend;
        }
        return isFriend;
    }

    /**
     * Compares the contact id from the intent with the logged-in user's id.
     */
    private boolean isCurrentUser() {
        return ContactUtils.isCurrentLoginedUser(getContactUserId());
    }

    /**
     * Acts only when this contact sent the acceptance; events from other senders are ignored. It
     * marks the contact as a friend and shows the send button and the menu.
     */
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent event) {
        ReceivedMessageBodyBean friendMsg = (ReceivedMessageBodyBean) event.getData("data");
        if (friendMsg.getSender().equals(getContactUserId())) {
            ContactDetailInfoActivity.this.isFriend = true;
            btnSendMsg.setVisibility(View.VISIBLE);
            titleBar.showRightLayout();
        }
    }

    /**
     * Acts only when this contact is the sender. It applies the same button and menu changes as a
     * successful local delete, but the cached isFriend value is left as it was.
     */
    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent event) {
        ReceivedMessageBodyBean friendMsg = (ReceivedMessageBodyBean) event.getData("data");
        if (friendMsg.getSender().equals(getContactUserId())) {
            if (UserProfileManager.getInstance().isFriendChatOnly()) {
                btnSendMsg.setVisibility(View.GONE);
            } else {
                btnSendMsg.setVisibility(View.VISIBLE);
            }
            titleBar.hideRightLayout();
        }
    }
}
