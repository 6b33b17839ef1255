/*
 * Static helpers for the contacts side of the app. They ask the IM server for friend data, unread
 * friend requests and conference details, read the phone's address book, and compute A–Z section
 * letters for sorted contact lists. Most other methods build Intents that open chat, contact,
 * department, group and login screens. Network results come back either through a SnapCallBack
 * supplied by the caller or as a UIEvent broadcast through UIEventManager. The group-creation,
 * add-member and security-chat flows store a listener in SelectMembersUtils before
 * SelectMembersActivity starts; that listener later acts on the picked members and hands the
 * picker activities to finishAllActivity.
 */
package com.neusoft.nmaf.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.CommonFragmentActivity;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.contact.DepartmentMemActivity;
import com.neusoft.snap.activities.contact.MobileContactsActivity;
import com.neusoft.snap.activities.department.AllDeptActivity;
import com.neusoft.snap.activities.department.MyDeptListActivity;
import com.neusoft.snap.activities.department.NewOrgMemberListActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.friends.FriendRequestListActivity;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.activities.group.TalkGroupTypeActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.RenameGroupActivity;
import com.neusoft.snap.activities.im.SecurityChatActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.SelectMembersListener;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.im.TalkGroupDetailInfoActivity;
import com.neusoft.snap.activities.im.TalkGroupMemActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactUtils {

	/**
	 * 设置已经阅读了好友请求
	 * @param context
	 */
	public static void setReadFriendRequest(Context context,final SnapCallBack callback){
		// Asks the IM server to mark the current user's friend requests as read. The callback gets
		// a success call only when the response code is 0; a non-zero code, a parsing exception or
		// a transport failure reaches no callback method at all.
		String contactDetailInfoUrl = UrlConstant.getImUrl()+"friend/setreadstate";
		  SnapHttpClient.getDirect(contactDetailInfoUrl, null, new JsonHttpResponseHandler() {

	            @Override
	            public void onStart() {
	                super.onStart();
	            }

	            @Override
	            public void onSuccess(int statusCode, JSONObject response) {
	                try {
	                    int resultCode = MyJsonUtils.getInt(response,"code",0);
	                    String msg =MyJsonUtils.getString(response, "msg");
	                    // Only code 0 counts as success, and the callback is delivered through
	                    // UIEventManager rather than called directly.
	                    if (resultCode==0) {
	                        UIEventManager.getInstance().sendSuccessCallBack(callback, null);
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onFailure(Throwable error, String content) {
	                error.printStackTrace();
	            }
	        });
	}
	
	/**
	 * 显示xx条未读消息
	 * @param allUnread
	 * @param tvChatUnread
	 */
	public static void displayUnRead(int allUnread,TextView tvChatUnread){
		// A null view is ignored. The count picks one of three backgrounds: 1–9 use red_circle
		// with the number (5 shows "5"), 10–99 use im_unread_bg (42 shows "42"), and anything
		// above 99 uses im_unread_99_bg with the fixed text "99+" (150 shows "99+").
		if(tvChatUnread!=null ){
			if(allUnread>0){
				if(allUnread>9 && allUnread<=99){
					tvChatUnread.setBackgroundResource(R.drawable.im_unread_bg);
					tvChatUnread.setText(""+allUnread);
	    		}else if(allUnread>99){
	    			tvChatUnread.setBackgroundResource(R.drawable.im_unread_99_bg);
					tvChatUnread.setText("99+");
	    		}else{
	    			tvChatUnread.setBackgroundResource(R.drawable.red_circle);
					tvChatUnread.setText(""+allUnread);
	    		}
	    		tvChatUnread.setVisibility(View.VISIBLE);
			}else{
				// Zero or negative counts clear the text and hide the badge with INVISIBLE, so the
				// view keeps its layout space rather than collapsing as GONE would.
				tvChatUnread.setText("");
				tvChatUnread.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	
	/**
     * 获取sort的首字母
     *
     * @param userName
     * @return
     */
    public static String getSortLetter(String userName) {
    	// Takes the first character of the name's pinyin and upper-cases it. Anything that is not
    	// a single letter A–Z, including a null or empty name, falls into the "#" bucket; for
    	// example, pinyin starting with "w" yields "W", while pinyin starting with "7" yields "#".
    	String sort = "";
    	if(NMafStringUtils.isNotEmpty(userName)){
            sort = ChineseToPinyin.getPingYin(userName).substring(0, 1).toUpperCase();
    	}
    	if (sort.matches("[A-Z]")) {
    		sort = sort.toUpperCase();
        }else{
            sort = "#";
        }
        return sort;
    }
    
    /***
	 * 根据拼音搜索选中的联系人对象
	 * @param mList
	 * @param sortLetter
	 * @return
	 */
	public static List<ContactsInfoVO> getContactBySortLetter(List<ContactsInfoVO> mList,String sortLetter){
		// Returns a new list of the contacts whose sort letter equals sortLetter, in their
		// original order. The input list is left unchanged, sortLetter must be non-null, and no
		// match gives an empty list.
		List<ContactsInfoVO> contactsInfoVOs = new ArrayList<ContactsInfoVO>();
		for (int i = 0, j = mList.size(); i < j; i++) {
			if (sortLetter.equals(mList.get(i).getSortLetters())) {
				contactsInfoVOs.add(mList.get(i));
			}
		}
		return contactsInfoVOs;
	}
	
	/**
     * 设置好友列表的SortLetters
     */
    public static void filledFriendsData(final Context context) {
    	// Downloads the current user's full friend list, converts each entry to a ContactsInfoVO
    	// with its section letter, and then replaces the locally stored friends with that list.
    	// Nothing is reported back to the caller: failures and non-zero codes end here without
    	// effect.
    	RequestParams params = new RequestParams();
		String userId = UserProfileManager.getInstance().getCurrentUserId();
		params.put("userId", userId);

		final String friendListUrl = UrlConstant.getMainUrls()
				+ "friend/all/obtain";
		SnapHttpClient.getDirect(friendListUrl, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
						// JSONObject.getString turns a numeric code into its text, so both 0 and
						// "0" pass this check; a missing code throws JSONException, which is
						// caught below.
						if (TextUtils.equals("0", response.getString("code"))) {
							final List<ContactsInfoVO> friendList = new ArrayList<ContactsInfoVO>();

							JSONArray friendArray = MyJsonUtils.getJSONArray(response, "friends");
							// A missing "friends" array leaves the database untouched, while an
							// empty array still runs the replacement and so removes every stored
							// friend.
							if(friendArray != null){
								for (int i = 0, length = friendArray.length(); i < length; i++) {
									JSONObject jsonObject = friendArray.getJSONObject(i);
									PersonalInfoVO personalInfoVO = MyJsonUtils.fromJson(jsonObject.toString(), PersonalInfoVO.class);
									ContactsInfoVO friendContactVO = createContactByPersonal(personalInfoVO);
									if (friendContactVO != null) {
										// Applies the same rule as getSortLetter, inline: the
										// first pinyin letter A–Z, otherwise "#".
										String sort = "";
										if(NMafStringUtils.isNotEmpty(friendContactVO.getUserName())){
											sort = ChineseToPinyin.getPingYin(friendContactVO.getUserName()).substring(0, 1).toUpperCase();
										}
										if (sort.matches("[A-Z]")) {
											friendContactVO.setSortLetters(sort.toUpperCase());
										}else{
											friendContactVO.setSortLetters("#");
										}
										friendList.add(friendContactVO);
									}
								}
								// 用完整的好友列表替换本地数据
								new Thread(new  Runnable(){
									@Override
									public void run() {
										// The delete runs before the batch insert on the same
										// background thread, so old rows are gone before new ones
										// are written. Readers on other threads can briefly see an
										// empty friend table in between. The database work stays
										// off the thread that delivered the response.
										SnapDBManager.getInstance(context.getApplicationContext()).deleteAllFriends();
										SnapDBManager.getInstance(context.getApplicationContext()).batchAddContacts(friendList);
									}
								}).start();
							}
						}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
					}

					@Override
					public void onFinish() {
					}

				});
    }
    
    public static ContactsInfoVO createContactByPersonal(
			PersonalInfoVO personalInfoVO) {
		// Returns null for null input, and filledFriendsData relies on this to skip such entries.
		// The profile is copied field by field: userName fills both userName and name, and the
		// department lists and the hidden-field list are stored as JSON strings produced by
		// MyJsonUtils.toJsonStr.
		if (personalInfoVO == null)
			return null;
		ContactsInfoVO contactInfo = new ContactsInfoVO();
		contactInfo.setUserId(personalInfoVO.getUserId());
		contactInfo.setUserName(personalInfoVO.getUserName());
		contactInfo.setRelation(personalInfoVO.getRelation());
		contactInfo.setPos(personalInfoVO.getPos());
		contactInfo.setVp(personalInfoVO.getVp());
		contactInfo.setMobilephone(personalInfoVO.getMobilephone());
		contactInfo.setTelephone(personalInfoVO.getTelephone());
		contactInfo.setGender(personalInfoVO.getGender());
		contactInfo.setEmail(personalInfoVO.getEmail());
		contactInfo.setType(personalInfoVO.getType());
		contactInfo.setWorkPlace(personalInfoVO.getWorkPlace());
		contactInfo.setBirthday(personalInfoVO.getBirthday());
		contactInfo.setStaffId(personalInfoVO.getStaffId());
		contactInfo.setRegion(personalInfoVO.getRegion());
		contactInfo.setAddress(personalInfoVO.getAddress());
		contactInfo.setFax(personalInfoVO.getFax());
		contactInfo.setName(personalInfoVO.getUserName());

		contactInfo.setIntroduce(personalInfoVO.getIntroduce());
		contactInfo
				.setDeptInfos(MyJsonUtils.toJsonStr(personalInfoVO.getDeptInfos()));
		contactInfo
				.setOuterDepts(MyJsonUtils.toJsonStr(personalInfoVO.getOuterDepts()));
		contactInfo.setNotShowFields(MyJsonUtils.toJsonStr(personalInfoVO
				.getNotShowFields()));

		contactInfo.setHide(personalInfoVO.getHide());
		contactInfo.setHideMobile(personalInfoVO.getHideMobile());
		contactInfo.setCompany(personalInfoVO.getCompany());
		return contactInfo;
	}

    public static String[] getSections(List<ContactsInfoVO> mContactsInfoVOs) {
    	 // Collects the distinct sort letters, sorts them in natural String order and appends "#"
    	 // as the last section. For example, letters B, A, #, B give ["A", "B", "#"]. An empty
    	 // list gives just ["#"], and "#" is appended even when no contact carries it.
    	 HashMap<String, Integer> alphaIndexer = new HashMap<String, Integer>();
         for (int i = 0, j = mContactsInfoVOs.size(); i < j; i++) {
              //得到属性值列表
        	  ContactsInfoVO contactsInfoVO = mContactsInfoVOs.get(i);
        	  String firstChar = contactsInfoVO.getSortLetters();
        	  alphaIndexer.put(firstChar, i);
         }
         Set<String> keys = alphaIndexer.keySet();
         Iterator<String> it = keys.iterator();
             ArrayList<String> keyList = new ArrayList<String>();
         while (it.hasNext()) {
            String sectionChar = it.next();
                if(!sectionChar.equals("#")){
                   keyList.add(sectionChar);
                }
             }
          Collections.sort(keyList);
          // The array is one slot longer than the letter list, so toArray fills the leading slots
          // and the final slot is left free for "#".
          String[] sections = new String[keyList.size()+1];
          keyList.toArray(sections);
          sections[sections.length-1]="#";
          return sections;
	}
	
  public static String formatMobileNumber(String number) {
        	// Removes every space and hyphen, then drops the first three characters when the raw
        	// input started with "+86". For example, "+86 123-4567" becomes "+861234567" and then
        	// "1234567". number must be non-null.
        	String formatNumber = number.replaceAll(" ", "").replaceAll("-", "");
        	if (number.startsWith("+86")) {
      			formatNumber = formatNumber.substring(3);
      		}
        	return formatNumber;
  }
  
	/**
	 * 得到手机通讯录联系人信息
	 **/
	public static   List<ContactsInfoVO> getMobileContacts() {
		// Reads phone rows from the system contacts provider through the application
		// ContentResolver, which requires the read-contacts permission.
		List<ContactsInfoVO>  contactList = new ArrayList<ContactsInfoVO>();
		Set<String> contactIdSet = new HashSet<String>();
		// The column order here fixes the indexes read below: 0 name, 1 number, 2 photo id, 3
		// contact id.
		String[] PHONES_PROJECTION = new String[] { Phone.DISPLAY_NAME, Phone.NUMBER,
				Photo.PHOTO_ID, Phone.CONTACT_ID };
		ContentResolver resolver = SnapApplication.getApplication().getContentResolver();
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI, PHONES_PROJECTION, null, null, null);
		// A null cursor yields an empty list.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				
    			//得到手机号码
    			String phoneNumber = formatMobileNumber(phoneCursor.getString(1));
    			//得到联系人名称
    			String contactName = phoneCursor.getString(0);
    			//联系人头像
    			String contactAvatar = phoneCursor.getString(2);
    			//得到联系人ID
    			String contactId = phoneCursor.getString(3);
    			//一个人可能有多个号码，放过第二个联系人
    			if(contactIdSet.contains(contactId)){
    				continue;
    			}else{
    				contactIdSet.add(contactId);
    			}
    				
    			// Each entry uses the provider's contact id as its userId. Its avatar field holds
    			// the PHOTO_ID column value, and only the first phone row seen for a contact is
    			// kept.
    			ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
    			contactsInfoVO.setMobilephone(phoneNumber);
    			contactsInfoVO.setMobileContactName(contactName);
    			contactsInfoVO.setUserId(contactId);
    			contactsInfoVO.setAvatarUrl(contactAvatar);
    			String sort = "";
            	if(NMafStringUtils.isNotEmpty(contactName)){
            		sort = ChineseToPinyin.getPingYin(contactName).substring(0, 1).toUpperCase();
            	}
            	if (sort.matches("[A-Z]")) {
            		contactsInfoVO.setSortLetters(sort.toUpperCase());
                }else{
                	contactsInfoVO.setSortLetters("#");
                }
    			contactList.add(contactsInfoVO);
			}

			// The cursor is closed once every row has been read.
			phoneCursor.close();
		}
		return contactList;
	}
	
	/**
	 * 获取会议相关信息
	 */
	public static void getConfrenceMsg() {
		// Fetches pending conference details from the IM server. When the code is "0", the "data"
		// field is read as a string and parsed again as a JSON object. A ConferenceMsg UIEvent
		// carrying both values is broadcast only when conferenceId and conferenceType are both
		// present; other codes and failures produce no event.
		ImHelper.getImHttpClient().get(UrlConstant.getConfrenceMsgUrl(),
				new JsonHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							Log.d("wwwww", "response" + response);
							String code = response.getString("code");
							if ("0".equals(code)) {
								String data = response.getString("data");
								JSONObject jsonObject = new JSONObject(data);
								if (jsonObject.has("conferenceId")
										&& jsonObject.has("conferenceType")) {
									String conferenceId = jsonObject
											.getString("conferenceId");
									String conferenceType = jsonObject
											.getString("conferenceType");

									UIEvent event = new UIEvent();
									event.setType(UIEventType.ConferenceMsg);
									event.putData("conferenceId", conferenceId);
									event.putData("conferenceType",
											conferenceType);
									UIEventManager.getInstance().broadcast(
											event);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}

				});
	}
	
	public static void getUnReadFriendRequest(final Context context){
		// Fetches unread friend requests and broadcasts them as a GetUnReadFriendRequest UIEvent
		// under the key "friendlist". Each entry is a ContactsInfoVO holding only a userId and
		// userName, taken from friendId and friendName.
		String contactDetailInfoUrl = UrlConstant.getImUrl()+"friend/unread";
		 SnapHttpClient.getDirect(contactDetailInfoUrl, null, new JsonHttpResponseHandler() {

	            @Override
	            public void onStart() {
	                super.onStart();
	            }

	            @Override
	            public void onSuccess(int statusCode, JSONObject response) {
	                try {
	                	int resultCode = MyJsonUtils.getInt(response,"code",0);
						String msg =MyJsonUtils.getString(response, "msg");
	                    if(resultCode==0){
	                    	List<ContactsInfoVO> friendList = new ArrayList<ContactsInfoVO>();
	                    	JSONArray friendArray = MyJsonUtils.getJSONArray(response, "result");
	                    	// Any exception while walking the "result" array is caught below, and
	                    	// then no event is broadcast, so listeners receive either the whole
	                    	// list or nothing.
	                    	for(int i = 0;i<friendArray.length() ;i++ ){
	                    		 JSONObject jsonObject = friendArray.getJSONObject(i);	
	                    		 ContactsInfoVO friendContactVO = new ContactsInfoVO();
	                    		 String userId = MyJsonUtils.getString(jsonObject,"friendId");
	                    		 String userName = MyJsonUtils.getString(jsonObject,"friendName");
	                    		 friendContactVO.setUserId(userId);
	                    		 friendContactVO.setUserName(userName);
	                    		 friendList.add(friendContactVO);
	                    	}
	                    	UIEvent event = new UIEvent();
	                    	event.setType(UIEventType.GetUnReadFriendRequest);
	                    	event.putData("friendlist", friendList);
							UIEventManager.getInstance().broadcast(event);
	                    }
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }

	            @Override
	            public void onFailure(Throwable error, String content) {
	                // A transport failure only prints the stack trace; no event is sent.
	                error.printStackTrace();
	            }
	        });
	}
	
	/**
	 * 删除好友
	 * @param context
	 * @param friendId
	 * @param callback
	 */
	public static void deleteFriend(Context context,final String friendId, final  SnapCallBack callback){
		// Posts friendId to the delete endpoint. Every outcome reaches the callback exactly once:
		// code 0 gives onSuccess with null data, while a non-zero code, a parsing exception or a
		// transport failure gives onError with code -3 and the same message.
		RequestParams params = new RequestParams();
        params.put("friendId",friendId);
		String contactDetailInfoUrl = UrlConstant.getImUrl() + "friend/delete";
		SnapHttpClient.postDirect(contactDetailInfoUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					int resultCode = MyJsonUtils.getInt(response, "code", 0);
					String msg = MyJsonUtils.getString(response, "msg");
					if(resultCode!=0){
						UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
						return;
					}
					UIEventManager.getInstance().sendSuccessCallBack(callback, null);
				} catch (Exception e) {
					e.printStackTrace();
					UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				UIEventManager.getInstance().sendErrorCallBack(callback, -3, "操作失败");
			}
		});
	}

	/** 跳转到好友请求界面 **/
	public static void goToAddFriendActivity(Context context, String userId) {
		// userId must be non-null because equals is called on it. Choosing oneself shows a toast
		// and starts nothing.
		if (userId.equals(UserProfileManager.getInstance()
				.getCurrentUserInfo().getUserId())) {
			Toast.makeText(context, "您选择了添加自己为好友", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, FriendVerifyRequestActivity.class);
		intent.putExtra("userId", userId);
		context.startActivity(intent);
	}

	/** 跳转到好友聊天界面 **/
	public static void doSingleChat(Context context, SingleChatInfo info) {
		// Refuses to open a chat with oneself. The ImFragment static fields are set before
		// startActivity, marking this user as the current one-to-one chat.
		if (info.getUserId().equals(
				UserProfileManager.getInstance().getCurrentUserInfo()
						.getUserId())) {
			Toast.makeText(context, "您选择了与您自己聊天", Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent();
		intent.setClass(context, ChatActivity.class);
		intent.putExtra("avatarUrl", info.getAvatarUrl());
		intent.putExtra("name", info.getName());
		intent.putExtra("userId", info.getUserId());
		ImFragment.CURRENT_CHAT_USERID = info.getUserId();
		ImFragment.CURRENT_CHAT_TYPE = "user";
		context.startActivity(intent);
	}

	/**
	 * 单聊Info,
	 *
	 */
	public static class SingleChatInfo {
		/**
		 * Carries the avatar URL, display name and user id that doSingleChat passes on as Intent
		 * extras; newMsgCtr starts at 0.
		 */
		private int newMsgCtr;
		private String avatarUrl;
		private String name;
		private String userId;

		public SingleChatInfo() {
			newMsgCtr = 0;
		}

		public String getAvatarUrl() {
			return avatarUrl;
		}

		public void setAvatarUrl(String avatarUrl) {
			this.avatarUrl = avatarUrl;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getNewMsgCtr() {
			return newMsgCtr;
		}

		public void setNewMsgCtr(int newMsgCtr) {
			this.newMsgCtr = newMsgCtr;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}
	}

	public static void doSendEmail(Context context, String emailAddress) {
		if (emailAddress != null) {
			// Only null is checked, so an empty address still starts a mail app with a bare
			// "mailto:" URI.
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,Uri.parse("mailto:" + emailAddress));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "该用户邮箱地址为空", Toast.LENGTH_SHORT).show();
		}
	}

	public static void doDailPhone(Context context, String phoneNumber) {
		if (phoneNumber != null) {
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call,
			// so no call permission is needed.
			Intent phoneIntent = new Intent("android.intent.action.DIAL",Uri.parse("tel:" + phoneNumber));
			context.startActivity(phoneIntent);
		} else {
			Toast.makeText(context, "该用户电话号码为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	/** 打开外部浏览器 **/
	public static void doOpenLink(Context context, String url) {
		if (url != null) {
			// The url string is parsed as given, and VIEW hands it to whichever app handles its
			// scheme.
			Intent phoneIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
			context.startActivity(phoneIntent);
		} else {
			Toast.makeText(context, "url为空", Toast.LENGTH_SHORT).show();
		}
	}

	/** 联系人详细信息 **/
	public static class ContactDetailInfo {
		/**
		 * Holds the arguments for goToContactDetailInfoPage. canSendMsg is a boxed Boolean, so
		 * null can mean "not specified".
		 */
		boolean isFriend = false;

		public boolean isFriend() {
			return isFriend;
		}

		public void setIsFriend(boolean isFriend) {
			this.isFriend = isFriend;
		}

		public String getUserId() {
			return userId;
		}

		public void setUserId(String userId) {
			this.userId = userId;
		}

		String userId;
		Boolean canSendMsg;

		public void setCanSendMsg(Boolean canSendMsg) {
			this.canSendMsg = canSendMsg;
		}
		
		public Boolean isCanSendMsg() {
			return canSendMsg;
		}

	}

	/** 跳转到联系人详细信息页面 **/
	public static void goToContactDetailInfoPage(Context context,
			ContactDetailInfo info) {
		Intent intent = new Intent();
		intent.setClass(context, ContactDetailInfoActivity.class);
		intent.putExtra("userId", info.getUserId());
		// The extra is added only when canSendMsg was set, so the detail screen can tell an
		// explicit false from no value.
		if(info.isCanSendMsg()!=null){
			intent.putExtra("canSendMsg", info.isCanSendMsg());
		}
		context.startActivity(intent);
	}

	public static class DepartMemberListInfo {
		/**
		 * Both values reach DepartmentMemActivity as the deptId and deptName extras.
		 */
		private String deptId;
		private String deptName;

		public String getDeptId() {
			return deptId;
		}

		public void setDeptId(String deptId) {
			this.deptId = deptId;
		}

		public String getDeptName() {
			return deptName;
		}

		public void setDeptName(String deptName) {
			this.deptName = deptName;
		}

	}

	/** 跳转到部门人员列表信息页面 **/
	public static void goToDepartMemberListInfoPage(Context context,
			DepartMemberListInfo info) {
		Intent intent = new Intent();
		intent.setClass(context, DepartmentMemActivity.class);
		intent.putExtra("deptId", info.getDeptId());
		intent.putExtra("deptName", info.getDeptName());
		context.startActivity(intent);
	}
	
	/** 跳转到其它部门列表信息页面 **/
	public static void goToOtherDeparts(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, AllDeptActivity.class);
		// AllDeptActivity receives a relative request path and a screen title through extras.
		intent.putExtra("url", "dept/mydept");
		intent.putExtra("title", context.getString(R.string.other_depart));
		context.startActivity(intent);
		
	}
	
	/** 跳转到我的部门列表信息页面 **/
	public static void goToMyDeparts(Context context) {
		// Unlike goToOtherDeparts, this passes no extras.
		Intent intent = new Intent();
		intent.setClass(context, MyDeptListActivity.class);
		context.startActivity(intent);
		
	}
	
	/** 跳转到重命名主题群界面 **/
	public static void goToRenameTalkGroup(Context context,String groupId,String groupName) {
		Intent intent1 = new Intent();
		intent1.putExtra("groupId", groupId);
		intent1.putExtra("groupName", groupName);
		intent1.setClass(context, RenameGroupActivity.class);
		context.startActivity(intent1);
	}
	
	/** 跳转到主题群成员列表 **/
	public static void goToTalkGroupMemberList(Context context,String groupId,String groupName,String creatorId) {
		// The group id, creator id and name travel as extras; TalkGroupDetailInfoActivity below
		// receives the same three keys.
		Intent intent = new Intent();
		intent.setClass(context, TalkGroupMemActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("creatorId", creatorId);
		intent.putExtra("groupName", groupName);
		context.startActivity(intent);
	}
	
	/** 跳转到主题群详细信息 **/
	public static void goToTalkGroupDetailInfo(Context context,String groupId,String groupName,String creatorId) {
		Intent intent = new Intent();
		intent.setClass(context, TalkGroupDetailInfoActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("creatorId", creatorId);
		intent.putExtra("groupName", groupName);
		context.startActivity(intent);
	}
	
	/** 跳转到组织架构界面 **/
	public static void goToOrganizationList(Context context,String deptId) {
		Intent intent = new Intent();
		intent.setClass(context, OrganizationListActivity.class);
		intent.putExtra("deptId", deptId);
		context.startActivity(intent);
	}

	/** 跳转到好友请求列表界面 **/
	public static void goToFriendRequestListActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context,  FriendRequestListActivity.class);
		context.startActivity(intent);
	}
	
	/** 跳转到手机联系人界面 **/
	public static void goToMobileContactActivity(Context context) {
		Intent intent = new Intent();
		intent.setClass(context,MobileContactsActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * 跳转到登录界面
	 * @param context
	 */
	public static void goToLoginPage(Context context){
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		// Auto-login is switched off before the login screen starts, so the flag is already false
		// by the time LoginActivity is created.
		UserProfileManager.getInstance().setAutoLogin(false);
		context.startActivity(intent);
	}
	
	/**
	 * 跳转到登录界面
	 * @param context
	 * @param type 
	 */
	public static void goToLoginPage(Context context,int type){
		Intent intent = new Intent();
		intent.setClass(context, LoginActivity.class);
		// The same as the one-argument form, but it also passes type as an extra for
		// LoginActivity.
		intent.putExtra("type", type);
		UserProfileManager.getInstance().setAutoLogin(false);
		context.startActivity(intent);
	}
	/*
	 * 清空本地数据并提示重新登录
	 */
	   public static void needReLogin() {
	        // Works on whichever activity NMafAppManager reports as current. With none, nothing is
	        // cleared and no screen is opened.
	        Activity mContext = NMafAppManager.getAppManager().currentActivity();
	        if (mContext == null) {
	            return;
	        }
	        // Setting "group", "first" and "dept" to true in "config"
	        // happens before the tables are emptied, and commit() writes them synchronously.
	        SharedPreferences sp = mContext.getSharedPreferences("config", Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = sp.edit();
	    	editor.putBoolean("group", true);
	    	editor.putBoolean("first",true);
	    	editor.putBoolean("dept",true);
	    	editor.commit();
	    	// 清空群信息表和联系人表
	    	GroupsDao mGroupsDao = new GroupsDao(mContext);
	    	ContactsDao mContactsDao = new ContactsDao(mContext);
	    	mGroupsDao.deleteAll();
	    	mContactsDao.deleteAll();
	         // The database manager is closed only after both tables are emptied. The login screen
	         // is started before the current activity finishes.
	         SnapDBManager.getInstance(SnapApplication.getApplication()).close();
	        goToLoginPage(mContext);
	        mContext.finish();
	    }
	 /**
		 * 跳转到联系人列表界面
		 * @param context
		 * @param deptId
		 * @param deptName
		 * @param memberCount
		 */
		public static void goToOrgMemberList(Context context,String deptId,String deptName,int memberCount){
			// Passes the department id, name and member count to NewOrgMemberListActivity.
			Intent intent = new Intent();
			intent.setClass(context,NewOrgMemberListActivity.class);
			intent.putExtra("deptId",deptId);
			intent.putExtra("deptName",deptName);
			intent.putExtra("memberCount",memberCount);
			context.startActivity(intent);
		}
		
		/**
		 * 转发消息并打开单聊界面
		 * @param context
		 * @param message
		 */
		public static void goToForward(final Context context,ReceivedMessageBodyBean message) {
			// Forwards the message to the fixed recipient "demo.user": the message gets a fresh
			// id, type "user" and the current user as sender, then goes out through
			// SnapChatManager. context must be an Activity, because it is cast and finished.
			ImFragment.CURRENT_CHAT_USERID = "demo.user";
			ImFragment.CURRENT_CHAT_TYPE = "user";
			String mid = MessageUtil.generateNewMessageId();
			message.setId(mid);
			message.setType("user");
			message.setSender(UserProfileManager.getInstance().getCurrentUserId());
			message.setRecipient("demo.user");
			SnapChatManager.getInstance().sendChatMessage(message);
			((Activity)context).finish();
			// The chat screen opens from a Handler post with zero delay, so it runs after this
			// method returns and after finish() has been requested on the calling activity. The
			// Handler binds to the calling thread's Looper, so this method must run on a thread
			// that has one, such as the main thread.
			new Handler().postDelayed(new Runnable(){
				@Override
				public void run() {
					 SingleChatInfo info = new SingleChatInfo();
			               info.setAvatarUrl(UrlConstant.getUserAvatarUrlSmall("demo.user"));
			               info.setUserId("demo.user");
			               info.setName("演示用户");
			               doSingleChat(context,info);
				}
        	}, 0);
		}
	
	
	/***
	 * 选择一些人加入到已有的主题群
	 * 
	 */
	public static class AddTalkGroupMembersInfo {
		/**
		 * goToAddTalkGroupMembers reads groupId as the target group and curMemberIds as the
		 * members the picker must exclude.
		 */
		String groupId;
		String groupName;
		String creatorId;
		ArrayList<String> curMemberIds = new ArrayList<String>();
		
		public String getCreatorId() {
			return creatorId;
		}
		public void setCreatorId(String creatorId) {
			this.creatorId = creatorId;
		}
		public ArrayList<String> getCurMemberIds() {
			return curMemberIds;
		}
		public void setCurMemberIds(ArrayList<String> curMemberIds) {
			this.curMemberIds = curMemberIds;
		}
		public String getGroupId() {
			return groupId;
		}
		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}
		public String getGroupName() {
			return groupName;
		}
		public void setGroupName(String groupName) {
			this.groupName = groupName;
		}
		
	}
	
	/***
	 * 选择一些人加入到已有的主题群
	 * 
	 * @param context
	 * @param info
	 */
	public static void goToAddTalkGroupMembers(final Context context,AddTalkGroupMembersInfo info) {
		// Builds an exclusion list from the current members plus the current user, who is added
		// only if absent. This keeps existing members and oneself out of the picker.
		final String talkGroupId = info.groupId;
		Intent intent = new Intent();
		intent.putExtra("myTitle", context.getString(R.string.title_add_group_member));
		
		ArrayList<String> excludeUserIds = new ArrayList<String>();
		if(info.curMemberIds!=null){
			excludeUserIds.addAll(info.curMemberIds);
		}
		if(! excludeUserIds.contains(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())){
			excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
		}
		intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
		
		// The listener is stored in SelectMembersUtils before the picker starts, so the picker can
		// call it when the user saves.
		SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener() {

			@Override
			public void onSaveDatas(List<SelectBaseVO> listDatas,List<NmafFragmentActivity> activitys) {
				// The top activity is removed from the list later handed to finishAllActivity, so
				// it is not among those passed for finishing and can still show the loading state
				// and any error toast.
				final NmafFragmentActivity activity = getTopActivity(activitys);
				if(activitys!=null && activitys.size()>0){
					activitys.remove(activity);
				}
				activity.showLoading();
				
				// Each selected item is cast to ContactsInfoVO, so the picker must return that
				// type here.
				List<ContactsInfoVO> list1 = new ArrayList<ContactsInfoVO>();
				for (SelectBaseVO v : listDatas) {
					list1.add((ContactsInfoVO)v);
				}
				SnapTalkGroupManager.getInstance().addTalkGroupMembers(talkGroupId, list1, new SnapCallBack(){
					@Override
					public void onSuccess(Object data) {
						// Both outcomes hide the loading state, pass the remaining activities to
						// finishAllActivity and clear the group id stored in SelectMembersUtils;
						// only the error path shows the message.
						activity.hideLoading();
						List list = activitys;
						finishAllActivity(list);
						SelectMembersUtils.setCurrentGroupID(null);
					}

					@Override
					public void onError(int code, String error) {
						activity.hideLoading();
						List list = activitys;
						finishAllActivity(list);
						SelectMembersUtils.setCurrentGroupID(null);
						SnapToast.showToast(activity, error);
					}
				});
			}
		});
		// The group id is stored next to the listener before the picker starts and is reset to
		// null once addTalkGroupMembers reports back.
		SelectMembersUtils.setCurrentGroupID(talkGroupId);
		intent.setClass(context, SelectMembersActivity.class);
		context.startActivity(intent);
	}
	
	/***
	 * 选择一个人加入对其开始安全聊天<br/>
	 * @param context
	 */
	public static void  goToSelectOneMemberToSecurityChat(Context context){
		// Opens the picker limited to one member. The exclusion list starts empty, so it ends up
		// holding only the current user's id.
		Intent intent = new Intent();
		intent.setClass(context, SelectMembersActivity.class);
		intent.putExtra("myTitle", context.getString(R.string.title_select_security_chat_member));
		ArrayList<String> excludeUserIds = new ArrayList<String>();
		if( ! excludeUserIds.contains(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())){
			excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
		}
		intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
		intent.putExtra("myMaxSelectMembers", 1);
		SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener() {
			@Override
			public void onSaveDatas(List<SelectBaseVO> listDatas,List<NmafFragmentActivity> activitys) {
				final NmafFragmentActivity activity = getTopActivity(activitys);

				// Because myMaxSelectMembers is 1, the first selected item is the chosen user.
				ContactsInfoVO user = (ContactsInfoVO) listDatas.get(0);
				String userId = user.getUserId();
				String userName = user.getUserName();
				
				Intent priChatIntent = new Intent();
				priChatIntent.setClass(activity, SecurityChatActivity.class);
				priChatIntent.putExtra("userId", userId);
				priChatIntent.putExtra("name", userName);
				// SecurityChatActivity starts from the top picker activity with from=4 and tag
				// "private". Then every activity in the list, the top one included, goes to
				// finishAllActivity.
				priChatIntent.putExtra("from", 4);
				priChatIntent.putExtra("tag", "private");
				activity.startActivity(priChatIntent);
				finishAllActivity(activitys);
			}
		});
		context.startActivity(intent);
	}
	
	/***
	 * 选择用户添加为好友
	 * 
	 * @param context
	 */
	public static void goToAddFriendMembers(final Context context) {
		// Sets up the picker for adding friends, excluding only the current user. setAddFriendMode
		// configures the Intent itself, and no selection listener is registered here.
		Intent intent = new Intent();
		ArrayList<String> excludeUserIds = new ArrayList<String>();
		excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
		intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
		intent.putExtra("myTitle", context.getString(R.string.title_add_friend));
		SelectMembersUtils.setAddFriendMode(intent);
		intent.setClass(context, SelectMembersActivity.class);
		context.startActivity(intent);
	}
	
	/**
	 * 跳转到选择主题群类型界面
	 * @param context
	 * @param defaultUserIds
	 * @param excludeUserIds 默认当前用户不能添加其中
	 */
	public static void goToCreateTalkGroupAndAddMembers(final Context context,ArrayList<String> defaultUserIds,final ArrayList<String> excludeUserIds) {
		// Both lists belong to the caller and are changed in place: the current user's id is
		// appended to each non-null list. As a result, the same id appears in both mySelectUserIds
		// and myExcludeUserIds.
		Intent intent = new Intent();
		if(excludeUserIds!=null){
			excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
			intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
		}

		if(defaultUserIds!=null){
			defaultUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
			intent.putStringArrayListExtra("mySelectUserIds", defaultUserIds);
		}

		intent.setClass(context, TalkGroupTypeActivity.class);
		context.startActivity(intent);
	}
	
	public static void goToCreateTalkGroupAndAddMembers(final Context context,ArrayList<String> defaultUserIds,final ArrayList<String> excludeUserIdList, String talkGroupType){
		// Unlike the three-argument form, this leaves the caller's lists unchanged: exclusions are
		// copied into a new list that starts with the current user's id, and the default ids go in
		// as preselected. talkGroupType must be non-null. "1" titles the screen as an ordinary
		// group; any other value titles it as an enterprise group.
		Intent intent = new Intent();
		if(defaultUserIds!=null){
			intent.putStringArrayListExtra("mySelectUserIds", defaultUserIds);
		}
		
		ArrayList<String> excludeUserIds = new ArrayList<String>();
		excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
		if(excludeUserIdList!=null){
			excludeUserIds.addAll(excludeUserIdList);
		}
		intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
		
		if(talkGroupType.equals("1")){
			intent.putExtra("myTitle", context.getString(R.string.txt_create_group)+"(普通群)");
		}else{
			intent.putExtra("myTitle", context.getString(R.string.txt_create_group)+"(企业群)");
		}
		
		
		SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener() {
			@Override
			public void onSaveDatas(List<SelectBaseVO> listDatas,List<NmafFragmentActivity> activitys) {
				final NmafFragmentActivity activity = getTopActivity(activitys);
				
				activity.showLoading();
				
				// The member list is the default ids, each wrapped in a ContactsInfoVO holding
				// only a userId, followed by the picked contacts.
				List<ContactsInfoVO> list1 = new ArrayList<ContactsInfoVO>();
				if(defaultUserIds!=null){
					for (String id : defaultUserIds) {
						ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
						contactsInfoVO.setUserId(id);
						list1.add(contactsInfoVO);
					}
				}
				
				for (SelectBaseVO vo : listDatas) {
					list1.add((ContactsInfoVO)vo);
				}
				
				SnapTalkGroupManager.getInstance().createTalkGroup(list1,talkGroupType, new SnapCallBack(){

					@Override
					public void onSuccess(Object data) {
						
						activity.hideLoading();
						
						// The success data is cast to a Map with the keys groupId, groupName and
						// creatorId. Each value becomes text by string concatenation, so a missing
						// key becomes the string "null".
						Map<String, Object> rtnDatas = (Map<String, Object>) data;
						String groupId = rtnDatas.get("groupId")+"";
						Intent intent = new Intent();
						intent.setClass(activity, TalkGroupChatActivity.class);
						intent.putExtra("discussionGroupId",groupId);
						intent.putExtra("name",rtnDatas.get("groupName")+"");
						intent.putExtra("creatorId",rtnDatas.get("creatorId")+"");
						// The new group becomes the current chat in ImFragment before
						// TalkGroupChatActivity starts. Then every picker activity in the list,
						// including the one that started the chat, goes to finishAllActivity.
						ImFragment.CURRENT_CHAT_USERID = groupId;
						ImFragment.CURRENT_CHAT_TYPE="group";
						activity.startActivity(intent);
						List list = activitys;
						finishAllActivity(list);
						
					}
					@Override
					public void onError(int code, String error) {
						// On error, the picker activities go to finishAllActivity before the toast
						// is shown from the top activity.
						activity.hideLoading();
						List list = activitys;
						finishAllActivity(list);
						SnapToast.showToast(activity, error);
					}
					
				});
			}
		});
		intent.setClass(context, SelectMembersActivity.class);
		context.startActivity(intent);
		
	}
	
	public static boolean isCurrentLoginedUser(String userId){
		// Null gives false; any other value is compared with the current user's id from
		// UserProfileManager.
		return userId!=null && userId.equals(UserProfileManager.getInstance()
				.getCurrentUserInfo().getUserId());
	}

	/** 
	 * 跳转到首页
	 * @param mainTabActivity 
	 */
	public static void goToMainTabActivity(Activity mainTabActivity){
	    // Opens MainTabActivity from the given activity, which is not finished here.
	    Intent it=new Intent();
	    it.setClass(mainTabActivity, MainTabActivity.class);
	    mainTabActivity.startActivity(it);
	}
	
	/**
	 * 打开 fragment Activity
	 * @param context
	 * @param fragmentClazz
	 * @param extras
	 */
	public static void openFragment(Context context, Class<? extends Fragment> fragmentClazz, Intent extras){
		// Opens CommonFragmentActivity and names the fragment by its fully qualified class name.
		// Extras from the given Intent are copied in, and null extras are skipped.
		Intent intent = new Intent(context, CommonFragmentActivity.class);
		intent.putExtra("fragmentClassFullName", fragmentClazz.getName());
		if(extras != null)
			intent.putExtras(extras);
		context.startActivity(intent);	
	}
	
	
	public static boolean isFriendByUserId(String targetUserId){
		// Looks the user up in the local contacts database. Relation "2" marks a friend; a missing
		// contact or any other relation gives false.
		boolean isFriendFlag = false;
		ContactsInfoVO contactsInfoVO=SnapDBManager.getInstance(SnapApplication.context).getContactsInfoVO(targetUserId);
		if (contactsInfoVO!=null) {
			String relation = contactsInfoVO.getRelation();
			if (NMafStringUtils.equals("2",relation)) {
				isFriendFlag = true;
			}else {
				isFriendFlag = false;
			}
		}
		return isFriendFlag;
	}
	
	public static boolean isFriend(String relation){
		// Applies the same rule without a database lookup: only "2" counts as a friend, and null
		// or empty returns false early.
		boolean isFriend=false;
		if( relation == null)
			return isFriend;
		if(relation.equals(""))
			return isFriend;
		if(relation.equals("2") ){
			isFriend=true;
		}
		else
			isFriend=false;
		return isFriend;
	}
	
	
}
