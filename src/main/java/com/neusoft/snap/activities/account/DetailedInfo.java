/*
 * Shows the signed-in user's profile and lets them edit the fields the server marks as modifiable
 * and replace their avatar. onCreate builds the views, listeners and four key-based lookup maps,
 * then loads the profile from "user/obtain", or from the cached profile when offline, and
 * initViewByData fills the rows from it. Clicking an editable row either opens the gender radio
 * group, which is saved in hideSexGroup, or launches EditInfoActivity, whose result
 * onActivityResult writes back into mInfoVO and the cached profile. An avatar change runs from the
 * source panel to the camera or gallery, then the system crop, saveBitmap, the commitPhoto upload
 * and the sendContent confirmation. sendContent sets isChange, which exit and onBackPressed return
 * as the activity result.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.PersonalInfoVOToList;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.ImageVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks for the back controls and the ten profile rows through onClick, and keeps the
 * loaded profile in mInfoVO for every later edit.
 */
public class DetailedInfo extends NmafFragmentActivity implements
		View.OnClickListener {
	/**
	 * Each *Arrow view starts as the layout defines it and is made visible only when
	 * initViewByData finds its key in the profile's modified-fields list.
	 */
	private TextView mHeadText, mDetailInfoFaxArrow, mHeadImgTv,
			mOuterLableTv, mDetailInfoNameArrow, mDetailInfoSignArrow,
			mDetailInfoPhoneArrow, mDetailInfoWorkPhoneArrow,
			mDetailInfoEmailArrow, mDetailInfoWorkPlaceArrow,
			mDetailInfoCompanyArrow, mDetailInfoPositionArrow,
			mDetailInfoSexArrow;
	private TextView mDetailInfoName, mDetailInfoSign, mDetailInfoPhone,
			mDetailInfoWorkPhone, mDetailInfoEmail;
	private TextView mDetailInfoWorkPlace, mDetailInfoCompany,
			mDetailInfoPosition, mDetailInfoSex;
	private TextView mDetailInfoFax, mDetailInfoDeptShow, mDetailInfoDept;
	private Button mRightBtn, mBackBtn;
	private CircleImageView mDetailInfoPhotoIv;
	private LinearLayout mPanelLayout, mBackLayout, mOuterLayout,
			mDepListLayout;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * uri holds the image to crop: the camera target set in cameraOpen, or the gallery pick.
	 * uritempFile is where the crop activity writes its output, which the photoCrop branch reads
	 * back.
	 */
	private Uri uri, uritempFile;
	/**
	 * Full-size decode of the saved crop, shown by sendContent once the server confirms the
	 * upload.
	 */
	private Bitmap bmp;
	private RelativeLayout mProgressBarLayout,
			mDetailInfoSignLayout, mDetailInfoSexLayout,
			mDetailInfoNameLayout, mDetailInfoPhoneLayout,
			mDetailInfoWorkPhoneLayout, mDetailInfoEmailLayout,
			mDetailInfoFaxLayout,
			mDetailInfoWorkPlaceLayout, mDetailInfoCompanyLayout,
			mDetailInfoPositionLayout;
	/**
	 * Cropped avatars are saved under this external-storage folder, one JPEG per crop, named by
	 * the current millisecond count.
	 */
	private final String avatarImagePath = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/snap_im/images/ivatar";
	/**
	 * Set just before each commitPhoto call from the crop branch, so that sendContent shows bmp.
	 * It is cleared only after bmp has been displayed.
	 */
	private boolean fromPhoto = false;
	/**
	 * Request codes passed to startActivityForResult. They must stay distinct because
	 * onActivityResult picks its branch by this value alone.
	 */
	private final int changeStringInfo = 1;
	private final int changePhotoFromPhoto = 2;
	private final int changePhotoFromCamera = 3;
	private final int photoCrop = 4;
	private final static int EDIT_INFO_REQUEST_CODE = 5;

	//返回结果标记(-1代表无修改，-8代表头像已修改)
	private int isChange = -1; 
	
	private String userId;
	private RadioGroup mSexRadioGroup;
	private RadioButton mManRadio,mWomanRadio;
	/**
	 * Maps a row layout id to a field key. The same ten keys index the three HashMaps below, and
	 * getFieldValueByName and the edit result use them as reflective field names on
	 * PersonalInfoVO.
	 */
	private SparseArray<String> mLayoutFieldMap = new SparseArray<String>();
	/**
	 * Key to arrow view, key to row layout hidden for notShowFields, and key to the value TextView
	 * updated after an edit.
	 */
	private HashMap<String,TextView> mModifyArrowMap = new HashMap<String,TextView>();
	private HashMap<String,RelativeLayout> mInVisibleMap = new HashMap<String,RelativeLayout>();
	private HashMap<String,TextView> mModifyTextViewMap = new HashMap<String,TextView>();
	/**
	 * Set only in initViewByData. The radio listener, onClick, the edit result and hideSexGroup
	 * all read or change this one object.
	 */
	private PersonalInfoVO mInfoVO;
	/**
	 * Keys the server allows to be edited. While it is null, onClick opens nothing.
	 */
	private List<String> mModifyFields;
	private Animation mShowAnim,mDisappearAnim;
	/**
	 * Used by dispatchTouchEvent to work out how far the sex radio group reaches up from the
	 * bottom of the screen.
	 */
	private int mScreenHeight;
	private Gson mGson = new Gson();
	
	/**
	 * initView must run before initListener and initData, because both dereference the views it
	 * finds. initData builds the maps before any initViewByData call reads them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detailed_info);
		initView();
		initListener();
		initData();
		initAnimation();
	}

	private void initData() {
		// Read once here. The touch check assumes the sex group sits at the bottom of a
		// full-height window.
		mScreenHeight = getResources().getDisplayMetrics().heightPixels;
		initLayoutFieldMap();
		initModifyFieldMap();
		initVisibleFieldMap();
		initModifyTextViewMap();
		// The cached current user is dereferenced directly, so a signed-in profile must already be
		// cached before this screen opens.
		userId = UserProfileManager.getInstance().getCurrentUserInfo()
				.getUserId();
		// Online, the profile is fetched fresh and the rows fill in asynchronously. Offline, the
		// cached profile fills them at once and a no-network toast follows.
		if(CheckNetUtil.isNetworkAvailable()){
			RequestParams requestParams = new RequestParams();
			requestParams.put("userId", userId);
			SnapHttpClient.get("user/obtain", requestParams, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
					showLoading();
				}
				
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					hideLoading();
					try {
						// Gson parses the "result" object, and the parsed profile is stored back
						// as JSON so that a later offline open shows it. Any failure, such as a
						// missing "result", is only printed, and the rows stay empty.
						PersonalInfoVO info = mGson.fromJson(response.getJSONObject("result").toString(),PersonalInfoVO.class);
						Log.e("返回的数据", response.getJSONObject("result").toString());
						UserProfileManager.getInstance().updateCurrentUserInfo(MyJsonUtils.toJsonStr(info));
						initViewByData(info);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					hideLoading();
				}
				
			});
		}else{
			PersonalInfoVO info = UserProfileManager.getInstance().getCurrentUserInfo();
			initViewByData(info);
			SnapToast.showToast(this, R.string.noti_nonet_text);
		}
		// The avatar loads in either branch, always from the original-size URL for the cached
		// user's id.
		String photoUrl = UrlConstant
				.getUserAvatarUrlOriginal(UserProfileManager.getInstance()
						.getCurrentUserInfo().getUserId());
		imageLoader.displayImage(photoUrl, mDetailInfoPhotoIv);
		mHeadImgTv.setText(this.getResources().getString(R.string.avatar));
		// Creates an empty timestamped temp file. An IOException here is printed and does not stop
		// the screen from loading.
		try {
			createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// 当userId不为空时，显示的是别人的信息
	private void originalLogic() {
		// An "id" extra equal to the signed-in user's id is cleared, so the user's own profile is
		// shown from the cache instead of fetched as another user's.
		userId = getIntent().getStringExtra("id");

		if (userId != null
				&& userId.equals(UserProfileManager.getInstance()
						.getCurrentUserInfo().getUserId()))
			userId = null;

		// A different user's profile comes from "userprofile/obtain". Offline, only a toast is
		// shown and the rows stay empty.
		if (userId != null) {

			if (!CheckNetUtil.isNetworkAvailable()) {
				Toast.makeText(this, R.string.noti_nonet_text,
						Toast.LENGTH_SHORT).show();
			} else {
				RequestParams requestParams = new RequestParams();
				requestParams.put("userId", userId);
				SnapHttpClient.get("userprofile/obtain", requestParams,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode,
									JSONObject response) {
								try {
									// Converted with the Reflection helper rather than Gson. The
									// header then shows the first avatar URL and the user's name;
									// an empty avatar list throws inside the try, after the rows
									// are already filled.
									PersonalInfoVO infoVO = (PersonalInfoVO) Reflection
											.getVOFromJSONObject(response
													.getJSONObject("result"),
													PersonalInfoVO.class);
									initViewByData(infoVO);
									imageLoader
											.displayImage(
													infoVO
															.getAvatars()
															.get(0),
													mDetailInfoPhotoIv);
									mHeadImgTv.setText(infoVO.getUserName());
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error,
									String content) {
							}
						});
			}
		} else {
			// Own profile: filled from the cache with the original-size avatar, as initData does
			// in its offline case.
			PersonalInfoVO info = UserProfileManager.getInstance()
					.getCurrentUserInfo();
			initViewByData(info);
			String photoUrl = UrlConstant
					.getUserAvatarUrlOriginal(UserProfileManager.getInstance()
							.getCurrentUserInfo().getUserId());
			imageLoader.displayImage(photoUrl, mDetailInfoPhotoIv);
			mHeadImgTv.setText(this.getResources().getString(R.string.avatar));
		}
	}

	/**
	 * Used only by the EditInfoActivity result to show the new value. Gender is edited through the
	 * radio group instead, whose label hideSexGroup sets.
	 */
	private void initModifyTextViewMap() {
		mModifyTextViewMap.put("name", mDetailInfoName);
		mModifyTextViewMap.put("gender", mDetailInfoSex);
		mModifyTextViewMap.put("introduce", mDetailInfoSign);
		mModifyTextViewMap.put("mobilephone", mDetailInfoPhone);
		mModifyTextViewMap.put("telephone", mDetailInfoWorkPhone);
		mModifyTextViewMap.put("email", mDetailInfoEmail);
		mModifyTextViewMap.put("fax", mDetailInfoFax);
		mModifyTextViewMap.put("workPlace", mDetailInfoWorkPlace);
		mModifyTextViewMap.put("company", mDetailInfoCompany);
		mModifyTextViewMap.put("pos", mDetailInfoPosition);
	}

	/**
	 * Rows whose key appears in the profile's notShowFields list are set to GONE.
	 */
	private void initVisibleFieldMap() {
		mInVisibleMap.put("name", mDetailInfoNameLayout);
		mInVisibleMap.put("gender", mDetailInfoSexLayout);
		mInVisibleMap.put("introduce", mDetailInfoSignLayout);
		mInVisibleMap.put("mobilephone", mDetailInfoPhoneLayout);
		mInVisibleMap.put("telephone", mDetailInfoWorkPhoneLayout);
		mInVisibleMap.put("email", mDetailInfoEmailLayout);
		mInVisibleMap.put("fax", mDetailInfoFaxLayout);
		mInVisibleMap.put("workPlace", mDetailInfoWorkPlaceLayout);
		mInVisibleMap.put("company", mDetailInfoCompanyLayout);
		mInVisibleMap.put("pos", mDetailInfoPositionLayout);
	}

	/**
	 * Arrows whose key appears in the profile's modifiedFields list are set to VISIBLE.
	 */
	private void initModifyFieldMap() {
		mModifyArrowMap.put("name", mDetailInfoNameArrow);
		mModifyArrowMap.put("gender", mDetailInfoSexArrow);
		mModifyArrowMap.put("introduce", mDetailInfoSignArrow);
		mModifyArrowMap.put("mobilephone", mDetailInfoPhoneArrow);
		mModifyArrowMap.put("telephone", mDetailInfoWorkPhoneArrow);
		mModifyArrowMap.put("email", mDetailInfoEmailArrow);
		mModifyArrowMap.put("fax", mDetailInfoFaxArrow);
		mModifyArrowMap.put("workPlace", mDetailInfoWorkPlaceArrow);
		mModifyArrowMap.put("company", mDetailInfoCompanyArrow);
		mModifyArrowMap.put("pos", mDetailInfoPositionArrow);
	}

	/**
	 * The reverse path of the three maps above: a click gives a layout id, this gives the key, and
	 * the key finds the row's arrow, layout, text view and VO field. Ids not listed here, such as
	 * the back controls, map to null.
	 */
	private void initLayoutFieldMap() {
		mLayoutFieldMap.put(R.id.detail_info_name_layout, "name");
		mLayoutFieldMap.put(R.id.detail_info_sex_layout, "gender");
		mLayoutFieldMap.put(R.id.detail_info_sign_layout, "introduce");
		mLayoutFieldMap.put(R.id.detail_info_phone_layout, "mobilephone");
		mLayoutFieldMap.put(R.id.detail_info_work_phone_layout, "telephone");
		mLayoutFieldMap.put(R.id.detail_info_email_layout, "email");
		mLayoutFieldMap.put(R.id.detail_info_fax_layout, "fax");
		mLayoutFieldMap.put(R.id.detail_info_address_layout, "workPlace");
		mLayoutFieldMap.put(R.id.detail_info_company_layout, "company");
		mLayoutFieldMap.put(R.id.detail_info_position_layout, "pos");
	}

	/**
	 * Every row routes to onClick, which decides from mModifyFields whether the row reacts.
	 */
	private void initListener() {
		mBackLayout.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mDetailInfoNameLayout.setOnClickListener(this);
		mDetailInfoSexLayout.setOnClickListener(this);
		mDetailInfoSignLayout.setOnClickListener(this);
		mDetailInfoPhoneLayout.setOnClickListener(this);
		mDetailInfoWorkPhoneLayout.setOnClickListener(this);
		mDetailInfoEmailLayout.setOnClickListener(this);
		mDetailInfoFaxLayout.setOnClickListener(this);
		mDetailInfoWorkPlaceLayout.setOnClickListener(this);
		mDetailInfoCompanyLayout.setOnClickListener(this);
		mDetailInfoPositionLayout.setOnClickListener(this);
		// Only changes the in-memory gender. The server post and the label update wait until
		// hideSexGroup runs.
		mSexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than the man button stores "女". mInfoVO is set here because
				// the group can only be opened through onClick, and mModifyFields is non-null
				// there only after initViewByData has set mInfoVO.
				mInfoVO.setGender((checkedId == R.id.detail_info_sex_man ? "男":"女"));
			}
		});
	}

	private void initView() {
		// 返回按钮和titlebar
		mBackLayout = (LinearLayout) findViewById(R.id.back_layout);
		mBackBtn = (Button) findViewById(R.id.back_btn);
		mHeadText = (TextView) findViewById(R.id.head_text);
		mHeadText.setText(R.string.detailedinfo);
		mRightBtn = (Button) findViewById(R.id.btn_add_talk);
		// The shared title bar's right-hand button is not used on this screen.
		mRightBtn.setVisibility(View.GONE);
		// head portrait
		mHeadImgTv = (TextView) findViewById(R.id.detail_info_head_img_tv);
		mDetailInfoPhotoIv = (CircleImageView) findViewById(R.id.detail_info_head_img);
		// 姓名layout
		mDetailInfoNameLayout = (RelativeLayout) findViewById(R.id.detail_info_name_layout);
		mDetailInfoName = (TextView) findViewById(R.id.detail_info_name);
		mDetailInfoNameArrow = (TextView) findViewById(R.id.detail_info_name_arrow);
		// 性别layout
		mDetailInfoSexLayout = (RelativeLayout) findViewById(R.id.detail_info_sex_layout);
		mDetailInfoSex = (TextView) findViewById(R.id.detail_info_sex);
		mDetailInfoSexArrow = (TextView) findViewById(R.id.detail_info_sex_arrow);
		// 个性签名
		mDetailInfoSignLayout = (RelativeLayout) findViewById(R.id.detail_info_sign_layout);
		mDetailInfoSign = (TextView) findViewById(R.id.detail_info_sign);
		mDetailInfoSignArrow = (TextView) findViewById(R.id.detail_info_sign_arrow);
		// 手机
		mDetailInfoPhoneLayout = (RelativeLayout) findViewById(R.id.detail_info_phone_layout);
		mDetailInfoPhone = (TextView) findViewById(R.id.detail_info_phone);
		mDetailInfoPhoneArrow = (TextView) findViewById(R.id.detail_info_phone_arrow);
		// 工作电话layout
		mDetailInfoWorkPhoneLayout = (RelativeLayout) findViewById(R.id.detail_info_work_phone_layout);
		mDetailInfoWorkPhone = (TextView) findViewById(R.id.detail_info_work_phone);
		mDetailInfoWorkPhoneArrow = (TextView) findViewById(R.id.detail_info_work_phone_arrow);
		// 邮箱layout
		mDetailInfoEmailLayout = (RelativeLayout) findViewById(R.id.detail_info_email_layout);
		mDetailInfoEmail = (TextView) findViewById(R.id.detail_info_email);
		mDetailInfoEmailArrow = (TextView) findViewById(R.id.detail_info_email_arrow);
		// Fax
		mDetailInfoFaxLayout = (RelativeLayout) findViewById(R.id.detail_info_fax_layout);
		mDetailInfoFax = (TextView) findViewById(R.id.detail_info_fax);
		mDetailInfoFaxArrow = (TextView) findViewById(R.id.detail_info_fax_arrow);
		// 所在地
		mDetailInfoWorkPlaceLayout = (RelativeLayout) findViewById(R.id.detail_info_address_layout);
		mDetailInfoWorkPlace = (TextView) findViewById(R.id.detail_info_address);
		mDetailInfoWorkPlaceArrow = (TextView) findViewById(R.id.detail_info_address_arrow);
		// 工作单位
		mDetailInfoCompanyLayout = (RelativeLayout) findViewById(R.id.detail_info_company_layout);
		mDetailInfoCompany = (TextView) findViewById(R.id.detail_info_company);
		mDetailInfoCompanyArrow = (TextView) findViewById(R.id.detail_info_company_arrow);
		// 职位
		mDetailInfoPositionLayout = (RelativeLayout) findViewById(R.id.detail_info_position_layout);
		mDetailInfoPosition = (TextView) findViewById(R.id.detail_info_position);
		mDetailInfoPositionArrow = (TextView) findViewById(R.id.detail_info_position_arrow);

		mDetailInfoDeptShow = ((TextView) findViewById(R.id.detail_info_dept_show));
		mDetailInfoDept = ((TextView) findViewById(R.id.detail_info_dept));

		mDepListLayout = ((LinearLayout) findViewById(R.id.detail_info_dep_layout));
		mOuterLableTv = ((TextView) findViewById(R.id.detail_info_outer_lable));
		mOuterLayout = ((LinearLayout) findViewById(R.id.detail_info_out_layout));
		// 照片来源面板
		mPanelLayout = ((LinearLayout) findViewById(R.id.detailinfopanel));
		// 上传照片进度
		mProgressBarLayout = ((RelativeLayout) findViewById(R.id.progress_bar));
		mSexRadioGroup = (RadioGroup) findViewById(R.id.detail_info_sex_group);
		mManRadio = (RadioButton) findViewById(R.id.detail_info_sex_man);
		mWomanRadio = (RadioButton) findViewById(R.id.detail_info_sex_woman);
	}

	// 初始化视图
	private void initViewByData(PersonalInfoVO info) {
		// A missing gender is defaulted on the profile object itself, so the label, the radio
		// preselection and a later gender post all see "男".
		if(info.getGender() == null){
			info.setGender("男");
		}
		// Each call only shows arrows and hides rows; nothing is reset, so changes made by an
		// earlier call stay in place. Keys that are not in the maps are ignored.
		mInfoVO = info;
		mModifyFields = info.getModifiedFields();
		if (mModifyFields != null) {
			for (String field : mModifyFields) {
				if(mModifyArrowMap.containsKey(field))
					mModifyArrowMap.get(field).setVisibility(View.VISIBLE);
			}
		}
		
		List<String> notShowFieldList = info.getNotShowFields();
		if (notShowFieldList != null) {
			for (String field : notShowFieldList) {
				if(mInVisibleMap.containsKey(field))
					mInVisibleMap.get(field).setVisibility(View.GONE);
			}
		}
		
		// Empty or null values leave the row blank, not hidden; only notShowFields hides a row.
		mDetailInfoName.setText(info.getUserName());
		mDetailInfoSex.setText(info.getGender());
		mDetailInfoSign.setText(info.getIntroduce());
		mDetailInfoPhone.setText(info.getMobilephone());
		mDetailInfoWorkPhone.setText(info.getTelephone());
		mDetailInfoEmail.setText(info.getEmail());
		mDetailInfoFax.setText(info.getFax());
		mDetailInfoWorkPlace.setText(info.getWorkPlace());
		mDetailInfoCompany.setText(info.getCompany());
		mDetailInfoPosition.setText(info.getPos());

		// Type 0 shows the first department entry and hides the company row. Any other type shows
		// the first outer-department entry. For example, parentDept "Sales" and dept "East"
		// display as "Sales-East".
		if (info.getType() == 0) {
			mDetailInfoDeptShow.setText("部门");
			mDetailInfoCompanyLayout.setVisibility(View.GONE);
			// The chosen list must be non-null and non-empty, because get(0) is called without a
			// check. That throws is caught in the online callback but not in the offline path.
			List<PersonalInfoVO.DepInfo> DeptList = info.getDeptInfos();
			String deptIn = DeptList.get(0).parentDept
					+ "-" + DeptList.get(0).dept;
			mDetailInfoDept.setText(deptIn);
		} else {
			mDetailInfoDeptShow.setText("组织");
			List<PersonalInfoVO.OuterDepInfo> outerDeptList = info
					.getOuterDepts();
			String dept = outerDeptList.get(0).parentDept
					+ "-" + outerDeptList.get(0).dept;
			mDetailInfoDept.setText(dept);
		}

	}

	// 初始化外部人员列表
	private void initOutList(List<PersonalInfoVO.OuterDepInfo> outerDeptList) {

		// A null or empty list hides the outer label. Otherwise one inflated row per entry is
		// appended, and existing rows are not cleared, so a second call adds duplicates.
		if (outerDeptList == null || outerDeptList.isEmpty()) {
			mOuterLableTv.setVisibility(View.GONE);
			return;
		}
		for (PersonalInfoVO.OuterDepInfo outInfo : outerDeptList) {
			View rowLayout = LayoutInflater.from(this).inflate(
					R.layout.detail_info_out_layout, null);
			TextView areaLable = (TextView) rowLayout
					.findViewById(R.id.detail_info_area_lable);
			TextView orgTv = (TextView) rowLayout
					.findViewById(R.id.detail_info_org_value);
			TextView posTv = (TextView) rowLayout
					.findViewById(R.id.detail_info_out_position_value);

			areaLable.setText(outInfo.orgRoot);
			orgTv.setText(outInfo.parentDept + "-" + outInfo.dept);
			posTv.setText(outInfo.position);

			mOuterLayout.addView(rowLayout);
		}
	}

	// 初始化部门列表
	private void initDepList(List<PersonalInfoVO.DepInfo> deptInfoList) {
		// The same row building for internal departments: one "parent-dept" line and a position
		// per entry, appended to mDepListLayout. An empty list leaves the layout untouched.
		if ((deptInfoList == null) || (deptInfoList.isEmpty()))
			return;

		for (PersonalInfoVO.DepInfo depInfo : deptInfoList) {

			View rowLayout = LayoutInflater.from(this).inflate(
					R.layout.detail_info_dep_layout, null);
			TextView depTv = (TextView) rowLayout
					.findViewById(R.id.detail_info_dep_value);
			TextView posTv = (TextView) rowLayout
					.findViewById(R.id.detail_info_dep_position_value);

			depTv.setText(depInfo.parentDept + "-" + depInfo.dept);
			posTv.setText(depInfo.position);

			mDepListLayout.addView(rowLayout);
		}
	}

	//初始化弹入和弹出的效果
	private void initAnimation(){
		 // These two animations are shared by the photo-source panel and the sex radio group.
		 mShowAnim = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
		 mDisappearAnim = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result returns before any branch, so the photo panel stays open.
		if (RESULT_OK != resultCode) {
			return;
		}
		// Writes the changed value into the cached profile through the helper and returns early.
		// No view is refreshed, and the panel is not hidden.
		if (this.changeStringInfo == requestCode) {
			String changeflag = data.getStringExtra("changeflag");
			String changevalue = data.getStringExtra("changevalue");
			if (changeflag != null && changevalue != null) {
				PersonalInfoVOToList.setValue(changeflag, changevalue,
						UserProfileManager.getInstance().getCurrentUserInfo());
			}
			return;
		} else if (this.changePhotoFromPhoto == requestCode) {
			if (data.getData() != null) {
				// The crop output goes to external storage, so it must be mounted before cropping
				// starts.
				if (!Environment.getExternalStorageState().equals("mounted")) {
					Toast.makeText(this, "SD卡不可用", Toast.LENGTH_SHORT).show();
					return;
				}
				uri = data.getData();
				// Both the gallery and camera sources crop to 200x200 with a 1:1 aspect ratio, and
				// the crop comes back under photoCrop.
				startImageCrop(uri, 200, 200, photoCrop, true);

			} else {
				Toast.makeText(this, getString(R.string.errtochoosepicture),
						Toast.LENGTH_SHORT).show();
			}

		} else if (this.changePhotoFromCamera == requestCode) {
			// The camera wrote its photo to the uri set in cameraOpen, so the returned intent is
			// not read here.
			this.startImageCrop(uri, 200, 200, photoCrop, true);

		} else if (this.photoCrop == requestCode) {

			// Reads the crop output, saves it as a new JPEG, decodes that file again at full size
			// (inSampleSize 1 means no downsampling) into bmp, then uploads it. A missing crop
			// file shows a failure toast and returns before the panel is hidden.
			try {
				InputStream cropIn = getContentResolver().openInputStream(
						this.uritempFile);
				Bitmap bitmap = BitmapFactory.decodeStream(cropIn);
				try {
					cropIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				String localPath = saveBitmap(bitmap);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = 1;
				this.bmp = BitmapFactory.decodeFile(localPath, opts);
				fromPhoto = true;
				commitPhoto(new File(localPath));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, getString(R.string.changephotounsuccess),
						Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (requestCode == EDIT_INFO_REQUEST_CODE) {
			// The value TextView is updated first, and then the same-named declared field of
			// mInfoVO is set by reflection and the whole profile is cached. With an unknown field
			// name, the text changes but the profile and cache do not.
			String fieldName = data
					.getStringExtra("edit_field_name");
			String fieldValue = data
					.getStringExtra("edit_field_value");
			mModifyTextViewMap.get(fieldName).setText(fieldValue);
			Field field = null;
			try {
				field = mInfoVO.getClass().getDeclaredField(fieldName);
				field.setAccessible(true);
				field.set(mInfoVO, fieldValue);
				UserProfileManager.getInstance().updateCurrentUserInfo(MyJsonUtils.toJsonStr(mInfoVO));
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// This hides the photo panel after every handled result except a string change or an
		// unreadable crop result.
		mPanelLayout.setVisibility(View.GONE);
		mPanelLayout.startAnimation(mDisappearAnim);
	}

	/**
	 * Returns the saved file's path, or an empty string after a toast when the output stream
	 * cannot be opened. The bitmap is written as JPEG at quality 100, the least compression.
	 */
	public String saveBitmap(Bitmap bitmap) {
		String path = "";
		File dir = new File(this.avatarImagePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, String.valueOf(System.currentTimeMillis())
				+ ".jpg");
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			SnapToast.showToast(this, R.string.sdCardPathError);
			return path;
		}
		// A flush or close failure is only printed, and the path is still returned.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		try {
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		path = file.getPath();
		return path;
	}
	
	/**
	 * 
	 * @param uri
	 *            原始的图片
	 * @param width
	 *            宽
	 * @param height
	 *            高
	 * @param requestCode
	 *            返回标记
	 * @param ismycamera
	 *            是否使用裁剪
	 */
	private void startImageCrop(Uri uri, int width, int height, int requestCode,
			boolean ismycamera) {
		// With ismycamera true the system crop action is used; otherwise a generic content picker
		// receives the same crop extras.
		Intent intent = null;
		if (ismycamera) {
			intent = new Intent(
					"com.android.camera.action.CROP");
		} else {
			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		}

		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true"); // 设置可以裁剪
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", width);
		intent.putExtra("outputY", height);
		intent.putExtra("scale", true); // 确定是否可以缩放
		// Every crop writes to the same small.jpg, overwriting the previous one. It is recorded in
		// uritempFile because the photoCrop branch reads it from there.
		this.uritempFile = Uri.parse("file:///"
				+ Environment.getExternalStorageDirectory().getPath()
				+ "/small.jpg");
		intent.putExtra("output", this.uritempFile);
		intent.putExtra("outputFormat",
				Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // 关闭人脸识别
		startActivityForResult(intent, requestCode);

	}

	/**
	 * Always runs hideSexGroup first, which posts the current gender whenever the network is up
	 * and a profile is loaded, or shows a no-network toast. An open photo panel is then closed
	 * without leaving; otherwise isChange becomes the result and the activity finishes.
	 */
	public void exit() {
		 hideSexGroup();

		if (mPanelLayout.isShown()) {
			mPanelLayout.setVisibility(View.GONE);
			mPanelLayout.startAnimation(mDisappearAnim);
		} else {
			this.setResult(isChange);
			finish();
		}
	}

	/**
	 * Only shows the photo-source panel. The camera and gallery choices start the activities for
	 * result.
	 */
	public void changePhoto(View view) {
		mPanelLayout.setVisibility(View.VISIBLE);
		mPanelLayout.startAnimation(mShowAnim);
	}

	public void cameraOpen(View view) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Also kept in uri for the camera result branch, which crops this same file.
		uri = Uri.parse("file:///sdcard/temp.jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, this.changePhotoFromCamera);
	}

	/**
	 * Gallery pick from external images. Its result comes back under changePhotoFromPhoto with the
	 * chosen image in data.getData().
	 */
	public void photoOpen(View view) {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, changePhotoFromPhoto);
	}

	/**
	 * Offline, an alert is shown and nothing is uploaded. Online, the id, avatarType, name and
	 * image file are posted as a multipart upload to "mobile/avatar/upload".
	 */
	public void commitPhoto(File file) {
		if (!CheckNetUtil.isNetworkAvailable()) {
			Utils.showAlertDialog(this, getResources().getString(
					R.string.loginnonet));
			mProgressBarLayout.setVisibility(View.GONE);
		} else {
			// The progress overlay stays visible from here until sendContent finishes, or until
			// this upload fails or returns a non-zero code.
			if (mProgressBarLayout != null) {
				mProgressBarLayout.setVisibility(View.VISIBLE);
			}
			RequestParams requestParams = new RequestParams();
			requestParams.put("id", UserProfileManager.getInstance()
					.getCurrentUserInfo().getUserId());
			requestParams.put("avatarType", "user");
			requestParams.put("name", "image");
			try {
				requestParams.put("image", file);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				mProgressBarLayout.setVisibility(View.GONE);
				Toast.makeText(this, getString(R.string.changephotounsuccess),
						Toast.LENGTH_SHORT).show();
				return;
			}
			SnapHttpClient.postFile(this, "mobile/avatar/upload",
					requestParams, new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							try {
								// Code 0 means the file was accepted. Any other code, or a
								// response that cannot be parsed, falls through to hide the
								// progress and show a failure toast.
								if (response.getInt("code") == 0) {
									// 清除各尺寸头像的缓存
									String myUserId = UserProfileManager.getInstance()
											.getCurrentUserInfo().getUserId();
									// Clears the cached avatar in all four sizes so that any later
									// load of these URLs fetches the new image instead of a cached
									// copy.
									SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlSmall(myUserId));
									SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlMiddle(myUserId));
									SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlLarge(myUserId));
									SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlOriginal(myUserId));
									// A second request confirms the avatar change. The return
									// keeps the progress visible until that request ends.
									sendContent(null);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (Exception e){
								e.printStackTrace();
							}
							if (mProgressBarLayout != null)
								mProgressBarLayout.setVisibility(View.INVISIBLE);
							Toast.makeText(DetailedInfo.this,
									getString(R.string.changephotounsuccess),
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(Throwable error, String content) {
							if (mProgressBarLayout != null)
								mProgressBarLayout.setVisibility(View.INVISIBLE);
						}

						@Override
						public void onFinish() {
						}
					});
		}
	}

	/**
	 * File.createTempFile adds digits between the "JPEG_<yyyyMMdd_HHmmss>_" prefix and ".jpg", so
	 * each call creates a new, uniquely named empty file in the data directory.
	 */
	private File createImageFile() throws IOException {
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Environment.getDataDirectory().getPath());
		File image = File
				.createTempFile(imageFileName, ".jpg", storageDir);
		return image;
	}

	/**
	 * Opens the image pager on a one-element array holding the signed-in user's original-size
	 * avatar, starting at index 0.
	 */
	public void getPhoto(View view) {
		List<String> imageList = new ArrayList<String>();
		String photoUrl = UrlConstant
				.getUserAvatarUrlOriginal(UserProfileManager.getInstance()
						.getCurrentUserInfo().getUserId());
		imageList.add(photoUrl);
		int position = 0;
		String[] urls = imageList.toArray(new String[imageList.size()]);
		Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
		intent.putExtra("image_urls", urls);
		intent.putExtra("position", position);
		startActivity(intent);
	}

	/**
	 * ivo is not read. The request posts only the user id to "avatar/user/update", built from the
	 * main mobile URL base.
	 */
	public void sendContent(ImageVO ivo) {
		Release release = new Release();
		release.createUrl(UrlConstant.getMainMobileUrls())
				.append("avatar/user/update");
		release.putItem("id",
				UserProfileManager.getInstance().getCurrentUserInfo()
						.getUserId());
		release.release(new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					if (response.getInt("code") == 0) {
						// Marks the avatar as changed so that exit and onBackPressed return this
						// value as the activity result.
						isChange = -8;
						Toast.makeText(
								DetailedInfo.this,
								DetailedInfo.this
										.getResources()
										.getString(R.string.changephotosuccess),
								Toast.LENGTH_SHORT).show();

						// Shows the freshly decoded crop directly rather than reloading from the
						// server URLs, whose caches commitPhoto just cleared. fromPhoto is reset
						// only when bmp was shown.
						if (fromPhoto) {
							if (bmp != null) {
								// Color.alpha(255) takes the alpha byte of 0x000000FF, which is 0,
								// so the background becomes fully transparent behind the bitmap.
								mDetailInfoPhotoIv
										.setBackgroundColor(Color.alpha(255));
								mDetailInfoPhotoIv.setImageBitmap(bmp);
								fromPhoto = false;
							}
						} else {
							imageLoader.displayImage(uri.toString(),
									mDetailInfoPhotoIv);
						}

					} else {
						Toast.makeText(
								DetailedInfo.this,
								DetailedInfo.this
										.getResources()
										.getString(R.string.changephotounsuccess),
								Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(
						DetailedInfo.this,
						DetailedInfo.this.getResources().getString(
								R.string.changephotounsuccess),
						Toast.LENGTH_SHORT).show();
				if (mProgressBarLayout != null)
					mProgressBarLayout.setVisibility(View.INVISIBLE);
			}

			// Runs after either outcome, so the progress overlay shown in commitPhoto is always
			// cleared once this request completes.
			@Override
			public void onFinish() {
				if (mProgressBarLayout != null)
					mProgressBarLayout.setVisibility(View.INVISIBLE);
			}

		});
	}

	/**
	 * Closes the panel only if it is on screen, so the disappear animation never plays on a panel
	 * that is already hidden.
	 */
	public void closePanel(View view) {
		if (mPanelLayout.isShown()) {
			mPanelLayout.setVisibility(View.GONE);
			mPanelLayout.startAnimation(mDisappearAnim);
		}
	}

	/**
	 * The back controls call exit but still fall through. Their ids are not in mLayoutFieldMap, so
	 * fieldName is null and no editor opens.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_layout) {
			exit();
		} else if (id == R.id.back_btn) {
			exit();
		}
		String fieldName = mLayoutFieldMap.get(id);
		// Only rows whose key is in the server's modifiable list react. Other rows ignore the
		// click even if they are visible.
		if (mModifyFields != null && mModifyFields.contains(fieldName)) { // 如果要修改的字段所在的layout被点击了
			// 用户修改性别
			if(TextUtils.equals(fieldName,"gender")){
				// Preselects the current gender. setChecked fires the group listener, which writes
				// the same value back into mInfoVO.
				if(TextUtils.equals(mInfoVO.getGender(),"男")){
					mManRadio.setChecked(true);
				}else if(TextUtils.equals(mInfoVO.getGender(),"女")){
					mWomanRadio.setChecked(true);
				}
				mSexRadioGroup.setVisibility(View.VISIBLE);
				mSexRadioGroup.startAnimation(mShowAnim);
			}else{
				// The editor receives the key and the current value read by reflection. Its result
				// returns through the EDIT_INFO_REQUEST_CODE branch.
				Intent intent = new Intent(this, EditInfoActivity.class);
				intent.putExtra("edit_field_name", fieldName);
				intent.putExtra("edit_field_value", getFieldValueByName(fieldName));
				startActivityForResult(intent, EDIT_INFO_REQUEST_CODE);
			}
		}

	}

	/**
	 * Reads a field declared on PersonalInfoVO itself (inherited fields are not found by
	 * getDeclaredField) and returns its toString. A null value or a missing field both give "".
	 */
	private String getFieldValueByName(String fieldName) {
		Field field = null;
		Class infoCla = mInfoVO.getClass();
		try {
			field = infoCla.getDeclaredField(fieldName);
			field.setAccessible(true);
			return field.get(mInfoVO) == null ? "" : field.get(mInfoVO).toString();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hiding and saving are separate: the group is hidden only if it is shown, but the gender post
	 * runs on every call when the network is up and a profile is loaded.
	 */
	private void hideSexGroup() {
		if (mSexRadioGroup.isShown()) {
			mSexRadioGroup.setVisibility(View.GONE);
			mSexRadioGroup.startAnimation(mDisappearAnim);
		}

		if(CheckNetUtil.isNetworkAvailable() && mInfoVO != null) {
			ImHelper.getImHttpClient().post(
					UrlConstant.getEditInfoUrl("gender", mInfoVO.getGender()),
					null, new JsonHttpResponseHandler() {

						// The label and cache change only after the server accepts the new gender.
						// On failure, the old label stays while mInfoVO keeps the new value.
						@Override
						public void onSuccess(JSONObject response) {
							mDetailInfoSex.setText(mInfoVO.getGender());
							UserProfileManager.getInstance().updateCurrentUserInfo(MyJsonUtils.toJsonStr(mInfoVO));
						}

						@Override
						public void onFailure(Throwable error, String content) {
							SnapToast.showToast(DetailedInfo.this, "保存性别信息失败");
						}
					});
		}else{
			SnapToast.showToast(this, R.string.noti_nonet_text);
		}
	}

	/**
	 * While the sex group is shown, a touch above (screen height - group height - 100) closes it
	 * and is consumed. Touches on the group or within 100 px above it pass through. For example,
	 * with a 1920 px screen and a 300 px group the cut-off is 1520: y=1000 closes the group, and
	 * y=1600 reaches the radios.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(!mSexRadioGroup.isShown()){
			return super.dispatchTouchEvent(ev);
		}else if(ev.getY() < mScreenHeight - mSexRadioGroup.getHeight() - 100){
			hideSexGroup();
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Back closes the sex group first (which also posts the gender), then the photo panel. Only
	 * when neither is shown does it return isChange and leave.
	 */
	@Override
	public void onBackPressed() {
		if (mSexRadioGroup.isShown()) {
			hideSexGroup();
		}else if (mPanelLayout.isShown()) {
			mPanelLayout.setVisibility(View.GONE);
			mPanelLayout.startAnimation(mDisappearAnim);
		} else {
			this.setResult(this.isChange);
			super.onBackPressed();
		}
	}
}
