package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapPopupMenu;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.Constant.Queue;
import com.neusoft.nmaf.im.Constant.Topic;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImListener;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.qrcode.QrcodeCaptureActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;
import com.neusoft.snap.activities.qrcode.QrcodeResultActivity;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;
import com.neusoft.snap.adapters.ImContactsAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.PrivateChatDao;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.views.ImListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 最近联系人列表
 */
public class ImFragment extends NmafBaseFragment implements View.OnClickListener {

	private static final String TAG = "ImFragment";
	public static String CURRENT_CHAT_USERID = "";
	public static String CURRENT_CHAT_TYPE = "";
	private static ImFragment instance;
	private static List<Map.Entry<String, ReceivedMessageBodyBean>> contactsList;
	private static ConcurrentHashMap<String, ReceivedMessageBodyBean> contactsMap;// 用户列表数据。缓存用户名，头像等。以便生成聊天界面
	public static final int MSG_CODE_LIST_DATA_CHANGED = 1; // 显示数据改变的消息
	public static final int MSG_START_CONFRENCE = 2;		// 会议邀请消息

	private static SnapConfirmDialog dialog = null;
	private ImListView mListView;
	private static View containerEmpty;
	private static View containerMain;
	private static ImContactsAdapter mAdapter;
	private SnapPopupMenu popupMenu;
	private EditText mEditText;
	private Button btnBack;
	private static TextView tvNoResult = null;
	private Button btnAddTalk;

	private PrivateChatDao mPrivateChatDao;
	private SnapTitleBar titleBar = null;
	public SnapDBManager mSnapDBManager;
	/**
	 * Read once when the fragment is created. Group change handlers compare against this value,
	 * not against the current profile.
	 */
	private String currentUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();

	private final List<ReceivedMessageBodyBean> groupDataList = new ArrayList<ReceivedMessageBodyBean>(); // 群组列表。用来保存群组名称和群组最新消息
	private List<ReceivedMessageBodyBean> groupDataList2 = new ArrayList<ReceivedMessageBodyBean>(); 
	private Gson gson = null;
	private ImHandler mHandler = new ImHandler(this);
	private View view;
	private ImProvider provider;
	public static final int ACTIVITY_REQ_CODE_QRCODE = 10;
	public static final int ACTIVITY_REQ_CODE_QRCODE_RESULT = 11;

	/*im连接监听*/
	private ImListener imListener = new ImListener() {

		@Override
		public void connectSuccess(String response) {
			
			// Handlers are added before the subscriptions below, so the first reply on each topic
			// already has a handler to receive it.
			provider.addHandler(singleMsgHandler);
			//密聊消息
			provider.addHandler(securityMsgHandler);
			provider.addHandler(getGroupList);
			provider.addHandler(getNewGroupHandler);
			provider.addHandler(userStateHandler);
			provider.addHandler(teleConfrenceMsgHandler);
			provider.addHandler(friendMsgHandler);
			provider.addHandler(offlineMsgHandler);
			try {
				// Pauses 200 ms between registering handlers and sending the subscriptions. The
				// same pause appears in eventOnReSub.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			provider.subscribe(Topic.GET_LAST_CHAT_LIST.getTopicStr());
			provider.subscribe(Topic.RECEIVE_SINGLE_MSG.getTopicStr());
			provider.subscribe(Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr());
			provider.subscribe(Topic.GET_GROUP_LIST.getTopicStr());
			provider.subscribe(Topic.GET_NEW_GROUPS.getTopicStr());
			provider.subscribe(Topic.GET_CHAT_USER_STATE.getTopicStr());
			provider.subscribe(Topic.RECEIVE_FRIEND_MSG.getTopicStr());
			
			// Restores the chat screen that was open when the connection dropped: "user" and
			// "group" resubscribe to the chat-start topic, and "security" resends the invite. An
			// empty CURRENT_CHAT_USERID means no chat is open and nothing is sent.
			if(CURRENT_CHAT_TYPE.equals("user")){
				if (!CURRENT_CHAT_USERID.isEmpty()) {
					List<String> params = new ArrayList<String>();
					params.add(CURRENT_CHAT_USERID);
					provider.subscribe(Topic.MOBILE_CHAT_START.getTopicStr(),
							params, new IMessageHandler() {

								@Override
								public String unSub() {
									return Topic.MOBILE_CHAT_START.getTopicStr()+ CURRENT_CHAT_USERID;
								}

								@Override
								public void handlMessage(String message) {
								}

								@Override									
								public void handlMessage(ReceivedMessageBean data) {
									// One-shot: the handler removes itself after the first reply
									// for this chat start.
									if(data.getDestination().startsWith(Topic.MOBILE_CHAT_START.getTopicStr())){
										provider.removeHandler(Topic.MOBILE_CHAT_START,CURRENT_CHAT_USERID);
									}
								}
							});
				}
			}else if(CURRENT_CHAT_TYPE.equals("security")){
				if(!CURRENT_CHAT_USERID.isEmpty()){
					Log.d("Imfragement。。。", "最近联系人中发发送密聊邀请。。。");
					provider.sendInviteMsg(CURRENT_CHAT_USERID);
				}
			}else if (CURRENT_CHAT_TYPE.equals("group")){
				if (!CURRENT_CHAT_USERID.isEmpty()) {
					List<String> params = new ArrayList<String>();
					params.add(CURRENT_CHAT_USERID);
					provider.subscribe(Topic.MOBILE_GROUP_CHAT_START.getTopicStr(),
							params, new IMessageHandler() {

								@Override
								public String unSub() {
									return Topic.MOBILE_GROUP_CHAT_START.getTopicStr()+ CURRENT_CHAT_USERID;
								}

								@Override
								public void handlMessage(String message) {
								}

								@Override
								public void handlMessage(ReceivedMessageBean data) {
									if(data.getDestination().startsWith(Topic.MOBILE_GROUP_CHAT_START.getTopicStr())){
										provider.removeHandler(Topic.MOBILE_GROUP_CHAT_START,CURRENT_CHAT_USERID);
									}
								}
							});
				}
			}
			
			// One-shot listener. Later reconnects are handled by the WebSocketConnSuccess and
			// WebSocketConnSuccessReSub events, not by this callback.
			ImProvider.getInstance().removeImListener(imListener);
		}

		@Override
		public void connectError(Exception e) {
			hideLoading();
			if (getActivity() != null)
				SnapToast.showToast(ImFragment.this.getActivity(), ImFragment.this.getActivity().getString(R.string.im_conn_fail));
		}

		@Override
		public void connectClosed(int code, String reason, boolean remote) {
			hideLoading();
			SnapToast.showToast(ImFragment.this.getActivity(), ImFragment.this.getActivity().getString(R.string.im_conn_close));
		}

	};

	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// An empty query hides the no-result text and restores the contact list.
			if (!TextUtils.isEmpty(s)) {
				filterData(s.toString());
			} else {
				tvNoResult.setVisibility(View.GONE);
				filterData("");

			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/*初始化最近联系人列表处理器，该处理器为一次性回调操作，拿到最近联系人列表后便分离*/
	private IMessageHandler initContactsHandler = new IMessageHandler() {
		@Override
		public String unSub() {
			return Topic.GET_LAST_CHAT_LIST.getTopicStr();
		}

		@Override
		public void handlMessage(String messge) {
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			Log.e("wm_tag", "init chat list");
			if (data.getDestination().startsWith(Topic.GET_LAST_CHAT_LIST.getTopicStr())) {
				List<ReceivedMessageBodyBean> datas = data.getData().getDatas();
				// Recent rows whose target id is missing from this reply are deleted from the
				// database below. An empty reply therefore clears every non-group recent row.
				Set<String> currentTargetIds=new HashSet<String>();//所有存在的联系人ID，以此来判断本地联系人是否要删除
				Set<String> updateAvatarIds = new HashSet<String>();
				for (ReceivedMessageBodyBean dataBean : datas) {
					String userId = dataBean.getUserId();
					//工作提醒消息不显示
					if(MessageUtil.isSystemWorkMsg(dataBean)){
						continue ;
					}
					String type = dataBean.getType();
					// Map keys are the target id followed by the type, e.g. id "u1" and type
					// "user" give "u1user". A group "g1" gives "g1group".
					String key = userId + dataBean.getType();
					// The unread count of a security chat is taken from the local message table,
					// not from the server value.
					if ("security".equals(type)) {
						updateSecurityUnReadCount(dataBean);
					}
					handleChatListMsg(dataBean);
					currentTargetIds.add(dataBean.getUserId());
					if("group".equals(type)){
						// Avatar ids carry a suffix per kind: group "g1" becomes
						// "g1_discussionGroup" and user "u1" becomes "u1_user_mobile_middle".
						// updateAvatar strips these again from the reply.
						updateAvatarIds.add(dataBean.getUserId() + "_discussionGroup");
					}else{
						updateAvatarIds.add(dataBean.getUserId()+ "_user_mobile_middle");
					}

				}
				
				SnapDBManager.getInstance(SnapApplication.getApplication())
						.updateRecentRemoveNoUsed(currentTargetIds);
				
				provider.removeHandler(Topic.GET_LAST_CHAT_LIST);
				if(getActivity() != null){
					getActivity().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							initRecentChat();
							getUnPushedMessages();
							updateAvatar(updateAvatarIds);
							if(titleBar != null && isAdded()){ // the tab may have ended since the list was asked for
								titleBar.setTitle(getResources().getString(R.string.tab_session));
							}
						}
					});				
				}
				
			}

		}
	};
	
	private IMessageHandler offlineMsgHandler = new IMessageHandler(){
		@Override
		public String unSub() {
			return Topic.MOBILE_OFFLINE.getTopicStr();
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			if (data.getDestination().equals(Topic.MOBILE_OFFLINE.getTopicStr())) {
				// A content length of "0" marks an empty frame, which is ignored. Any other frame
				// only broadcasts OfflineMsg.
				if (data.getContentLength().equals("0")) {
				} else {
					data.getData();
					UIEvent event = new UIEvent();
					event.setType(UIEventType.OfflineMsg);
					UIEventManager.getInstance().broadcast(event);
				}
			}
		}

		@Override
		public void handlMessage(String messge) {
			
		}
		
	};

	/*好友信息处理*/
	private IMessageHandler friendMsgHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Topic.RECEIVE_FRIEND_MSG.getTopicStr();
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			//联系人关注与取消关注消息接收
			if (data.getDestination().equals(Topic.RECEIVE_FRIEND_MSG.getTopicStr())) {
				if (data.getContentLength().equals("0")) {
				} else {
					ReceivedMessageBodyBean bodyBean = data.getData();
					if(getActivity() != null){
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
									ContactUtils.getUnReadFriendRequest(getActivity());
							}
						});
					}
					// Only "accept" and "delete" change the stored relation and broadcast an
					// event. Every non-empty frame refreshes the unread friend request count.
					if (bodyBean.getMessage().getType().equals("accept")) {
						//收到全新好友添加消息
						SnapDBManager.getInstance(SnapApplication.getApplication()).updateContactRelation(
								"2", bodyBean.getSender());
						UIEvent event = new UIEvent();
						event.setType(UIEventType.FriendMsgAccept);
						event.putData("data", bodyBean);
						UIEventManager.getInstance().broadcast(event);
					} else if (bodyBean.getMessage().getType().equals("delete")) {
						//收到删除好友消息
						SnapDBManager.getInstance(SnapApplication.getApplication()).updateContactRelation(
								"0", bodyBean.getSender());
						UIEvent event = new UIEvent();
						event.setType(UIEventType.FriendMsgDelete);
						event.putData("data", bodyBean);
						UIEventManager.getInstance().broadcast(event);
					}
				}
			}
		}

		@Override
		public void handlMessage(String messge) {

		}
	};
	
	private IMessageHandler teleConfrenceMsgHandler = new IMessageHandler(){

		@Override
		public String unSub() {
			return Topic.TELE_CONFRENCE.getTopicStr();
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			if (data.getDestination().equals(Topic.TELE_CONFRENCE.getTopicStr())) {
				if (data.getContentLength().equals("0")) {
				} else {
					ReceivedMessageBodyBean bodyBean = data.getData();
					String confrenceId = bodyBean.getTeleconfrenceId();
					String conferenceType = bodyBean.getConferenceType();
					UIEvent event = new UIEvent();
					event.setType(UIEventType.ConferenceMsg);
					event.putData("conferenceId", confrenceId);
					event.putData("conferenceType", conferenceType);
					UIEventManager.getInstance().broadcast(event);
				}
			}
		}

		@Override
		public void handlMessage(String messge) {
			
		}
		
	};

	/*单聊消息处理器*/
	private IMessageHandler singleMsgHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Topic.RECEIVE_SINGLE_MSG.getTopicStr();
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			if (data.getDestination().equals(Topic.RECEIVE_SINGLE_MSG.getTopicStr())) {
				if (data.getContentLength().equals("0")) {
				} else {
					ReceivedMessageBodyBean bean = data.getData();
					subRemoveUnPushedMsgHandler("single", bean.getId());
					handleSingleMsg(bean);
				}
			}

		}

		@Override
		public void handlMessage(String messge) {

		}
	};
  
	/* 密聊单聊消息处理器*/
  private IMessageHandler securityMsgHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr();
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {
			if (data.getDestination().equals(Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr())) {
				if (data.getContentLength().equals("0")) {
				} else {
					
					// Own messages echoed back from another device only update stored status under
					// the pair id. Incoming ones are confirmed to the sender, normalised to a
					// security row, saved and broadcast.
					String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
					
					ReceivedMessageBodyBean bean = data.getData();
					if (bean.getSender().equals(myUserId)) {
						bean.setMessageType(1);
						String chatId = MessageUtil.constructBothId(myUserId,
								bean.getRecipient());
						mSnapDBManager.updateMessageStatus(0, chatId, bean.getId(),
								bean.getTime(),new Gson().toJson(bean));
					}else{
						provider.sendConfirmMsg(bean.getSender(), bean.getId());
						
						bean.setOnline(0);
						bean.setType("security");
						bean.setName(bean.getSenderName());
						bean.setUserId(bean.getSender());
						bean.setAvatar(bean.getSenderAvatar());
						saveReceivedMessage(bean, "security",true);
						Intent intent = new Intent();
						intent.setAction("com.neusoft.snap.SEC_MESSAGE"); 
						intent.putExtra("userId", myUserId);
						intent.putExtra("targetId", bean.getSender());
						intent.putExtra("msgId", bean.getId());
						intent.putExtra("msg", "Sec_Message_Reached");

						if(getActivity() != null){
							getActivity().sendBroadcast(intent);
						}
					}
					
					
					String userId;
					if(bean.getSender().equals(myUserId)){
						userId = bean.getRecipient();
					}else{
						userId = bean.getSender();
					}
					String userName;
					if(bean.getSender().equals(myUserId)){
						userName = bean.getRecipientName();
					}else{
						userName = bean.getSenderName();
					}
					
					String key = userId + "security";
					// A new security peer is added only after its online status reply arrives. Its
					// unread count is then read from the database.
					if (!contactsMap.containsKey(key)) {
						final ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
						newBean.setSecurityFlag(bean.getSecurityFlag());
						newBean.setType("security");
						newBean.setUserId(userId);
						newBean.setName(userName);
						newBean.setTime(bean.getTime());
						final String id = userId;
						List<String> params = new ArrayList<String>();
						params.add(id);
						provider.subscribe(Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), params, new IMessageHandler() {

									@Override
									public String unSub() {
										return Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id;
									}

									@Override
									public void handlMessage(String message) {
									}

									@Override
									public void handlMessage(ReceivedMessageBean data) {
										if (data.getDestination().equals(
												Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id)) {
											List<ReceivedMessageBodyBean> datas = data.getData().getDatas();
											if (datas.size() > 0) {
												ReceivedMessageBodyBean item = datas.get(0);
												String userAvatar = item.getAvatar();
												Integer online = item.getOnline();
												String dept = item.getDept();
												
												newBean.setDept(dept);
												newBean.setAvatar(userAvatar);
												newBean.setOnline(online);
												contactsMap.put(key, newBean);
												updateUnReadCount(newBean);
												notifyListDataChanged();
												provider.removeHandler(Topic.GET_USERS_ONLINE_STATUS,id);
											}
										}
									}
								});
					} else {
						// The first row is updated in place without re-sorting. While this
						// security chat is open, its unread count is kept at 0.
						if (contactsList != null && !contactsList.isEmpty() && key.equals(contactsList.get(0).getKey())) {
							ReceivedMessageBodyBean beanExist = contactsList
									.get(0).getValue();
							if(CURRENT_CHAT_USERID.equals(bean.getSender()) 
									&& CURRENT_CHAT_TYPE.equals("security") ){
								beanExist.setNewMsgCtr(0);
							}else{
								updateUnReadCount(beanExist);
							}
							beanExist.setTime(bean.getTime());
							notifyListDataChanged(false);
						} else {
								// Not the first row: the list is re-sorted so this contact moves
								// up.
								ReceivedMessageBodyBean beanInMap = contactsMap.get(key);
								if(CURRENT_CHAT_USERID.equals(bean.getSender()) 
										&& CURRENT_CHAT_TYPE.equals("security")){
									beanInMap.setNewMsgCtr(0);
								}else{
									updateUnReadCount(beanInMap);
								}
								Log.d("wwwww", ""+beanInMap.getNewMsgCtr());
								beanInMap.setTime(bean.getTime());
								notifyListDataChanged();
						}
					}	
					
				}
			}
		}
		@Override
		public void handlMessage(String messge) {
		}
	};
	
	List<IMessageHandler> otherMsgHandlers = new ArrayList<IMessageHandler>();

	/* 接收个人群聊列表。。。*/
	private IMessageHandler getGroupList = new IMessageHandler() {

		@Override
		public String unSub() {
			return Topic.GET_GROUP_LIST.getTopicStr();
		}

		@Override
		public void handlMessage(String messge) {
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {

			if (data.getDestination().equals(Topic.GET_GROUP_LIST.getTopicStr())) {
                String groupId = "";
                // Incoming groups are merged under the lock, and equal beans (by their equals) are
                // not added twice. Every known group, old or new, gets its per-group handlers
                // subscribed again.
                synchronized (groupDataList) {
                    List<ReceivedMessageBodyBean> listData=data.getData().getDatas();
                    if(listData!=null){
						for (ReceivedMessageBodyBean m : listData) {
							if (!groupDataList.contains(m)) {//判断contains的标准，是执行ReceivedMessageBodyBean的equals()方法
								groupDataList.add(m);
							}
						}
                    }
                }
                Set<String> currentGroupIds = new HashSet<String>();
				for (ReceivedMessageBodyBean temp : groupDataList) {
                    groupId = temp.getId();
                    currentGroupIds.add(groupId);
					subOneGroupMsgHandler(groupId);
				}
                // Deletes recent group rows whose group is no longer in the list. The list is
                // refreshed only when something was removed.
                int result = SnapDBManager.getInstance(SnapApplication.getApplication()).updateRecentRemoveNoUsed(currentGroupIds, "group");
				if(result > 0){
					notifyListDataChanged();
				}
				// One-shot: the group list is taken once per subscription.
				provider.removeHandler(this);
			}
		}

	};

	/* 接收新建群组。。。*/
	private IMessageHandler getNewGroupHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Topic.GET_NEW_GROUPS.getTopicStr();
		}

		@Override
		public void handlMessage(String messge) {
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {

			if (data.getDestination().equals(Topic.GET_NEW_GROUPS.getTopicStr())) {
				final String userId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
				List<String> userIdList = data.getData().getUserIdList();
				// Ignored unless the current user is a member of the new group.
				if (userIdList.contains(userId)) {
					final String groupId = data.getData().getId();
					final String groupName  = data.getData().getName();
					String creatorId = data.getData().getCreatorId();
					final ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
					newBean.setTime(System.currentTimeMillis());
					newBean.setDiscussionGroupId(groupId);
					newBean.setName(groupName);
					newBean.setRecipientName(groupName);
					newBean.setCreatorId(creatorId);
					newBean.setId(groupId);
					newBean.setType("group");
					newBean.setRecipient(newBean.getId());
					final String key = groupId + "group";
					// The creator name is taken as the first part of the group name, e.g. "A、B、C"
					// gives "A 创建了群组".
					String[] members = groupName.split("、");
					// The creator opened the group, so it starts read; other members see one
					// unread row.
					if (NMafStringUtils.equals(creatorId, userId)) {
						newBean.setNewMsgCtr(0);// 群主 拉自己进群的
					} else {
						newBean.setNewMsgCtr(1);
					}
                    newBean.getMessage().setMsg(members[0] + " 创建了群组");

					synchronized (groupDataList) {
						if (!groupDataList.contains(newBean)) {
							groupDataList.add(newBean);
						}
					}

					// 构建VO对象.然后存入数据库
					RecentChatVO recentChatVO = new RecentChatVO(newBean.getRecipient(), newBean.getRecipientName(), newBean.getMessage().getMsg(),
							newBean.getTime(), newBean.getType(), newBean.getNewMsgCtr(), groupId,
							newBean.getDept(), newBean.getCreatorId(), 0);
					mSnapDBManager.saveRecent(recentChatVO, true,false);
					contactsMap.put(key, newBean);
					subOneGroupMsgHandler(groupId);
					notifyListDataChanged();
					SnapTalkGroupManager.getInstance().addNewTalkGroupToFile(newBean);
				}

			}
		}
	};
	
  private IMessageHandler userStateHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Topic.GET_CHAT_USER_STATE.getTopicStr();
		}

		@Override
		public void handlMessage(String messge) {
		}

		@Override
		public void handlMessage(ReceivedMessageBean data) {

			// One contact id can have a group, user and security row, so the state is applied to
			// each that exists. The list refreshes only if at least one matched.
			if (data.getDestination().equals(Topic.GET_CHAT_USER_STATE.getTopicStr())) {
				boolean isReset = false;
				ReceivedMessageBodyBean datas = data.getData();
				String state = datas.getState();
				String groupKey = datas.getContactId() + "group";
				String userKey = datas.getContactId() + "user";
				String securityKey = datas.getContactId() + "security";
				ReceivedMessageBodyBean item = null;
				for (String key : new String[] { groupKey, userKey,
						securityKey }) {
					if (contactsMap.containsKey(key)) {
						item = contactsMap.get(key);
						item.setState(state);
						isReset = true;
					}
				}
				if (isReset) {
					notifyListDataChanged();
				}
			}
		}
	};

	/**
	 * 添加菜单（发起群组）
	 * 
	 * @return Popup Menu
	 */
	SnapPopupMenu getPopupMenu() {

		// Built once and reused on later taps.
		if (popupMenu == null) {
			popupMenu = new SnapPopupMenu(getActivity());
			// 发起群组
			popupMenu.addItem(R.string.start_groupchat, R.drawable.micon_group, new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// 跳转到发起群聊，可以多选那种
					ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), null, null);
				}
			});

			popupMenu.init();
		}

		return popupMenu;
	}

	/* 跳转到二维码扫描 */
	private void gotoQrcodeCapture() {
		Intent intent = new Intent(getActivity(), QrcodeCaptureActivity.class);
		startActivityForResult(intent, ACTIVITY_REQ_CODE_QRCODE);
	}

	/**
	 * Badge rules: 1 to 9 use the round background, 10 to 99 the wider one, and above 99 show
	 * "99+" (e.g. 150). At 0 the badge is hidden but keeps its space. MainTabActivity.imTabTxt is
	 * touched directly, so call this on the UI thread.
	 */
	public static void displayUnRead() {
		if (MainTabActivity.imTabTxt == null) {
			return;
		}
		Integer count = ImListUtil.getAllUnread(contactsMap);
		if (count > 0) {
			if (count > 9 && count <= 99) {
				MainTabActivity.imTabTxt.setBackgroundResource(R.drawable.im_unread_bg);
				MainTabActivity.imTabTxt.setText(count + "");
			} else if (count > 99) {
				MainTabActivity.imTabTxt.setBackgroundResource(R.drawable.im_unread_99_bg);
				MainTabActivity.imTabTxt.setText("99+");
			} else {
				MainTabActivity.imTabTxt.setBackgroundResource(R.drawable.red_circle);
				MainTabActivity.imTabTxt.setText(count + "");
			}
			MainTabActivity.imTabTxt.setVisibility(View.VISIBLE);
		} else {
			MainTabActivity.imTabTxt.setText("");
			MainTabActivity.imTabTxt.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Updates the tab badge right away, then sorts off the UI thread and posts the adapter refresh
	 * back to it. With needReset false the adapter keeps its current list and order, so the first
	 * row does not jump and search results shown in the adapter are not replaced by contacts.
	 */
	private static void doContactChanged(final Activity acy, final boolean needReset) {
		displayUnRead();
		new Thread() {
			@Override
			public void run() {
				ImListUtil.getAllUnread(contactsMap);
				final List<Map.Entry<String, ReceivedMessageBodyBean>> sorted = needReset ? ImListUtil.sortContact(contactsMap) : null;
				if (acy != null) {
					acy.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (sorted != null) {
								contactsList = sorted;
								if (mAdapter != null) {
									mAdapter.setList(contactsList);
								}
							}
							if (mAdapter != null) {
								mAdapter.notifyDataSetChanged();
							}
							updateViewStatusOfContainerEmptyAndMain();
						}
					});
				}
			}
		}.start();

	}

	/**
	 * Returns null for a null key instead of passing it on, since ConcurrentHashMap throws on null
	 * keys.
	 */
	public ReceivedMessageBodyBean remove(String key) {
		if (key == null) {
			return null;
		}
		return contactsMap.remove(key);
	}

	public static ConcurrentHashMap<String, ReceivedMessageBodyBean> getContactsMap() {
		return contactsMap;
	}

	public void resetList() {
		notifyListDataChanged();
	}

	public static void resetListStatic() {
		if (instance != null) {
			instance.notifyListDataChanged();
		}
	}

	/**
	 * 注册handler
	 */
	private void registerContactsListHandler() {
		instance.provider.addHandler(initContactsHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Set first so resetListStatic and the conference dialog can reach this fragment while the
		// view is being built.
		instance = this;
		view = inflater.inflate(R.layout.im_list_main, container, false);
		mPrivateChatDao = new PrivateChatDao(SnapApplication.getApplication());
		mSnapDBManager = SnapDBManager.getInstance(SnapApplication.getApplication());
		
		gson = new Gson();

		Log.e("ImFramnet", "初始化页面");

		// initView must run before initRecentChat, because initView creates contactsMap and
		// mAdapter and initRecentChat fills both.
		initView();
		initRecentChat();
		
		provider = ImProvider.getInstance();
        if(ImHelper.isImConnected()){
    		Log.e("jw", "im is connected");
    		imListener.connectSuccess(""); 
    		provider.addHandler(initContactsHandler);
    		if(getActivity() != null){
    			getActivity().runOnUiThread(new Runnable() {
    				@Override
    				public void run() {
    					ContactUtils.getUnReadFriendRequest(getActivity());
    					ContactUtils.filledFriendsData(getActivity());
    				}
    			});   
    		}
        }else{
        	Log.e("jw", "im is not connected");
    		ImHelper.setDoRetryConn(true);
    		ImHelper.setImConnecting(false);
    		ImHelper.setImLogined(true);
    		// The listener is registered before connectToIm so the connectSuccess callback is not
    		// missed.
    		ImProvider.getInstance().addImListener(imListener);
    		ImHelper.connectToIm(false);
        }
		return view;
	}
	
	/**
	 * In search mode the list area is always shown, with the no-result text when nothing matched.
	 * Outside search, an empty list shows the welcome area instead.
	 */
	private static void updateViewStatusOfContainerEmptyAndMain(){
		if (mAdapter != null) {
			if(mAdapter.isSearchResult()){
				containerEmpty.setVisibility(View.GONE);
				containerMain.setVisibility(View.VISIBLE);
				if (mAdapter.getCount() == 0) {
					tvNoResult.setVisibility(View.VISIBLE);
				}else{
					tvNoResult.setVisibility(View.GONE);
				}
			}else if(!mAdapter.isSearchResult() && (mAdapter.getCount() > 0)){
				containerEmpty.setVisibility(View.GONE);
				containerMain.setVisibility(View.VISIBLE);
			}else{
				containerEmpty.setVisibility(View.VISIBLE);
				containerMain.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onResume() {

		super.onResume();

		// 清楚搜索框
		String editText = mEditText.getText().toString();

		if (!TextUtils.isEmpty(editText)) {
			mEditText.setText("");
			tvNoResult.setVisibility(View.GONE);
		}

	}

	/**
	 * 将最近联系人数据存入数据库
	 * 
	 * @param msgBean
	 */
	private void handleChatListMsg(ReceivedMessageBodyBean msgBean) {
		// 构建VO对象.然后存入数据库
		RecentChatVO recentChatVO = new RecentChatVO(msgBean.getUserId(), msgBean.getName(), msgBean.getMessage().getMsg(),
				msgBean.getChatTime(), msgBean.getType(), msgBean.getNewMsgCtr(),
				msgBean.getDiscussionGroupId(),msgBean.getDept(),msgBean.getCreatorId(), 0);
		mSnapDBManager.saveRecent(recentChatVO, true,false);

	}
	
	/**
	 * 获取最近联系人列表中所有联系人的头像最后更新时间
	 */
	private void updateAvatar(Collection<String> currentTargetIds){
		RequestParams params = new RequestParams();
		params.add("avatarIdList", NMafStringUtils.mergeStr(currentTargetIds, ",", ""));
		String url = UrlConstant.getFileUrl() +"avatar/obtain/uploaddates";
		SnapHttpClient.postDirect(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
            		String code = MyJsonUtils.getString(response, "code");
            		if (code.equals("0")) {
						JSONArray avatarTimeArray = MyJsonUtils.getJSONArray(response, "data");
						List<RecentChatVO> recentChatVOList = new ArrayList<RecentChatVO>();
						List<RecentChatVO> recentChatVOListPre = mSnapDBManager.obtainRecent();
						for(int i = 0;i < avatarTimeArray.length();i++){
							JSONObject item = avatarTimeArray.getJSONObject(i);
							String imageId = MyJsonUtils.getString(item,"imageId");
							String uploadDate = MyJsonUtils.getString(item,"uploadDate");
							RecentChatVO recentChatVO = new RecentChatVO();
							// Strips the suffix to get the target id, e.g. "g1_discussionGroup"
							// gives "g1". The id is compared with the stored recent rows.
							if(imageId.endsWith("_discussionGroup")){
								imageId = imageId.substring(0, imageId.indexOf("_discussionGroup"));
								recentChatVO.setTargetId(imageId);
								recentChatVO.setAvatarUploadTime(uploadDate);
								for(RecentChatVO recentChatVOTemp:recentChatVOListPre){
									if(imageId.equals(recentChatVOTemp.getTargetId())){
										// Only ids whose upload date differs from the stored one
										// are updated, and only their cached images are cleared.
										// Unchanged avatars keep their cache.
										if(!uploadDate.equals(recentChatVOTemp.getAvatarUploadTime())){
											recentChatVOList.add(recentChatVO);
											//清除缓存
                                            SnapUtils.clearImageCacheByUrl(UrlConstant.getGroupAvatarUrl(imageId));
											break;
										}
									}
								}
							}else if(imageId.endsWith("_user_mobile_middle")){
								imageId = imageId.substring(0, imageId.indexOf("_user_mobile_middle"));
								recentChatVO.setTargetId(imageId);
								recentChatVO.setAvatarUploadTime(uploadDate);
								for(RecentChatVO recentChatVOTemp:recentChatVOListPre){
									if(imageId.equals(recentChatVOTemp.getTargetId())){
										if(!uploadDate.equals(recentChatVOTemp.getAvatarUploadTime())){
											recentChatVOList.add(recentChatVO);
                                            //清除缓存
                                            SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlSmall(imageId));
                                            SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlMiddle(imageId));
                                            SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlLarge(imageId));
                                            SnapUtils.clearImageCacheByUrl(UrlConstant.getUserAvatarUrlOriginal(imageId));
											break;
										}
									}
								}
							}
							mSnapDBManager.batchUpdateRecentAvatarTime(recentChatVOList);
						}
            		}
            	} catch (Exception e) {
					e.printStackTrace();
            	}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				e.printStackTrace();
			}
		});
	}

	/**
	 * Chain of requests, each started from the success of the previous one. Fetch unpushed group
	 * messages, sort them, and collect their distinct group ids. Fetch the info of those groups
	 * and store each message. Confirm the group record ids. Then fetch and confirm the single
	 * messages. The single-message step runs after the group confirm succeeds, or when the group
	 * info request fails.
	 */
	private void getUnPushedMessages() {
		// Stays empty in this phase; single record ids are confirmed in getUnPushedSingleMessages.
		final List<String> singleRecordIdList = new ArrayList<String>();
        final List<String> groupRecordIdList = new ArrayList<String>();
        final Set<String>groupIdSet = new HashSet<String>();
        final List<String>groupIdList = new ArrayList<String>();
		ImHelper.getImHttpClient().get(UrlConstant.getUnPushedGroupMsgUrl(), 
				new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					String code = response.getString("code");
					if ("0".equals(code)) {
						final List<ReceivedMessageBodyBean> unPushedGroupList=parseUnPushedMsgJson(response);
						Collections.sort(unPushedGroupList);
						RequestParams params = new RequestParams();
						for (ReceivedMessageBodyBean bean : unPushedGroupList) {
							groupIdSet.add(bean.getDiscussionGroupId());
						}
						for(String groupId:groupIdSet){
							groupIdList.add(groupId);
						}
						params.put("groupList",NMafStringUtils.mergeStr(groupIdList, ",", ""));
						ImHelper.getImHttpClient().get(UrlConstant.getGroupInfoUrl(),
								params, new JsonHttpResponseHandler() {
								@Override
								public void onSuccess(int statusCode,
										JSONObject response) {
									super.onSuccess(statusCode, response);
									try {
										String code = response.getString("code");
										if ("0".equals(code)) {
											// The group info is replaced before the messages are
											// handled, because handleGroupUnPushedMsg looks up
											// group names and creators in groupDataList2.
											groupDataList2 = parseGroupInfoJson(response);
												for(ReceivedMessageBodyBean bean:unPushedGroupList){
													groupRecordIdList.add(bean.getId());
													handleGroupUnPushedMsg(bean);
												}
										}
										RequestParams params = new RequestParams();
										params.put("singleRecordIdList",NMafStringUtils.mergeStr(singleRecordIdList, ",", ""));
										params.put("groupRecordIdList",NMafStringUtils.mergeStr(groupRecordIdList, ",", ""));
										ImHelper.getImHttpClient().post(
												UrlConstant
														.getConfirmUnPushedMsgUrl(),
												params,
												new JsonHttpResponseHandler() {
													@Override
													public void onSuccess(
															int statusCode,
															JSONObject response) {
														super.onSuccess(
																statusCode,
																response);
														getUnPushedSingleMessages();
														
													}

													@Override
													public void onFailure(
															Throwable e,
															String content) {
														super.onFailure(e,
																content);
													}
												});
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								@Override
								public void onFailure(Throwable e,
										String content) {
									super.onFailure(e, content);
									getUnPushedSingleMessages();
								}
						});
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("wm_text", "onFailure");
				initRecentChat();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}

	/**
	 * 获取未推送的单聊消息列表
	 */
	private void getUnPushedSingleMessages() {
		final List<String>singleRecordIdList = new ArrayList<String>();
        final List<String>groupRecordIdList = new ArrayList<String>();
		ImHelper.getImHttpClient().get(UrlConstant.getUnPushedSingleMsgUrl(), 
				new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					String code = response.getString("code");
					if ("0".equals(code)) {
						final List<ReceivedMessageBodyBean> unPushedSingleList = parseUnPushedMsgJson(response);
						Collections.sort(unPushedSingleList);
						for (ReceivedMessageBodyBean bean : unPushedSingleList) {
							singleRecordIdList.add(bean.getId());
							handleSingleUnPushedMsg(bean);
						}
						
					} 
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The confirm is sent even when the code is not "0" or parsing failed. In that
				// case both id lists are empty.
				RequestParams params = new RequestParams();
				params.put("singleRecordIdList",NMafStringUtils.mergeStr(singleRecordIdList, ",", ""));
				params.put("groupRecordIdList",NMafStringUtils.mergeStr(groupRecordIdList, ",", ""));
				ImHelper.getImHttpClient().post(
						UrlConstant.getConfirmUnPushedMsgUrl(),
						params,
						new JsonHttpResponseHandler() {
							@Override
							public void onSuccess(
									int statusCode,
									JSONObject response) {
								super.onSuccess(
										statusCode,
										response);
								// Reloads the list from the database, which now holds the unpushed
								// messages saved above.
								initRecentChat();
							}

							@Override
							public void onFailure(
									Throwable e,
									String content) {
								super.onFailure(e,
										content);
							}
						});
			}

			@Override
			public void onFailure(Throwable error, String content) {
				initRecentChat();
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Returns the groups parsed so far if "data" is missing or an item is malformed. A group
	 * without "id" or "name" keeps the bean defaults.
	 */
	private  List<ReceivedMessageBodyBean> parseGroupInfoJson(JSONObject obj){		
		List<ReceivedMessageBodyBean> groupList = new ArrayList<ReceivedMessageBodyBean>();
		try {
			JSONArray mJsonArray = obj.getJSONArray("data");
			for (int i = 0; i < mJsonArray.length(); i++) {
				ReceivedMessageBodyBean bodyBean = new ReceivedMessageBodyBean();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				if (mObject.has("id")) {
					bodyBean.setDiscussionGroupId(mObject.getString("id"));
					bodyBean.setId(mObject.getString("id"));
				}
				if (mObject.has("name")) {
					bodyBean.setDiscussionGroupName(mObject.getString("name"));
					bodyBean.setName(mObject.getString("name"));
				}
				if (mObject.has("creatorId")) {
					bodyBean.setCreatorId(mObject.getString("creatorId"));
				}
				groupList.add(bodyBean);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groupList;
	}
	
	/**
	 * Returns an empty list when "data" is missing. An item that fails to parse is skipped and the
	 * rest are kept. A "message" value that does not start with "{" leaves the message text and
	 * file unset.
	 */
	private  List<ReceivedMessageBodyBean> parseUnPushedMsgJson(JSONObject obj){
		List<ReceivedMessageBodyBean> offLineSingleMsgList = new ArrayList<ReceivedMessageBodyBean>();
		JSONArray mJsonArray;
		try {
			mJsonArray = obj.getJSONArray("data");
		} catch (JSONException e) {
			e.printStackTrace();
			return offLineSingleMsgList;
		}
		for (int i = 0; i < mJsonArray.length(); i++) {
			// 单条解析失败时跳过该条，继续解析其余消息
			try {
				ReceivedMessageBodyBean bodyBean = new ReceivedMessageBodyBean();
				ReceivedMessageBaseBean baseBean = new ReceivedMessageBaseBean();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				if (mObject.has("id")) {
					bodyBean.setId(mObject.getString("id"));
				}
				if (mObject.has("recipient")) {
					bodyBean.setRecipient(mObject.getString("recipient"));
				}
				if (mObject.has("recipientName")) {
					bodyBean.setRecipientName(mObject.getString("recipientName"));
				}
				if (mObject.has("sender")) {
					bodyBean.setSender(mObject.getString("sender"));
				}
				if (mObject.has("senderName")) {
					bodyBean.setSenderName(mObject.getString("senderName"));
				}
				if (mObject.has("time")) {
					bodyBean.setTime(mObject.getLong("time"));
				}
				if (mObject.has("securityFlag")) {
					bodyBean.setSecurityFlag(mObject.getBoolean("securityFlag"));
				}
				if (mObject.has("discussionGroupId")) {
					bodyBean.setDiscussionGroupId(mObject.getString("discussionGroupId"));	
				}
				if (mObject.has("message")) {
					String msgString = mObject.getString("message");
					if (msgString.startsWith("{")) {
						final JSONObject message = new JSONObject(msgString);
						if (message.has("msg")) {
							final String msg_1 = message.getString("msg");
							baseBean.setMsg(msg_1);
						}
						if (message.has("file")) {
							final JSONObject file = new JSONObject(
									message.getString("file"));
							ReceivedMessageFileBean rmfb = new ReceivedMessageFileBean();
							if (file.has("id")) {
								rmfb.setId(file.getString("id"));
							}
							if (file.has("uid")) {
								rmfb.setuId(file.getString("uid"));
							}
							if (file.has("name")) {
								rmfb.setName(file.getString("name"));
							}
							if (file.has("size")) {
								rmfb.setSize(file.getLong("size"));
							}
							if (file.has("ext")) {
								rmfb.setExt(file.getString("ext"));
							}
							if (file.has("from")) {
								rmfb.setFrom(file.getString("from"));
							}
							if (file.has("second")) {
								rmfb.setSecond(file.getDouble("second"));
							}
							if (file.has("imageWidth")) {
								rmfb.setImageWidth(file.getInt("imageWidth"));
							}
							if (file.has("imageHeight")) {
								rmfb.setImageHeight(file.getInt("imageHeight"));
							}
							if (file.has("mthumbnailWidth")) {
								rmfb.setMthumbnailWidth(file
										.getInt("mthumbnailWidth"));
							}
							if (file.has("mthumbnailHeight")) {
								rmfb.setMthumbnailHeight(file
										.getInt("mthumbnailHeight"));
							}
							baseBean.setFmfb(rmfb);
						}
					} 
				}
				bodyBean.setMessage(baseBean);
				offLineSingleMsgList.add(bodyBean);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return offLineSingleMsgList;
	}

	/**
	 * Rebuilds the list from the database: contactsMap is cleared and refilled, then sorted into
	 * contactsList. In-memory changes not yet saved to the database are lost here.
	 */
	private void initRecentChat() {
		List<RecentChatVO> recentChatVOs = mSnapDBManager.obtainRecent();

		List<ReceivedMessageBodyBean> datas = new ArrayList<>();

		// 初始化联系人列表
		constructContactList(datas, recentChatVOs);

		// 更新，初始化联系人Hash
		constructContatcMap(contactsMap, datas);
		
		contactsList = ImListUtil.sortContact(contactsMap);

		mAdapter.setList(contactsList);

		notifyListDataChanged();
		hideLoading();

	}

	private void initView() {

		titleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ContactUtils.goToSelectOneMemberToSecurityChat(getActivity());
			}
		});
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SnapPopupMenu popupMenu = getPopupMenu();
				popupMenu.showAsDropDown(v);
			}
		});

		// 搜索输入框
		mEditText = (EditText) view.findViewById(R.id.imSearchEdt);
		mEditText.addTextChangedListener(watcher);

		containerEmpty = view.findViewById(R.id.containerEmpty);
		containerEmpty.setVisibility(View.GONE);

		TextView tvWelcomeYou = (TextView) containerEmpty.findViewById(R.id.imlist_welcome_you);
		tvWelcomeYou.setText(getString(R.string.imlist_welcome_you,UserProfileManager.getInstance().getCurrentUserInfo().getUserName()));

		containerMain = view.findViewById(R.id.containerMain);
		containerMain.setVisibility(View.GONE);

		mListView = (ImListView) view.findViewById(R.id.imList);
		mAdapter = new ImContactsAdapter(getActivity(),this);
		mListView.setAdapter(mAdapter);
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		// contactsMap is static and is replaced each time the view is created. Static readers such
		// as displayUnRead and getContactsMap see the map of the latest instance.
		contactsMap = new ConcurrentHashMap<String, ReceivedMessageBodyBean>(30);
		tvNoResult = (TextView) view.findViewById(R.id.search_no_result);
	}
    
	/**
	 * 构造最近联系人列表
	 * 
	 * @param datas
	 * @param recentChatVOs
	 */
	private void constructContactList(List<ReceivedMessageBodyBean> datas, List<RecentChatVO> recentChatVOs) {
		ReceivedMessageBodyBean messageBodyBean = null;
		for (RecentChatVO recentChatVO : recentChatVOs) {
			messageBodyBean = new ReceivedMessageBodyBean();
			messageBodyBean.setUserId(recentChatVO.getTargetId());
			messageBodyBean.setName(recentChatVO.getTargetName());
			messageBodyBean.getMessage().setMsg(recentChatVO.getMessage());
			messageBodyBean.setTime(recentChatVO.getTime());
			messageBodyBean.setType(recentChatVO.getMsgType());
			messageBodyBean.setNewMsgCtr(recentChatVO.getNewMsgCount());
			messageBodyBean.setDiscussionGroupId(recentChatVO.getDiscussionGroupId());
			messageBodyBean.setCreatorId(recentChatVO.getCreatorId());
			messageBodyBean.setDept(recentChatVO.getDept());
			messageBodyBean.setLocalMsgStatus(recentChatVO.getLocalSendState());
			
			// Recent rows store only the target, so sender fields mirror the target id and name.
			messageBodyBean.setSender(messageBodyBean.getUserId());
			messageBodyBean.setSenderName(messageBodyBean.getName());

		    // Work reminder rows are dropped after the bean is filled, so they never reach the
		    // list or the map.
		    if(MessageUtil.isSystemWorkMsg(messageBodyBean)){
				continue;
			}
			datas.add(messageBodyBean);
			
			// Marks the row as mentioning the current user. The sender name field then carries the
			// stored at-me text for display.
			if(recentChatVO.isShowAtMe()){
				messageBodyBean.setReferUserIdList(Arrays.asList(UserProfileManager.getInstance().getCurrentUserId()));
				messageBodyBean.setSenderName(recentChatVO.getRecentAtMeInfos());
			}
			
			if (messageBodyBean.getType().equals("security")) {
				updateSecurityUnReadCount(messageBodyBean);
			}
		}
	}

	/**
	 * Group unread counts are stored under the group id. User and security counts are stored under
	 * the pair id of the current user and the peer.
	 */
	private void updateUnReadCount(ReceivedMessageBodyBean bodyBean){
		String me = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		String chatId;
		if(bodyBean.getType().equals("group")){
			chatId = bodyBean.getRecipient();
		}else{
			chatId = MessageUtil.constructBothId(me, bodyBean.getUserId());
		}
		long unReadCount = mSnapDBManager.obtainUnreadCount(chatId, bodyBean.getType());
		bodyBean.setNewMsgCtr((int) unReadCount);
	}
	
	private void updateSecurityUnReadCount(ReceivedMessageBodyBean bodyBean){
		String me = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		bodyBean.getUserId();
		String chatId = MessageUtil.constructBothId(me, bodyBean.getUserId());
		long unReadCount = mSnapDBManager.obtainUnreadCount(chatId, "security");
		bodyBean.setNewMsgCtr((int) unReadCount);
	}
	
	protected void constructContatcMap(ConcurrentHashMap<String, ReceivedMessageBodyBean> contactMap, List<ReceivedMessageBodyBean> datas) {

		// Entries not in datas are removed. With duplicate keys the last bean in datas wins.
		contactMap.clear();

		for (ReceivedMessageBodyBean bean : datas) {
			String key = bean.getUserId() + bean.getType();
			contactMap.put(key, bean);
		}
	}
	
	/* 处理历史群组消息 */
	private void handleGroupUnPushedMsg(ReceivedMessageBodyBean bean){
		final String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		String groupId = bean.getDiscussionGroupId();
		bean.setType("group");
		bean.setMessage(bean.getMessage());
		bean.setTime(bean.getTime());
		bean.setRecipient(bean.getDiscussionGroupId());
		// Name and creator come from the group info fetched just before; a group absent from that
		// reply gets whatever ImListUtil returns for a miss.
		bean.setName(ImListUtil.getGroupName(groupId, groupDataList2));
		bean.setRecipientName(ImListUtil.getGroupName(groupId, groupDataList2));
		bean.setCreatorId(ImListUtil.getGroupCreaterId(groupId, groupDataList2));
		bean.setUserId(bean.getSender());
		bean.setAvatar(bean.getSenderAvatar());	
		if(!bean.getSender().isEmpty()){
			if (bean.getSender().equals(myUserId)) {
				bean.setMessageType(1);
				mSnapDBManager.updateMessageStatus(0, bean.getRecipient(), bean.getId(),
						bean.getTime(),new Gson().toJson(bean));
			}
			saveReceivedMessage(bean, "group",false);
			Intent intent = new Intent();
			intent.setAction("com.neusoft.snap.GROUP_MESSAGE");
			intent.putExtra("userId", myUserId);
			intent.putExtra("targetId", bean.getRecipient());
			intent.putExtra("msgId", bean.getId());
			if(getActivity() != null){
				getActivity().sendBroadcast(intent);
			}
		}		
	}
	
	/* 处理历史单聊消息 */
	private void handleSingleUnPushedMsg(ReceivedMessageBodyBean bean) {
		final String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		
		bean.setType("user");
		// For incoming messages the row target becomes the sender. For a message sent by the
		// current user from another device, only its stored status is updated, and the row stays
		// under the recipient.
		if (!bean.getSender().equals(myUserId)) {
			bean.setName(bean.getSenderName());
			bean.setUserId(bean.getSender());
			bean.setAvatar(bean.getSenderAvatar());
			bean.setOnline(0);
		} else {
			bean.setMessageType(1);
			String chatId = MessageUtil.constructBothId(myUserId,
					bean.getRecipient());
			mSnapDBManager.updateMessageStatus(0, chatId, bean.getId(),
					bean.getTime(),new Gson().toJson(bean));

		}
		saveReceivedMessage(bean, "user",false);
		Intent intent = new Intent();
		intent.setAction("com.neusoft.snap.SINGLE_MESSAGE");
		intent.putExtra("userId", bean.getSender());
		intent.putExtra("targetId", bean.getRecipient());
		intent.putExtra("msgId", bean.getId());
		intent.putExtra("msg", "Single_Message_Reached");
		if(getActivity() != null){
			getActivity().sendBroadcast(intent);
		}
	}
	
	/**
	 * Handles a live single message. The peer is whichever side is not the current user. Work
	 * reminders and friend messages leave the list unchanged. A new peer gets a row only after its
	 * online status arrives. An existing peer gets its last message, time and unread count
	 * updated.
	 */
	private void handleSingleMsg(ReceivedMessageBodyBean bean) {
		Log.e("处理接收到的单聊消息", bean.toString());
		final String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		String userName = "";
		String userId = "";
		
		if(bean.getSender().equals(myUserId)){
			userId = bean.getRecipient();
		}else{
			userId = bean.getSender();
		}
		if(bean.getSender().equals(myUserId)){
			userName = bean.getRecipientName();
		}else{
			userName = bean.getSenderName();
		}

        if(bean.getSender().equals("work")) {//过滤掉工作提醒中的数据
			return ;
		} else {
            if (MessageUtil.isFriendMsg(bean) ) {
				if(bean.getMessage().getFriendId().equals(myUserId)){
				}
            } else {
                final String key = userId + "user";
                if (!contactsMap.containsKey(key)) {
                    Log.e("snap_number", " 最近列表中不存在该用户 not exist");
                    final ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
                    newBean.setSecurityFlag(bean.getSecurityFlag());
                    newBean.setType("user");
                    newBean.setUserId(userId);
                    newBean.setName(userName);
                    newBean.setMessage(bean.getMessage());
                    newBean.setTime(bean.getTime());
                    final String id = newBean.getUserId();
                    List<String> params = new ArrayList<String>();
                    params.add(id);

                    // Only incoming messages set the counter. The open chat with this sender gets
                    // 0, otherwise the new row starts at 1. Messages sent by the current user
                    // leave the bean default.
                    if (!MessageUtil.isSendMsg(bean)) {
                        if(CURRENT_CHAT_USERID.equals(bean.getSender()) 
                                && CURRENT_CHAT_TYPE.equals(bean.getType())){
                            newBean.setNewMsgCtr(0);
                        }else{
                            newBean.setNewMsgCtr(1);
                        }
                    }
                    // saveReceivedMessage stores the counter of bean in the recent row, as below
                    bean.setNewMsgCtr(newBean.getNewMsgCtr());
                    provider.subscribe(Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), params, new IMessageHandler() {
                        @Override
                        public String unSub() {
                            return Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id;
                        }

                        @Override
                        public void handlMessage(String message) {
                        }

                        @Override
                        public void handlMessage(ReceivedMessageBean data) {
                            if (data.getDestination().equals(Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id)) {
                                List<ReceivedMessageBodyBean> datas = data.getData().getDatas();
                                if (datas.size() > 0) {
                                    ReceivedMessageBodyBean item = datas.get(0);
                                    Log.e("单聊消息", "" + item.toString());
                                    String userAvatar = item.getAvatar();
                                    Integer online = item.getOnline();
                                    String dept = item.getDept();
                                    newBean.setDept(dept);
                                    newBean.setAvatar(userAvatar);
                                    newBean.setOnline(online);
                                    // The new row is added to the map only here. If the status
                                    // reply is empty, the contact never appears until the next
                                    // full reload.
                                    contactsMap.put(key, newBean);
                                    notifyListDataChanged();
                                    provider.removeHandler(Topic.GET_USERS_ONLINE_STATUS, id);
                                }
                            }
                        }
                    });
                } else {
                    ReceivedMessageBodyBean beanExist = contactsMap.get(key);
                    Log.e("snap_number", "exist");
                    setContatctExistInfo(myUserId, bean, beanExist);
                    // Copies the updated counter so that saveReceivedMessage stores it in the
                    // recent row.
                    bean.setNewMsgCtr(beanExist.getNewMsgCtr());
                    Log.d(TAG, "beanExist = " + beanExist);
                    
//                    更新已存在项
                    Boolean isReset = true;
                    if(contactsList != null && contactsList.size() > 0 ){
                    	// A message for the contact already in first place keeps the order (no
                    	// reset). Any other contact triggers a re-sort so it moves up.
                    	if(key.equals(contactsList.get(0).getKey())){
                    		isReset = false;
                    	}
                    }
                    notifyListDataChanged(isReset);
                }
                
                // Only messages from others are saved and broadcast here. The current user's own
                // messages are assumed stored by the sender side.
                if (!bean.getSender().equals(myUserId)) {
                	bean.setType("user");
                	bean.setOnline(0);
                	saveReceivedMessage(bean, "user",true);
    				Intent intent = new Intent();
    				intent.setAction("com.neusoft.snap.SINGLE_MESSAGE"); 
    				intent.putExtra("userId", myUserId);
    				intent.putExtra("targetId", bean.getSender());
    				intent.putExtra("msgId", bean.getId());
    				intent.putExtra("msg", "Single_Message_Reached");
    				if(getActivity() != null){
    					getActivity().sendBroadcast(intent);
    				}
                }
            } 
		}
	}

	/**
	 * Unread is raised by one for each incoming message, except while that chat is open, where it
	 * is reset to 0. The local send status is reset to 0 because the row now shows a received
	 * message.
	 */
	private void setContatctExistInfo(String myUserId,ReceivedMessageBodyBean bean, ReceivedMessageBodyBean beanExist) {
		beanExist.setMessage(bean.getMessage());
		beanExist.setTime(bean.getTime());
		beanExist.setLocalMsgStatus(0);
		bean.setType(beanExist.getType());
		if (!MessageUtil.isSendMsg(bean)) {

			if(CURRENT_CHAT_USERID.equals(bean.getSender()) 
					&& CURRENT_CHAT_TYPE.equals(bean.getType())){
				beanExist.setNewMsgCtr(0);
			}else{
				beanExist.setNewMsgCtr(beanExist.getNewMsgCtr() + 1);
			}
		}
	}
	
	/**
	 * User and security messages are stored under the pair id of recipient and sender, and group
	 * messages under the group id. addMessageIfNotExist keeps repeated deliveries of the same
	 * message from being stored twice. The recent row is keyed on the peer for user and security
	 * (the recipient when the current user sent it) and on the group for group messages.
	 */
	public void saveReceivedMessage(ReceivedMessageBodyBean bean, String msgType, boolean isUpdateNewMsgCount) {
		String bothId = "";
		String targetId = "";
		String targetName = "";
		String discussionGroupId = "";
		MessageVO messageVO = new MessageVO(bean);
		if (msgType.equals("user") || msgType.equals("security")) {
			bothId = MessageUtil.constructBothId(
					bean.getRecipient(), bean.getSender());
			if (UserProfileManager.getInstance().getCurrentUserId().equals(bean.getSender())) {
				targetId = bean.getRecipient();
				targetName = bean.getRecipientName();
			} else {
				targetId = bean.getSender();
				targetName = bean.getSenderName();
			}

		}else if(msgType.equals("group")){
			bothId = bean.getRecipient();
			targetId = bean.getRecipient();
			targetName = bean.getRecipientName();
			discussionGroupId = bean.getRecipient();
		}
		messageVO.setBothId(bothId);
		mSnapDBManager.addMessageIfNotExist(messageVO);
		RecentChatVO recentChatVO = new RecentChatVO(targetId, targetName, bean.getMessage()
				.getMsg(), bean.getTime(), bean.getType(),
				bean.getNewMsgCtr(), discussionGroupId,bean.getDept(),bean.getCreatorId(), 0);
		boolean isUpdateAtMeInfo = false;
		// Only group messages keep an at-me marker. The sender name is stored so the row can show
		// who mentioned the user.
		if(msgType.equals("group") && bean.isAtMe()){
			recentChatVO.setRecentAtMeInfos(bean.getSenderName());
			isUpdateAtMeInfo = true;
		}
		mSnapDBManager.saveRecent(recentChatVO,isUpdateNewMsgCount,isUpdateAtMeInfo);
	}

	/**
	 * Fills the confirm topic template with the record id and type, and waits for the matching
	 * confirmation. The handler removes itself once it arrives.
	 */
	private void subRemoveUnPushedMsgHandler(final String type,final String recordId) {
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("recordId", recordId);
		paramsMap.put("type", type);
		final Map<String, String> unSubPramsMap = paramsMap;
		IMessageHandler removeUnPushedMsgHandler = new IMessageHandler() {
			@Override
			public String unSub() {
				return CommonUtils.replaceStr(
						Topic.CONFIRM_SINGLE_MSG.getTopicStr(), unSubPramsMap);
			}

			@Override
			public void handlMessage(String message) {
			}

			@Override
			public void handlMessage(ReceivedMessageBean data) {
				if (data.getDestination().equals(
						CommonUtils.replaceStr(
								Topic.CONFIRM_SINGLE_MSG.getTopicStr(),
								unSubPramsMap))) {
					provider.removeHandler(Topic.CONFIRM_SINGLE_MSG,
							unSubPramsMap);
				}
			}
		};
		provider.addHandler(removeUnPushedMsgHandler);
	}

	/**
	 * Registers two handlers per group, one for messages and one for membership or name changes.
	 * Both are kept in otherMsgHandlers so onDestroy can remove them.
	 */
	private void subOneGroupMsgHandler(final String groupId) {

		IMessageHandler oneGroupMsgHandler = new IMessageHandler() {

			@Override
			public String unSub() {
				return Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId;
			}

			@Override
			public void handlMessage(String message) {
			}

			@Override
			public void handlMessage(ReceivedMessageBean data) {

				if (data.getDestination().equals(Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId)) {
					ReceivedMessageBodyBean bean = data.getData();
					final  String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
					subRemoveUnPushedMsgHandler("group", bean.getId());
					String key = "";
				    // A recipient that is empty or the literal text "null" falls back to the
				    // subscribed group id for the key.
				    if (!"null".equals(bean.getRecipient()) && !bean.getRecipient().isEmpty()) {
						key = bean.getRecipient() + "group";
					} else {
						key = groupId + "group";
					}

					if (!contactsMap.containsKey(key)) {
						ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
						
						// Unread rises only when the group is not the open chat and the message
						// state is "close".
						if (!CURRENT_CHAT_USERID.equals(bean.getRecipient()) && bean.getState().equals("close")) {
							newBean.setNewMsgCtr(bean.getNewMsgCtr() + 1);
						} else {
							newBean.setNewMsgCtr(0);
						}
						newBean.setType("group");
						newBean.setMessage(bean.getMessage());
						newBean.setTime(bean.getTime());
						newBean.setDiscussionGroupId(bean.getRecipient());
						newBean.setName(ImListUtil.getGroupName(groupId, groupDataList));
						newBean.setCreatorId(ImListUtil.getGroupCreaterId(groupId, groupDataList));
						if(bean.isAtMe()){
							newBean.setSenderName(bean.getSenderName());
							newBean.setReferUserIdList(bean.getReferUserIdList());
						}
						bean.setNewMsgCtr(newBean.getNewMsgCtr());
						contactsMap.put(key, newBean);
						notifyListDataChanged(true);
					} else {
						Log.e("snap_number", "not exist");
						// The first row is updated in place without re-sorting; any other row is
						// re-sorted to the top.
						if (contactsList != null && !contactsList.isEmpty() && key.equals(contactsList.get(0).getKey())) { // 如果在第一个位置，不重排，只改变内容
							ReceivedMessageBodyBean firstItem = contactsList.get(0).getValue();
							setGroupContactExistInfo(bean, firstItem);
							bean.setNewMsgCtr(firstItem.getNewMsgCtr());
							notifyListDataChanged(false);
						} else {
							ReceivedMessageBodyBean newBean = contactsMap.get(key);
							setGroupContactExistInfo(bean, newBean);
							bean.setNewMsgCtr(newBean.getNewMsgCtr());
							notifyListDataChanged(true);
						}
					}	
					// Messages from the current user only update their stored status. A message
					// with an empty sender is handled as received.
					if(NMafStringUtils.isNotEmpty(bean.getSender())){
						if(!bean.getSender().equals(myUserId)){
							onReceivedGroupMsg(bean,myUserId,groupId);
						}else{
							bean.setMessageType(1);
							mSnapDBManager.updateMessageStatus(0, bean.getRecipient(), bean.getId(),
									bean.getTime(),new Gson().toJson(bean));
						}
					}else{
						onReceivedGroupMsg(bean,myUserId,groupId);
					}

				}

			}

		};
		IMessageHandler oneGroupChangeMsgHandler = new IMessageHandler() {
			@Override
			public String unSub() {
				return Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
			}

			@Override
			public void handlMessage(String message) {
			}

			@Override
			public void handlMessage(ReceivedMessageBean data) {

				if (data.getDestination().equals(Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {

					String type = data.getData().getType();
					String value = data.getData().getValue();
					String key = groupId + "group";

					// Dissolution, or removal of the current user, tears the group down: both
					// handlers and subscriptions are dropped, and the row is removed from memory
					// and the database.
					if (type.equals("dissolved") || (type.equals("user") && currentUserId.equals(value))) {
						SnapUtils.clearImageCacheByUrl(UrlConstant.getGroupAvatarUrl(groupId));
						provider.removeHandler(Topic.RECEIVE_GROUP_CHANGE, groupId);
						provider.removeHandler(Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, groupId);
						provider.unSubscribe(Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, groupId);
						provider.unSubscribe(Topic.RECEIVE_GROUP_CHANGE, groupId);

						contactsMap.remove(key);
						mSnapDBManager.deleteRecent(groupId, "group");
						notifyListDataChanged(true);
					} else if ((type.equals("name") && !value.isEmpty())) {
						if (contactsMap.containsKey(key)) {
							ReceivedMessageBodyBean vo = contactsMap.get(key);
							vo.setName(value);
							mSnapDBManager.saveRecent(new RecentChatVO(groupId, value, vo.getMessage().getMsg(), vo.getTime(), "group",
									vo.getNewMsgCtr(), groupId, vo.getDept(), vo.getCreatorId(), 0), true, false);
							notifyListDataChanged();
						}
					}else if((type.equals("user"))){
						SnapUtils.clearImageCacheByUrl(UrlConstant.getGroupAvatarUrl(groupId));
						notifyListDataChanged();
					}

				}

			}
		};

		provider.addHandler(oneGroupMsgHandler);
		otherMsgHandlers.add(oneGroupMsgHandler);
		provider.addHandler(oneGroupChangeMsgHandler);
		otherMsgHandlers.add(oneGroupChangeMsgHandler);
	}
	
	private void onReceivedGroupMsg(ReceivedMessageBodyBean bean,String myUserId,String groupId){
		bean.setType("group");
		bean.setCreatorId(ImListUtil.getGroupCreaterId(groupId, groupDataList));
		saveReceivedMessage(bean, "group",true);
		Intent intent = new Intent();
		intent.setAction("com.neusoft.snap.GROUP_MESSAGE");
		intent.putExtra("userId", myUserId);
		intent.putExtra("targetId",
				bean.getRecipient());
		intent.putExtra("msgId",
				bean.getId());
		if(getActivity() != null){
			getActivity().sendBroadcast(intent);
		}
	}

	/**
	 * 群组信息
	 * 
	 * @param bean
	 * @param newBean
	 */
	private void setGroupContactExistInfo(ReceivedMessageBodyBean bean, ReceivedMessageBodyBean newBean) {
		newBean.setMessage(bean.getMessage());
		// With an empty recipient, unread rises only when no chat is open at all. Otherwise it
		// rises when this group is not the open chat and the row state is "close".
		if(bean.getRecipient()
				.isEmpty()){
			if(CURRENT_CHAT_USERID
					.isEmpty() && newBean.getState()
					.equals("close")){
				newBean.setNewMsgCtr(newBean
						.getNewMsgCtr() + 1);
				if(bean.isAtMe()){
					newBean.setSenderName(bean
							.getSenderName());
					newBean
							.setReferUserIdList(bean
									.getReferUserIdList());
				}
			}else{
				newBean.setNewMsgCtr(0);
			}
		}else if (!CURRENT_CHAT_USERID
				.equals(bean.getRecipient())
				&& newBean.getState().equals(
						"close")) {
			newBean.setNewMsgCtr(newBean
					.getNewMsgCtr() + 1);
			if(bean.isAtMe()){
				newBean.setSenderName(bean
						.getSenderName());
				newBean
						.setReferUserIdList(bean
								.getReferUserIdList());
			}
		} else {
			newBean.setNewMsgCtr(0);
		}
		newBean.setTime(bean.getTime());
	}

	@Override
	public void onClick(View v) {

		v.getId();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ACTIVITY_REQ_CODE_QRCODE) {
			if (resultCode == Activity.RESULT_OK) {
				String qrCodeStr = data.getStringExtra("result");
				Activity activity = getActivity();
				if (NMafStringUtils.startWith(qrCodeStr, "WEBIM")) {
					Intent intent = new Intent(activity, QrcodeLoginResultActivity.class);
					intent.putExtra("qrCodeStr", qrCodeStr);
					startActivity(intent);
				} else if (NMafStringUtils.startWith(qrCodeStr, "WEBIM,http")) {
					Intent intent = new Intent(activity, QrcodeLoginResultActivity.class);
					intent.putExtra("qrCodeStr", qrCodeStr);
					startActivity(intent);
				} else {
					// Links with http or https in any letter case are opened. Any other text goes
					// to the result screen, which may return cmd 1 to scan again.
					if (NMafStringUtils.startWithIgnoreCase(qrCodeStr, "http://") || NMafStringUtils.startWithIgnoreCase(qrCodeStr, "https://")) {
						ContactUtils.doOpenLink(activity, qrCodeStr);
					} else {
						Intent intent = new Intent(activity, QrcodeResultActivity.class);
						intent.putExtra("qrCodeStr", qrCodeStr);
						startActivityForResult(intent, ACTIVITY_REQ_CODE_QRCODE_RESULT);
					}
				}
			}
		} else if (requestCode == ACTIVITY_REQ_CODE_QRCODE_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					int cmd = data.getIntExtra("cmd", -1);
					if (cmd == QrcodeResultActivity.CMD_RESCAN) {
						gotoQrcodeCapture();
					}
				}
			}
		}
	}

	private void filterData(String filterStr) {
		// The refresh is queued before search mode is switched off, so the handler that runs it
		// sees the flag already false.
		if (TextUtils.isEmpty(filterStr)) {
			notifyListDataChanged();
			mAdapter.setIsSearchResult(false);
		}else{
			mAdapter.setIsSearchResult(true);
			final List<Map.Entry<String, ReceivedMessageBodyBean>> searchDataList = new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>();
			RequestParams param = new RequestParams();
			param.put("q", filterStr);
			// The current time makes every search URL unique, so an HTTP cache cannot return an
			// earlier answer for the same query.
			param.put("_", System.currentTimeMillis() + "");
			ImHelper.getImHttpClient().get(UrlConstant.getImSearchUrl(), param, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					showLoading();
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					// Drops the reply if the search box text has changed since this request was
					// sent, so a slow answer to an older query never overwrites newer results.
					if(NMafStringUtils.equals(filterStr, mEditText.getText().toString())){
						searchDataList.clear();
						try {
							String code = response.getString("code");
							if ("0".equals(code)) {
								JSONArray mJsonArray = response.getJSONArray("users");
								Log.e("聊天adapter", "搜索出来的数据：" + mJsonArray.toString());
								Map<String, ReceivedMessageBodyBean> map = new HashMap<String, ReceivedMessageBodyBean>();
								for (int i = 0; i < mJsonArray.length(); i++) {
									ReceivedMessageBodyBean data = new ReceivedMessageBodyBean();
									JSONObject mObject = (JSONObject) mJsonArray.get(i);
		
									String userId = mObject.getString("id");
									data.setUserId(userId);
		
									String userName = mObject.getString("name");
									data.setName(userName);
		
									String type = mObject.getString("type");
									data.setType(type);
									data.setDept("");
									
									String avatar = mObject.getString("avatar");
									data.setAvatar(avatar);
		
									data.getMessage().setMsg(mObject.getString("position"));
									data.setNewMsgCtr(0);
									data.setOnline(mObject.getInt("online"));
									// Results are keyed by id plus "user", so an id that appears
									// twice in the reply yields one row; the later entry wins.
									map.put(data.getUserId() + "user", data);
								}	
								searchDataList.addAll(map.entrySet());
								Log.e("聊天adapter", "加入搜索数据：" + searchDataList.size());
								mAdapter.setList(searchDataList);
								// Passes false on purpose. A reset would replace the adapter list
								// with the sorted contacts and hide the search results just set.
								notifyListDataChanged(false);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

				}

				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onFinish() {
					hideLoading();
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		Log.i("snap_im","remove ImListener on ImFragment");
		ImProvider.getInstance().removeImListener(imListener);
		instance = null;
		provider.removeHandler(singleMsgHandler);
		provider.removeHandler(securityMsgHandler);
		provider.removeHandler(getGroupList);
		provider.removeHandler(getNewGroupHandler);
		provider.removeHandler(userStateHandler);
		provider.removeHandler(teleConfrenceMsgHandler);
		provider.removeHandler(friendMsgHandler);
		provider.removeHandler(offlineMsgHandler);
		if (otherMsgHandlers != null) {
			provider.removeHandlers(otherMsgHandlers);
		}
		super.onDestroy();
	}

	private void notifyListDataChanged() {
		notifyListDataChanged(true);
	}

	/**
	 * Posts at most one pending refresh per flag value. hasMessages compares the object by
	 * identity, and autoboxed true and false are always the cached Boolean.TRUE and Boolean.FALSE.
	 * A burst of calls therefore collapses into one message. One pending true and one pending
	 * false can still both be queued.
	 */
	private void notifyListDataChanged(Boolean isReset) {
		if(!mHandler.hasMessages(MSG_CODE_LIST_DATA_CHANGED,isReset)){
			Message msg = mHandler.obtainMessage(MSG_CODE_LIST_DATA_CHANGED, isReset);
			mHandler.sendMessage(msg);
		}	
	}

	@UIEventHandler(UIEventType.WebSocketStartConn)
	public void startConnWebSocket(UIEvent uiEvent) {
		Log.d("wwwww", "start conn websocket");
			if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(titleBar != null){
						titleBar.setTitle(getResources().getString(R.string.websocket_connectting));				
					}
				}
			});		
		}
	}
	
	/**
	 * 重新连接 websocket 成功后直接拉取
	 * @param uiEvent
	 */
	@UIEventHandler(UIEventType.WebSocketConnSuccess)
	public void initRecentChatList(UIEvent uiEvent) {
		Log.d("wwwww", "event success");
		// After a reconnect, the chat-start subscription for the chat still open is restored. The
		// initial list handler is added again to reload the recent list.
		if(provider.isChatting()){
			ImHelper.subChatStartHandler(CURRENT_CHAT_TYPE,CURRENT_CHAT_USERID);
		}
		provider.addHandler(initContactsHandler);
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if(titleBar != null){
						titleBar.setTitle(getResources().getString(R.string.msg_receiving));
					}
					Log.d("wwwww", "getConfrenceMsg");
					ContactUtils.getConfrenceMsg();
					ContactUtils.getUnReadFriendRequest(getActivity());
					ContactUtils.filledFriendsData(getActivity());
				}
			});
		}
	
	}

	@UIEventHandler(UIEventType.GetUnReadFriendRequest)
	public void eventOnGetUnReadFriendRequest(UIEvent uiEvent) {
		List<ContactsInfoVO> friendList = (List<ContactsInfoVO>) uiEvent.getData("friendlist");
		if (friendList != null && friendList.size() > 0) {
			int count = friendList.size();
			ContactUtils.displayUnRead(count, MainTabActivity.contactTabTxt);
		}
	}

	@UIEventHandler(UIEventType.ClearChatLog)
	public void eventOnClearChatLog(UIEvent uiEvent) {
		String targetId = uiEvent.getString("targetId");
		String msgType = uiEvent.getString("messageType");
		// The key is built the same way as in contactsMap: target id followed by message type.
		String key = targetId + msgType;
		ReceivedMessageBodyBean mb = contactsMap.get(key);
		if (mb != null && mb.getMessage() != null) {
			mb.getMessage().setMsg("");
			if (mb.getMessage().getFmfb() != null) {
				mb.getMessage().getFmfb().setExt("");
			}
		}
		notifyListDataChanged();
	}

	@UIEventHandler(UIEventType.RefreshRecentChatLastMsg)
	public void eventOnRefreshRecentChatLastMsg(UIEvent uiEvent) {
		String targetId = uiEvent.getString("targetId");
		String msgType = uiEvent.getString("messageType");
		ReceivedMessageBodyBean lastMsg = (ReceivedMessageBodyBean) uiEvent.getData("lastMsg");
		String key = targetId + msgType;
		ReceivedMessageBodyBean mb = contactsMap.get(key);
		if (mb != null && mb.getMessage() != null) {
			if (lastMsg != null) {
				mb.getMessage().setMsg(lastMsg.getMessage().getMsg());
			} else {
				mb.getMessage().setMsg("");
			}
		}
		notifyListDataChanged();
	}

	@UIEventHandler(UIEventType.ClearChatRecent)
	public void eventOnClearChatRecent(UIEvent uiEvent) {
		String targetId = uiEvent.getString("targetId");
		String msgType = uiEvent.getString("messageType");
		String key = targetId + msgType;
		contactsMap.remove(key);
		notifyListDataChanged();
	}

	@UIEventHandler(UIEventType.SendMsgFail)
	public void eventOnSendMsgFail(UIEvent uiEvent) {
		initRecentChat();
	}

	@UIEventHandler(UIEventType.WebSocketConnSuccessReSub)
	public void eventOnReSub(UIEvent uiEvent) {
		provider.addHandler(singleMsgHandler);
		//密聊消息
		provider.addHandler(securityMsgHandler);
		provider.addHandler(getGroupList);
		provider.addHandler(getNewGroupHandler);
		provider.addHandler(userStateHandler);
		provider.addHandler(teleConfrenceMsgHandler);
		provider.addHandler(friendMsgHandler);
		provider.addHandler(offlineMsgHandler);
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		provider.subscribe(Topic.GET_LAST_CHAT_LIST.getTopicStr());
		provider.subscribe(Topic.RECEIVE_SINGLE_MSG.getTopicStr());
		provider.subscribe(Queue.SECURITY_CHAT_RECEIVEMSG.getQueueStr());
		provider.subscribe(Topic.GET_GROUP_LIST.getTopicStr());
		provider.subscribe(Topic.GET_NEW_GROUPS.getTopicStr());
		provider.subscribe(Topic.GET_CHAT_USER_STATE.getTopicStr());
		provider.subscribe(Topic.RECEIVE_FRIEND_MSG.getTopicStr());
	}
	
	/**
	 * Holds the fragment only weakly, so queued messages do not keep a destroyed fragment alive.
	 * Messages arriving after it is collected are dropped.
	 */
	static class ImHandler extends Handler {

		WeakReference<ImFragment> mImFragment;

		ImHandler(ImFragment fragment) {
			mImFragment = new WeakReference<ImFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final ImFragment fragment = mImFragment.get();
			if(fragment != null) {
				switch (msg.what) {
					case MSG_CODE_LIST_DATA_CHANGED:
						Boolean isReset = (Boolean)msg.obj;
						// A missing flag is treated as a full reset.
						if(isReset == null){
							isReset = true;
						}
						doContactChanged(fragment.getActivity(),isReset);
						break;
					case MSG_START_CONFRENCE:
						
						String confrenceId = msg.getData().getString("confrenceId");
						final String conferenceType = msg.getData().getString("conferenceType");
						// An empty or missing conference id shows nothing.
						if(confrenceId == null || confrenceId.equals("")){
							break;
						}else{
							// One dialog is shared across invites. Later invites update its text
							// and buttons, and it is shown only if not already visible.
							if(dialog == null){
								dialog = new SnapConfirmDialog(instance.getActivity());
								dialog.setOkButtonText(instance.getString(R.string.confrence_accept));
								dialog.setCancelButtonText(instance.getString(R.string.confrence_ignore));
							}
							if(conferenceType.equals("voice")){
								dialog.setContent(confrenceId + "邀请您加入电话会议");
							}else if(conferenceType.equals("video")){
								dialog.setContent(confrenceId + "邀请您加入视频会议");
							}
							
							final String id = confrenceId;
							dialog.setOkButtonClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Both buttons send the same request to clear the pending
									// conference message; only accept opens the call screen.
									dialog.dismiss();
									ImHelper.getImHttpClient().get(UrlConstant.getCancleConfrenceMsgUrl(), new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode,
											JSONObject response) {
											super.onSuccess(statusCode, response);
										}

										@Override
										public void onFailure(Throwable e, String content) {
										super.onFailure(e, content);
										}
									});
									Intent intent = new Intent(instance.getActivity(), ChannelActivity.class);
									if(conferenceType.equals("voice")){
										intent.putExtra("EXTRA_CALLING_TYPE", 0x0101);
									}else if(conferenceType.equals("video")){
										intent.putExtra("EXTRA_CALLING_TYPE", 0x0100);
									}
									intent.putExtra("EXTRA_VENDOR_KEY", "YOUR_VENDOR_KEY");
									intent.putExtra("EXTRA_CHANNEL_ID", id);
									instance.startActivity(intent);
								}
							});
							dialog.setCancelButtonClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									ImHelper.getImHttpClient().get(UrlConstant.getCancleConfrenceMsgUrl(), new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode,
											JSONObject response) {
											super.onSuccess(statusCode, response);
										}

										@Override
										public void onFailure(Throwable e, String content) {
										super.onFailure(e, content);
										}
									});
								}
							});
							if(!dialog.isShowing()){
								dialog.show();
							}
						}
						
						break;
					default:
						break;
				}
			}
		}
	}

}
