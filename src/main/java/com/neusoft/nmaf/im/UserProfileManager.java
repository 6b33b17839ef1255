/*
 * Keeps the signed-in user's profile, server-sent configuration switches, last-login data, push
 * token and personal settings in a key-value store, and caches some of them in memory. One
 * instance is shared through getInstance, and every public method is synchronized on it.
 * updateConfigInfoFromServer writes each server paramKey/paramValue pair under its own key, and
 * the is... getters read those keys back on every call, turning the stored string into a boolean.
 * The current user is loaded lazily from the "CurrentUser" key and is replaced by
 * updateCurrentUserInfo or updateUserInfoFromServer, which both rebuild its avatar URL list before
 * saving. Personal settings live in a separate "usetting" store that is only opened while a
 * current user with a non-empty id exists.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.MyKeyValuesStore;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.reponse.PersonalInfoResponse;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.vo.LastLoginInfo;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.PersonalSettingVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前用户的所有信息（相对静态，即命即有效，用户也可以修改，但本地化存储的信息）
 */
public class UserProfileManager {
	/**
	 * Created by the synchronized getInstance, so concurrent first calls still produce a single
	 * instance.
	 */
	private static UserProfileManager instance;

	/**
	 * In-memory copy of the user; stays null until getCurrentUserInfo loads it or one of the
	 * update methods replaces it.
	 */
	private PersonalInfoVO currentUser = null;
	/**
	 * The flag fields hold the defaults returned when the stored key is empty or has an
	 * unrecognised value; the getters overwrite them, so the last recognised value is kept in
	 * memory.
	 */
	private boolean displayOrganizationFlag = true;
	private boolean friendChatOnlyFlag = false;

	/** 提示需要密码修改 */
	private boolean needChangePasswordFlag = false;
	/** 是否允许注册 */
	private boolean registerableFlag = false;
	/** 是否显示关于 */
	private boolean showAboutFlag = true;
	/** 是否显示朋友圈 */
	private boolean showFriendsCycleFlag = true;
	/** 是否允许个人微应用 */
	private boolean microAppPersonalFlag = false;

	/** 启用通讯录（朋友）标签的开关,true为启用，false为不启用  */
	private boolean enableFriendFlag = false;
	
	/** 启用协作标签的开关,true为启用，false为不启用  */
	private boolean enablePanFlag = false;
	// SLIDE_PICTURES
	private String[] slidePictureUrls = new String[0];
	private String strSlidePictureUrls = "";
	
	/**
	 * Cached personal settings, filled by getMySetting or replaced by saveMySetting.
	 */
	private PersonalSettingVO mySetting = null;

	public static synchronized UserProfileManager getInstance() {
		if (instance == null) {
			instance = new UserProfileManager();
		}
		return instance;
	}

	/**
	 * Holds every key used here except the personal settings, which use the "usetting" store.
	 */
	private MyKeyValuesStore storeFileUserProfile = new MyKeyValuesStore(
			"UserProfile");

	private UserProfileManager() {
	};

	/**
	 * 内存中没有当前用户时，从本地存储读取
	 * 
	 * @return 当前用户，本地也没有时返回null
	 */
	public synchronized PersonalInfoVO getCurrentUserInfo() {
		// The store is read only when nothing is cached; an empty stored string leaves currentUser
		// null, so the next call reads the store again.
		if (currentUser == null) {
			String str = storeFileUserProfile.getString("CurrentUser", "");
			if (NMafStringUtils.isNotEmpty(str)) {
				currentUser = MyJsonUtils.fromJson(str, PersonalInfoVO.class);
			}
			
			if (currentUser != null) {
				// The profile completion is published to SnapApplication only on this load from
				// the store, not when the update methods replace currentUser.
				float completion = PersonalInfoResponse.getCompletion(currentUser);
				SnapApplication.completion = completion;
			}
		}

		return currentUser;
	}

	//设置是否正在更新
	public synchronized void setUpdateLoadingFlag(boolean flag) {
		// Kept in the store rather than in a field, so the flag outlives the process.
		storeFileUserProfile.edit().putBoolean("UpdateLoadingFlag", flag)
				.commit();
	}

	public synchronized boolean getUpdateLoadingFlag() {
		boolean flag = storeFileUserProfile.getBoolean("UpdateLoadingFlag",
				false);
		return flag;
	}
	public synchronized String[] getSlidePictureUrls(){
		// This local variable shadows the field of the same name, which stays unchanged.
		String strSlidePictureUrls = storeFileUserProfile.getString(
				"SLIDE_PICTURES", "");
		if (NMafStringUtils.isNotEmpty(strSlidePictureUrls)) {
			// A stored value such as "a.jpg,b.jpg" gives two URLs; with nothing stored, the
			// previous array is returned, which starts with length 0.
			slidePictureUrls = NMafStringUtils.split(strSlidePictureUrls, ",");
		}
		return slidePictureUrls;
	}
	public synchronized boolean isFriendChatOnly(){
		String str = storeFileUserProfile.getString(
				"FRIEND_CHAT_ONLY", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			// This switch uses "1" for true and "2" for false, unlike the others here, which use
			// "0" for false.
			if(str.equals("1")){
				friendChatOnlyFlag = true;
			}else if(str.equals("2")){
				friendChatOnlyFlag = false;
			}
		}
		return friendChatOnlyFlag;
	}
	public synchronized boolean isMicroAppPersonal(){
		String str = storeFileUserProfile.getString(
				"MICROAPP_PERSONAL_SWITCH", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				microAppPersonalFlag = true;
			}else if(str.equals("0")){
				microAppPersonalFlag = false;
			}
		}
		return microAppPersonalFlag;
	}
	public synchronized boolean isShowAbout(){
		String str = storeFileUserProfile.getString(
				"SHOW_ABOUT", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				showAboutFlag = true;
			}else if(str.equals("0")){
				showAboutFlag = false;
			}
		}
		return showAboutFlag;
	}
	public synchronized boolean isShowFriendsCycle(){
		String str = storeFileUserProfile.getString(
				"CYCLE_OF_FRIENDS", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				showFriendsCycleFlag = true;
			}else if(str.equals("0")){
				showFriendsCycleFlag = false;
			}
		}
		return showFriendsCycleFlag;
	}
	
	public synchronized boolean isNeedChangePassword(){
		String str = storeFileUserProfile.getString(
				"NEED_CHANGE_PASSWORD", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				needChangePasswordFlag = true;
			}else if(str.equals("0")){
				needChangePasswordFlag = false;
			}
		}
		return needChangePasswordFlag;
	}
	/**
	 * 是否显示组织结构
	 * 
	 * @return
	 */
	public synchronized boolean isDisplayOrganization() {
		String str = storeFileUserProfile.getString("DISPLAY_ORGANIZATION", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				displayOrganizationFlag = true;
			}else if(str.equals("0")){
				displayOrganizationFlag = false;
			}
		}
		return displayOrganizationFlag;
	}
	
	/**
	 * 是否启用通讯录（朋友）标签
	 * 
	 * @return
	 */
	public synchronized boolean isEnableFriend() {
		String str = storeFileUserProfile.getString("ENABLE_FRIEND", "");
		
		// Any non-empty value sets the flag to true and nothing sets it back, so once true it
		// stays true for the life of the instance.
		if (NMafStringUtils.isNotEmpty(str)) {
			// 不管服务端怎么传，都启用
			enableFriendFlag = true;
		}
		return enableFriendFlag;
	}
	
	/**
	 * 是否启用云盘标签
	 * 
	 * @return
	 */
	public synchronized boolean isEnablePan() {
		String str = storeFileUserProfile.getString("ENABLE_PAN", "");
		
		if (NMafStringUtils.isNotEmpty(str)) {
			// 不管服务端怎么传，都启用
			enablePanFlag = true;
		}
		return enablePanFlag;
	}

	/**
	 * 取得是否支持注册
	 * 
	 * @return
	 */
	public synchronized boolean isRegiesterable() {
		// The key is matched exactly as spelled, because the config keys are stored exactly as the
		// server sends them.
		String str = storeFileUserProfile.getString("REGIESTERABLE", "");
		if (NMafStringUtils.isNotEmpty(str)) {
			if(str.equals("1")){
				registerableFlag = true;
			}else if(str.equals("0")){
				registerableFlag = false;
			}
		}
		return registerableFlag;
	}
	/**
	 * 没有当前用户时返回""
	 * 
	 * @return
	 */
	public synchronized String getCurrentUserId() {
		// The second call is answered from the cache; with no user the result is "", not null.
		return getCurrentUserInfo() != null ? getCurrentUserInfo().getUserId()
				: "";
	}

	/**
	 * 存文件
	 * 
	 * @param jsonStr
	 */
	public synchronized void updateCurrentUserInfo(String jsonStr) {
		// A null or empty string is ignored, leaving both the cache and the store unchanged.
		if(NMafStringUtils.isNotEmpty(jsonStr)){
			currentUser = MyJsonUtils.fromJson(jsonStr, PersonalInfoVO.class);
			//同步时需要更新头像的url
			List<String> avatars=new ArrayList<>();
			// Avatars in the incoming JSON are replaced by three URLs built from the user id, in
			// large, middle, small order.
			avatars.add(UrlConstant.getUserAvatarUrlLarge(currentUser.getUserId()));
			avatars.add(UrlConstant.getUserAvatarUrlMiddle(currentUser.getUserId()));
			avatars.add(UrlConstant.getUserAvatarUrlSmall(currentUser.getUserId()));
			currentUser.setAvatars(avatars);
			String s = MyJsonUtils.toJsonStr(currentUser);
			storeFileUserProfile.edit().putString("CurrentUser", s).commit();
		}
	}

	/**
	 * 更新系统配置信息
	 * 
	 * @param callback
	 */
	public synchronized void updateConfigInfoFromServer(final SnapCallBack callback) {
		RequestParams params = new RequestParams();
		// The full URL is built from getMainUrls and sent through getDirect, while
		// updateUserInfoFromServer passes a relative path to get.
		String url = UrlConstant.getMainUrls() + "sysconfig/queryall";
		SnapHttpClient.getDirect(url, null, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONArray response) {
				try {

					// Each pair is committed on its own, so if a later element throws, the pairs
					// already written stay stored.
					for (int i = 0; i < response.length(); i++) {
						JSONObject result = response.getJSONObject(i);
						String paramKey = MyJsonUtils.getString(result,
								"paramKey");
						String paramValue = MyJsonUtils.getString(result,
								"paramValue");
	
						storeFileUserProfile.edit()
								.putString(paramKey, paramValue).commit();
					}
					// The caller's callback runs before GetConfigInfoSuccess is broadcast to other
					// listeners.
					UIEventManager.getInstance().sendSuccessCallBack(callback, null);

					UIEvent event = new UIEvent();
					event.setType(UIEventType.GetConfigInfoSuccess);
					UIEventManager.getInstance().broadcast(event);

				} catch (Exception e) {
					e.printStackTrace();
					// Both a parse error and a network failure report code -2 with the same
					// message.
					UIEventManager.getInstance().sendErrorCallBack(callback, -2, "更新系统配置失败");
	
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				UIEventManager.getInstance().sendErrorCallBack(callback, -2, "更新系统配置失败");
			}
		});
	}

	public synchronized void updateUserInfoFromServer(final SnapCallBack callback) {
		
		// Without a current user, the request still goes out with userId "".
		String userId = getCurrentUserId();

		RequestParams params = new RequestParams();
		params.put("userId", userId);
		
		String url = "user/obtain";
		SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					
					int code = MyJsonUtils.getInt(response, "code", 0);
					String msg = MyJsonUtils.getString(response, "msg");
						
					// A response without "code" defaults to 0 and is treated as success.
					if(code != 0){
						UIEventManager.getInstance().sendErrorCallBack(callback, -2, "更新用户信息失败");
						
						return;
					}
					
					JSONObject jResult = response.getJSONObject("result");
					
					currentUser = MyJsonUtils.fromJson(jResult.toString(),
							PersonalInfoVO.class);
					//同步时需要更新头像的url
					List<String> avatars=new ArrayList<>();
					// Unlike updateCurrentUserInfo, only two URLs are stored here, middle first
					// and then large.
					avatars.add(UrlConstant.getUserAvatarUrlMiddle(currentUser.getUserId()));
					avatars.add(UrlConstant.getUserAvatarUrlLarge(currentUser.getUserId()));
					currentUser.setAvatars(avatars);
					storeFileUserProfile.edit().putString("CurrentUser", MyJsonUtils.toJsonStr(currentUser)).commit();
					UIEventManager.getInstance().sendSuccessCallBack(callback, null);

					UIEvent event = new UIEvent(UIEventType.UpdateUserInfoMsg);
					UIEventManager.getInstance().broadcast(event);
					
				} catch (Exception e) {
					e.printStackTrace();
					UIEventManager.getInstance().sendErrorCallBack(callback, -2, "更新用户信息失败");
					return;
				}
				
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				
				UIEventManager.getInstance().sendErrorCallBack(callback, -2, "更新用户信息失败");
				return;
			}
			
		});
	}
	
	/**
	 * 取得上一次登录信息，缺少用户或密码时不自动登录
	 * 
	 * @return
	 */
	public synchronized LastLoginInfo getLastLoginInfo() {
		LastLoginInfo info = new LastLoginInfo();
		// Auto-login stays true only if the stored flag is true, a current user exists and a
		// non-empty password is stored; for example, flag true with a user but password "" gives
		// false.
		boolean autoLogin = storeFileUserProfile.getBoolean("AutoLogin", false);
		info.setAutoLogin(autoLogin);

		PersonalInfoVO pVo = getCurrentUserInfo();
		if(pVo != null){
			info.setUsername(pVo.getUserId());
		}else{
			info.setAutoLogin(false);
		}
		String password = storeFileUserProfile.getString("LastPassword", "");
		if (NMafStringUtils.isNotEmpty(password)) {
			info.setPassword(password);
		}else{
			info.setAutoLogin(false);
		}
		return info;
	}
	
	/**
	 * setLastPassword and setAutoLogin supply the values that getLastLoginInfo reads back.
	 */
	public synchronized void setLastPassword(String pass){
		storeFileUserProfile.edit().putString("LastPassword", pass)
		.commit();
	}

	public synchronized void setAutoLogin(boolean b) {
		storeFileUserProfile.edit().putBoolean("AutoLogin", b).commit();
	}

	public synchronized void setPushToken(String token) {
		
		storeFileUserProfile.edit().putString("PushToken", token).commit();
	}

	public synchronized String getPushToken() {
		return storeFileUserProfile.getString("PushToken", "");
	}

	public synchronized PersonalSettingVO getMySetting(){
		// When there is no user to open the store, a default PersonalSettingVO is cached, and
		// later calls return it without reading the store again.
		if(mySetting == null){
			MyKeyValuesStore kvFile = getSettingStoreFile();
			if(kvFile != null){
				String strJson = kvFile.getString("usetting", "");
				if(NMafStringUtils.isNotEmpty(strJson)){
					mySetting = MyJsonUtils.fromJson(strJson, PersonalSettingVO.class);
				}
			}
		}
		if(mySetting == null){
			mySetting = new PersonalSettingVO();
		}
		return mySetting;
	}
	private MyKeyValuesStore getSettingStoreFile(){
		PersonalInfoVO info = getCurrentUserInfo();
		if(info != null && NMafStringUtils.isNotEmpty(info.getUserId())){
			// The store name does not depend on the user id, so every user reads and writes the
			// same "usetting" key.
			return new MyKeyValuesStore("usetting",true);
		}
		return null;
	}
	/**
	 * 在后台线程中保存个人设置
	 * 
	 * @param mySetting
	 */
	public synchronized void saveMySetting(final PersonalSettingVO mySetting) {
		// The field is set right away so getMySetting sees the new value at once, while the store
		// is written on a new thread.
		this.mySetting = mySetting;
		new Thread(new Runnable(){
			@Override
			public void run() {
				String jsonStr = "" ;
				// A null setting is saved as "", which getMySetting treats as nothing stored.
				if(mySetting != null){
					jsonStr = MyJsonUtils.toJsonStr(mySetting);	
				}
				// This call takes the instance lock through getCurrentUserInfo, so the write waits
				// for any running synchronized method; with no current user, nothing is written.
				MyKeyValuesStore kvFile = getSettingStoreFile();
				if(kvFile != null){
					kvFile.edit().putString("usetting", jsonStr).commit();
				}
			}
		}).start();
	}
}
