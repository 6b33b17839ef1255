/*
 * Shows the details screen of one chat group: member avatars, member count, name, type, a
 * notification checkbox, and actions to clear history, open group files and images, add members
 * and leave. onCreate takes the group id, name and creator from the intent and asks a separate
 * HTTP endpoint whether to hide the exit button. It then binds the views, and initData opens a
 * GET_GROUP_USERS subscription that removes itself after its first matching reply, and fetches the
 * notification state. That reply stores the member list in the ViewHolder, sends the count to
 * MyHandler and triggers getGroupInfo, whose response sets creatorId and groupType and rebuilds
 * the grid through updateMebers. Group change events reach groupChangeHandler and are turned into
 * MyHandler messages, which apply renames, removals, reloads and dissolve dialogs.
 */
package com.neusoft.snap.activities.im;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.vo.GroupNotifyVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群详情页面<br>
 * <br>
 * @param groupId
 * @param groupName
 * @param creatorId
 * 
 */
public class TalkGroupDetailInfoActivity extends NmafFragmentActivity {
	/*
	 * group detail outside views
	 */
	CheckBox mNotifyChk;
	/**
	 * Clickable row for the notification setting; clicking it sends a request, and mNotifyChk
	 * changes only after the server confirms.
	 */
	LinearLayout mNotifyLayout;
	/**
	 * Label prefix read in onCreate; the member count is appended in full-width parentheses, e.g.
	 * a count of 7 gives the prefix followed by "（7）".
	 */
	String memberNumHead ;
	/**
	 * Static, so every instance of this activity shares one value; MyHandler sets it from the
	 * member list size and lowers it by one per removed member.
	 */
	private static int groupNum = 0;// 显示群成员人数
	
	/*
	 * Intent params
	 */
	private String groupId = null;

	/**
	 * Starts null; getCreatorId fills it from the intent, and getGroupInfo later overwrites it
	 * with the server's creatorId for this group.
	 */
	private String creatorId = null;

	private String groupName = null;
	
	/**
	 * Empty until getGroupInfo sets it; updateMebers acts only on "1" and "2", so any other value
	 * leaves the type label unset and adds no add button.
	 */
	private String groupType = "";
	
	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}

	/**
	 * Reads the "creatorId" extra on first use; if the extra is absent the field stays null and
	 * the extra is read again on every call.
	 */
	public String getCreatorId() {
		if (creatorId == null) {
			creatorId = getIntent().getStringExtra("creatorId");
		}
		return creatorId;
	}

	/**
	 * Lazily reads the "groupId" extra; once set, the field is used directly by callbacks that
	 * bypass this getter.
	 */
	public String getGroupId() {
		if (groupId == null) {
			groupId = getIntent().getStringExtra("groupId");
		}
		return groupId;
	}

	/**
	 * Lazily reads the "groupName" extra; initView calls it through updateGroupName, which fills
	 * the field read directly by the member-list click.
	 */
	public String getGroupName() {
		if (groupName == null) {
			groupName = getIntent().getStringExtra("groupName");
		}
		return groupName;
	}

	/**
	 * Writes the name back into the intent so a later lazy read returns the new value rather than
	 * the original extra.
	 */
	public void setGroupName(String groupName) {
		getIntent().putExtra("groupName", groupName);
		// The field must be set before the next line, because updateGroupName ignores its argument
		// and reads getGroupName.
		this.groupName = groupName;
		groupDetailViewHolder.updateGroupName(this.groupName);
	}

	/*
	 * im
	 */
	private ImProvider imProvider;

	/**
	 * Holds the pending GET_GROUP_USERS handler so onDestroy can remove it if no reply arrived;
	 * cleared once the reply is handled.
	 */
	private IMessageHandler groupUsersHandler;

	/*
	 * all outside views ref.
	 */
	private final ViewHolder groupDetailViewHolder = new ViewHolder();

	/**
	 * Order matters: initView must run before initData, because initData's callbacks write to
	 * mNotifyChk and the member grid. The change handler is added last and stays until onDestroy.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_talk_group_detail_info);
		imProvider = ImProvider.getInstance();
		memberNumHead = getString(R.string.view_all_group_members);
		// 请求判断是否是一键问答所建的群组
		isPinganGroup();
		groupDetailViewHolder.initView();
		initData();
		imProvider.addHandler(groupChangeHandler);
	}
	
	//请求判断是否是一键问答所建的群组
	private	void isPinganGroup(){
		// Sends this group's id as "groupid"; the success callback finds the exit button by id
		// itself, so it does not rely on the view holder.
		RequestParams Params = new RequestParams();
		Params.put("groupid",getGroupId());
		SnapHttpClient.pinganpost(PingAnUtils.Url_PingAn + "AdInfo/adInfo/existgroup", Params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(response);
						try {
							JSONObject obj = new JSONObject(response.toString());
							// Takes the "data" field as a status string; a missing field raises
							// JSONException, which is caught, and the button keeps its current
							// visibility.
							String status = obj.getString("data");
							Log.e("请求群组是否一键问答群", obj.toString());
							Button btnExitGroup = (Button) findViewById(R.id.btnExitGroup);
							// When PingAnUtils.isNetSuccess accepts the status the exit button is
							// hidden, otherwise it is shown.
							if (PingAnUtils.isNetSuccess(status)){
								btnExitGroup.setVisibility(View.GONE);
							}else{
								btnExitGroup.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Without a network it only shows a toast. Otherwise it subscribes for the member list and
	 * fetches the notification state. It runs again when members are added or after a local
	 * removal, reloading the whole list from the server.
	 */
	private void initData() {
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(this, getResources().getString(R.string.please_check_network), Toast.LENGTH_SHORT).show();
		} else {
			List<String> params = new ArrayList<String>();
			params.add(getGroupId());
			// The assignment inside the call keeps a reference to this handler so it can be
			// removed later.
			imProvider.subscribe(Constant.Topic.GET_GROUP_USERS.getTopicStr(), params, groupUsersHandler = new IMessageHandler() {
				@Override
				public String unSub() {
					// groupId is already set here, because getGroupId ran while the params were
					// built.
					return Constant.Topic.GET_GROUP_USERS.getTopicStr() + groupId;
				}

				@Override
				public void handlMessage(String message) {
				}

				@Override
				public void handlMessage(ReceivedMessageBean message) {

					// Messages for other destinations are skipped, so only the reply for this
					// group's topic plus id is used.
					if (!message.getDestination().equals(Constant.Topic.GET_GROUP_USERS.getTopicStr() + getGroupId())) {
						return;
					}
					// The list is handed to the ViewHolder first, so that updateMebers, reached
					// via getGroupInfo, builds cells from it.
					List<ReceivedMessageBodyBean> members = message.getData().getDatas();
					groupDetailViewHolder.setMembers(members);
					// getGroupInfo is posted with runOnUiThread, so its request starts on the UI
					// thread.
					TalkGroupDetailInfoActivity.this.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getGroupInfo();
						}
					});
					// The count goes through mHandler; MyHandler stores it in groupNum and updates
					// the "view all members" label.
					Message msg = mHandler.obtainMessage(MyHandler.MSG_GROUP_MEMBERS_NUM, members.size());
					mHandler.sendMessage(msg);
					// One-shot: removed after the first matching reply, so each later refresh
					// needs a fresh subscription from initData.
					imProvider.removeHandler(this);
					if (groupUsersHandler == this) {
						groupUsersHandler = null;
					}
				}
			});
			// Fetches whether notifications are muted for this group; a loading indicator shows
			// until success or failure.
			ImHelper.getImHttpClient().get(UrlConstant.getGroupNotifyStateUrl(groupId), null, new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							showLoading();
						}

						@Override
						public void onSuccess(JSONObject response) {
							hideLoading();
							GroupNotifyVO groupNotifyVo = mGson.fromJson(response.toString(), GroupNotifyVO.class);
							if(TextUtils.equals(groupNotifyVo.code, "0")) {
								// The checkbox and mIsChecked become true exactly when status is
								// 0; sendChangeNotifyState uses the same mapping in reverse.
								mNotifyChk.setChecked(mIsChecked = groupNotifyVo.data.status == 0);
							} else {
								// A code other than "0" leaves the checkbox unchanged and shows
								// the server's msg.
								SnapToast.showToast(TalkGroupDetailInfoActivity.this, groupNotifyVo.msg);
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							
							hideLoading();
							SnapToast.showToast(TalkGroupDetailInfoActivity.this, content);
							
						}
					});
		}
	}

	/**
	 * Registered for the activity's whole lifetime. It turns change events into MyHandler
	 * messages, so view updates run through mHandler instead of on the delivering thread.
	 */
	private IMessageHandler groupChangeHandler = new IMessageHandler() {

		@Override
		public String unSub() {
			return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + getGroupId();
		}

		@Override
		public void handlMessage(String message) {
		}

		@Override
		public void handlMessage(ReceivedMessageBean message) {

			String currentUser = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
			// Events for other groups are ignored; this compares against the groupId field, which
			// getGroupId filled during onCreate.
			if (!message.getDestination().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
				return;
			}

			// 解析发过来的数据，type为name表示改名，user表示有人添加或减少,dissolved表示解散群,value是唯一更改之.
			String type = message.getData().getType();
			String value = message.getData().getValue();

			// Dissolving the group sends the dissolved text to the same dialog path used when the
			// current user is removed.
			if (type.equals("dissolved")) {

				String contentText = getString(R.string.title_group_dissolved);
				Message msg = mHandler.obtainMessage(MyHandler.MSG_GROUP_EXIT_DELETE, contentText);
				mHandler.sendMessage(msg);
			} else if (type.equals("user")) {

				// An empty value is treated as members added and triggers a full reload; the
				// current user's id shows the removed dialog; any other id is removed from the
				// local list.
				if (NMafStringUtils.isEmpty(value)) {
					mHandler.sendEmptyMessage(MyHandler.MSG_GROUP_MEMBERS_ADD);
				} else if (ContactUtils.isCurrentLoginedUser(value)) {
					String contentText = getString(R.string.title_group_removed);
					Message msg = mHandler.obtainMessage(MyHandler.MSG_GROUP_EXIT_DELETE, contentText);
					mHandler.sendMessage(msg);
				} else {
					Message msg = mHandler.obtainMessage(MyHandler.MSG_GROUP_MEMBERS_DELETE, value);
					mHandler.sendMessage(msg);
				}
			} else if (type.equals("name")) {
				// An empty new name is ignored, so the label keeps the old name.
				if (!value.isEmpty()) {
					Message msg = mHandler.obtainMessage(MyHandler.MSG_GROUP_RENAME, value);
					mHandler.sendMessage(msg);
				}
			}

		}
	};

	private Gson mGson = new Gson();
	/**
	 * Last notification state confirmed by the server; a click always requests its negation, so
	 * the checkbox never flips before a successful reply.
	 */
	private boolean mIsChecked; 

	/**
	 * Static with a weak reference, so a queued message does not keep a finished activity alive;
	 * once the activity is collected, messages are dropped without effect.
	 */
	static class MyHandler extends Handler {
		public static final int MSG_GROUP_RENAME = 1;
		public static final int MSG_GROUP_EXIT_DELETE = 2;
		public static final int MSG_GROUP_MEMBERS_ADD = 3;
		public static final int MSG_GROUP_MEMBERS_DELETE = 4;
		public static final int MSG_GROUP_MEMBERS_NUM = 5;
		WeakReference<TalkGroupDetailInfoActivity> instance;

		MyHandler(TalkGroupDetailInfoActivity fragment) {
			instance = new WeakReference<TalkGroupDetailInfoActivity>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			TalkGroupDetailInfoActivity ins = instance.get();
			if (ins != null) {
				switch (msg.what) {
				case MSG_GROUP_RENAME:
					String name = (String) msg.obj;
					ins.setGroupName(name);
					break;
				case MSG_GROUP_EXIT_DELETE:
					String contentText = (String) msg.obj;
					ins.showGroupChangeInfoDialog(contentText);
					break;
				case MSG_GROUP_MEMBERS_ADD:
					ins.initData();
					break;
				case MSG_GROUP_MEMBERS_DELETE:
					String delUserId = (String) msg.obj;
					// Removal and reload run in the ViewHolder; the count below is adjusted right
					// away without waiting for the reload.
					ins.groupDetailViewHolder.deleteMember(delUserId);
					
					// Never goes below zero; e.g. 5 becomes 4 and the label shows the prefix plus
					// "（4）".
					if(groupNum >0){
						groupNum--;
						ins.groupDetailViewHolder.formrowViewAllGroupMembers.setText(ins.memberNumHead + "（" + groupNum + "）");
					}
					break;
				case MSG_GROUP_MEMBERS_NUM:
					// Overwrites any count left from deletions with the true list size; this case
					// has no break and falls into default, which just breaks.
					groupNum = (Integer) msg.obj;
					ins.groupDetailViewHolder.formrowViewAllGroupMembers.setText(ins.memberNumHead + "（" + groupNum + "）");
				default:
					break;
				}
			}
		}
	}

	private Handler mHandler = new MyHandler(this);

	@Override
	protected void onDestroy() {
		// Both IM handlers are removed so imProvider stops calling into this activity, and open
		// dialogs are dismissed before super.onDestroy.
		imProvider.removeHandler(groupChangeHandler);
		if (groupUsersHandler != null) {
			imProvider.removeHandler(groupUsersHandler);
			groupUsersHandler = null;
		}
		groupDetailViewHolder.onDestory();
		super.onDestroy();
	}

	/**
	 * Requests group info with this id as "groupList" and scans the returned array for the entry
	 * whose id matches. Only that entry sets creatorId and groupType and rebuilds the grid; if
	 * none matches, the grid is not rebuilt.
	 */
	private void getGroupInfo(){
		RequestParams params = new RequestParams();
		params.put("groupList", getGroupId());
		ImHelper.getImHttpClient().get(UrlConstant.getGroupInfoUrl(), params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				showLoading();
				super.onStart();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				hideLoading();
				// Reveals the content that initView hid, on any successful HTTP reply, even when
				// the body code is not "0".
				groupDetailViewHolder.rlScroll.setVisibility(View.VISIBLE);
				try {
					String code2 = response.getString("code");

					if ("0".equals(code2)) {
						try {
							JSONArray mJsonArray = response.getJSONArray("data");
							Log.e("群组数据", mJsonArray.toString());

							for (int i = 0; i < mJsonArray.length(); i++) {
								JSONObject mObject = (JSONObject) mJsonArray.get(i);
								if (NMafStringUtils.equals(groupId, MyJsonUtils.getString(mObject, "id"))) {
									// Replaces the intent-derived creator; updateMebers compares
									// this value with the current user to decide on the add button
									// in company groups.
									creatorId = MyJsonUtils.getString(mObject, "creatorId");
									groupType = MyJsonUtils.getString(mObject, "type");
									groupDetailViewHolder.updateMebers();
								}

							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				super.onFailure(e, content);
				hideLoading();
			}
		});
	}
	
	/**
	 * Inner class, so it reads and writes the activity's fields directly. It holds the view
	 * references, the dialogs and the member list used to build the grid.
	 */
	private class ViewHolder {
		ImageView backImg;
		RelativeLayout rlScroll;
		SnapTitleBar titleBar;
		TextView groupTypeText;
		SnapFormRow formrowGroupName;
		SnapFormRow formrowGroupImage;
		SnapFormRow formrowGroupFile;
		SnapFormRow formrowClearChatLog;
		SnapFormRow formrowViewAllGroupMembers;
		SnapIconTextGridView gridViewGroupMembers;
		Button btnExitGroup;

		protected SnapConfirmDialog confirmClearChatLog = null;
		protected SnapConfirmDialog confirmExitGroup = null;

		/**
		 * The name argument is unused; the label always comes from getGroupName.
		 */
		public void updateGroupName(String name) {
			if (formrowGroupName != null) {
				formrowGroupName.setLabel(getGroupName());
			}
		}

		/**
		 * Content stays hidden until getGroupInfo succeeds. The exit-button text here depends on
		 * the creator from the intent, because the server's creator is not known yet.
		 */
		public void initView() {
			rlScroll = (RelativeLayout)findViewById(R.id.rl_scroll);
			rlScroll.setVisibility(View.GONE);
			titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
			backImg = (ImageView)findViewById(R.id.left_image);
			groupTypeText = (TextView)findViewById(R.id.title2);
			formrowGroupName = (SnapFormRow) findViewById(R.id.formrow_group_name);
			formrowGroupImage = (SnapFormRow) findViewById(R.id.formrow_group_image);
			formrowGroupFile = (SnapFormRow) findViewById(R.id.formrow_group_file);
			// The group file row is shown only when the online disk feature is enabled for the
			// user.
			if(UserProfileManager.getInstance().isEnablePan()){
				formrowGroupFile.setVisibility(View.VISIBLE);
			}else{
				formrowGroupFile.setVisibility(View.GONE);
			}
			formrowClearChatLog = (SnapFormRow) findViewById(R.id.formrow_clear_chatlog);
			formrowViewAllGroupMembers = (SnapFormRow) findViewById(R.id.formrow_view_all_groups_members);
			updateGroupName(TalkGroupDetailInfoActivity.this.getGroupName());
			gridViewGroupMembers = (SnapIconTextGridView) findViewById(R.id.gridview_groups_members);
			btnExitGroup = (Button) findViewById(R.id.btnExitGroup);
			mNotifyLayout = (LinearLayout) findViewById(R.id.group_detail_no_notify_layout);
			mNotifyChk = (CheckBox) findViewById(R.id.group_detail_no_notify_chk);

			mNotifyLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CheckNetUtil.isNetworkAvailable()) {
						// Requests the opposite of the last confirmed state; mNotifyChk is updated
						// only in the success callback.
						sendChangeNotifyState(TalkGroupDetailInfoActivity.this.groupId, !mIsChecked);
					} else {
						SnapToast.showToast(TalkGroupDetailInfoActivity.this, getString(R.string.noti_nonet_text));
					}
				}
			});

			titleBar.setLeftLayoutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TalkGroupDetailInfoActivity.this.back();
				}
			});
			backImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					TalkGroupDetailInfoActivity.this.back();
				}
			});
			// The creator sees the delete-and-exit text, other members the exit text.
			if (ContactUtils.isCurrentLoginedUser(TalkGroupDetailInfoActivity.this.getCreatorId())) {
				btnExitGroup.setText(R.string.group_delete_and_exit);
			} else {
				btnExitGroup.setText(R.string.group_exit);
			}
			
			formrowGroupName.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ContactUtils.goToRenameTalkGroup(TalkGroupDetailInfoActivity.this.getActivity(),
							TalkGroupDetailInfoActivity.this.getGroupId(), TalkGroupDetailInfoActivity.this.getGroupName());
				}
			});

			btnExitGroup.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getConfirmExitGroup().show();
				}
			});

			formrowGroupImage.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TalkGroupDetailInfoActivity.this.getActivity(), GroupImageActivity.class);
					intent.putExtra("groupId", TalkGroupDetailInfoActivity.this.groupId);
					intent.putExtra("type", "group");
					startActivity(intent);
				}
			});

			formrowGroupFile.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(TalkGroupDetailInfoActivity.this.getActivity(), GroupFileActivity.class);
					intent.putExtra(PanUtils.GROUP_ID, TalkGroupDetailInfoActivity.this.groupId);
					intent.putExtra(PanUtils.MESSAGE_TYPE, "group");
					intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
					intent.putExtra(PanUtils.CURRENT_PATH_NAME, getString(R.string.share_group_file));
					startActivity(intent);
				}
			});

			formrowClearChatLog.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					getConfirmClearChatLog().show();
				}
			});

			formrowViewAllGroupMembers.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the groupName and creatorId fields directly; both were filled earlier
					// in initView through getGroupName and getCreatorId.
					ContactUtils.goToTalkGroupMemberList(TalkGroupDetailInfoActivity.this.getActivity(), TalkGroupDetailInfoActivity.this.groupId,
							TalkGroupDetailInfoActivity.this.groupName, TalkGroupDetailInfoActivity.this.creatorId);
				}
			});

			// 头像
			DisplayImageOptions options1 = new DisplayImageOptions.Builder().showStubImage(0)
					.showImageForEmptyUri(R.drawable.default_portrait).showImageOnFail(R.drawable.default_portrait).cacheInMemory().cacheOnDisc()
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

			// Avatars use the options built just above: the default portrait for empty or failed
			// URLs, memory and disk caching, and RGB_565 bitmaps. cancelDisplayTask lets the grid
			// stop a pending load for a reused image view.
			gridViewGroupMembers.setImageLoader(new SnapIconTextGridView.MyImageLoader() {

				@Override
				public void displayImage(String url, ImageView imageView) {
					ImageLoader.getInstance().displayImage(url, imageView, options1);
				}

				@Override
				public void cancelDisplayTask(ImageView imageView) {
					ImageLoader.getInstance().cancelDisplayTask(imageView);
				}
			});
		}

		/**
		 * Maps isChecked true to "0" and false to "1" in the URL. On success it updates the
		 * checkbox, the group manager and mIsChecked together; on failure or a non-"0" code
		 * nothing changes and a toast shows.
		 */
		private void sendChangeNotifyState(final String groupId, final boolean isChecked) {
			ImHelper.getImHttpClient().get(UrlConstant.getSetGroupNotifyStateUrl(groupId, isChecked ? "0" : "1"), null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						String resultCode = response.getString("code");
						String msg = response.getString("msg");
						if(TextUtils.equals(resultCode, "0")) {
							mNotifyChk.setChecked(isChecked);
							SnapTalkGroupManager.getInstance().changeGroupNotifyState(groupId, isChecked);
							mIsChecked = isChecked;
						} else {
							SnapToast.showToast(TalkGroupDetailInfoActivity.this, msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable e, String content) {
					SnapToast.showToast(TalkGroupDetailInfoActivity.this, R.string.nethaserr);
				}
			});
		}

		/**
		 * Built on first use and reused for later clicks; the OK button clears this group's
		 * history with type "group" behind a loading indicator.
		 */
		public SnapConfirmDialog getConfirmClearChatLog() {
			if (confirmClearChatLog == null) {
				confirmClearChatLog = new SnapConfirmDialog(TalkGroupDetailInfoActivity.this.getActivity());
				confirmClearChatLog.setContent(R.string.confirm_clear_chatlog);
				confirmClearChatLog.setOkButtonClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						showLoading();
						SnapChatManager.getInstance().clearChatLog(TalkGroupDetailInfoActivity.this.getGroupId(), "group", new SnapCallBack() {
							@Override
							public void onSuccess(Object data) {
								hideLoading();
								SnapToast.showToast(TalkGroupDetailInfoActivity.this.getActivity(), R.string.clear_chat_log_success);
							}

							@Override
							public void onError(int code, String error) {
								hideLoading();
								SnapToast.showToast(TalkGroupDetailInfoActivity.this.getActivity(), error);
							}
						});
					}
				});
			}

			return confirmClearChatLog;
		}

		/**
		 * The text is chosen from the creator status at first build and then cached. OK subscribes
		 * to QUIT_GROUP for this group.
		 */
		public SnapConfirmDialog getConfirmExitGroup() {
			if (confirmExitGroup == null) {
				confirmExitGroup = new SnapConfirmDialog(TalkGroupDetailInfoActivity.this.getActivity());
				if (ContactUtils.isCurrentLoginedUser(TalkGroupDetailInfoActivity.this.getCreatorId())) {
					confirmExitGroup.setContent(R.string.confirm_delete_group);
				} else {
					confirmExitGroup.setContent(R.string.confirm_exit_group);
				}
				confirmExitGroup.setOkButtonClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						List<String> params = new ArrayList<String>();
						params.add(TalkGroupDetailInfoActivity.this.getGroupId());

						imProvider.subscribe(Constant.Topic.QUIT_GROUP.getTopicStr(), params, new IMessageHandler() {

							@Override
							public String unSub() {
								return Constant.Topic.QUIT_GROUP.getTopicStr() + getGroupId();
							}

							@Override
							public void handlMessage(String message) {
							}

							@Override
							public void handlMessage(ReceivedMessageBean message) {
								// The handler removes itself on the first message it receives,
								// before the destination check, so any delivery ends the
								// subscription.
								imProvider.removeHandler(this);
								if (!message.getDestination().equals(Constant.Topic.QUIT_GROUP.getTopicStr() + getGroupId())) {
									return;
								}

								if (ContactUtils.isCurrentLoginedUser(TalkGroupDetailInfoActivity.this.getCreatorId())) {
								} else {
								}
							}
						});
					}
				});
			}
			return confirmExitGroup;
		}

		/**
		 * Dismisses any showing dialog so no dialog window outlives the activity.
		 */
		public void onDestory() {
			if (confirmExitGroup != null && confirmExitGroup.isShowing()) {
				confirmExitGroup.dismiss();
			}
			if (confirmClearChatLog != null && confirmClearChatLog.isShowing()) {
				confirmClearChatLog.dismiss();
			}
		}

		/**
		 * Touched only inside runOnUiThread blocks; it holds the member cells plus an optional add
		 * button.
		 */
		final List<SnapIconTextGridView.MyItem> gridItems = new ArrayList<SnapIconTextGridView.MyItem>();
		/**
		 * Replaced wholesale by setMembers and shortened in place by deleteMember; both grid
		 * building and removal lock on the ViewHolder.
		 */
		private List<ReceivedMessageBodyBean> members = new ArrayList<ReceivedMessageBodyBean>();

		/**
		 * Collects member ids in list order; returns an empty list when there are no members.
		 */
		public ArrayList<String> getMemberIds() {
			ArrayList<String> list = new ArrayList<String>();
			if (members != null && members.size() > 0) {
				for (ReceivedMessageBodyBean m : members) {
					list.add(m.getId());
				}
			}
			return list;
		}

		/**
		 * Adds the add button only when the grid already has member cells, so a group with no
		 * members shows no add button. Its click passes the creator, current ids, group id and
		 * name to the add-members page.
		 */
		public void addMemberButtton() {
			if (gridItems != null && gridItems.size() != 0) {
				SnapIconTextGridView.MyItem addItem = new SnapIconTextGridView.MyItem();
				addItem.setTitle("");
				addItem.setImg(new Integer(R.drawable.icon_add));
				addItem.setImgRoundRadius(0);
				addItem.setOnItemClickListener(new SnapIconTextGridView.MyItem.OnItemClickListener() {

					@Override
					public void onClick(View v, SnapIconTextGridView.MyItem item) {
						ContactUtils.AddTalkGroupMembersInfo info = new ContactUtils.AddTalkGroupMembersInfo();
						info.setCreatorId(getCreatorId());
						info.setCurMemberIds(getMemberIds());
						info.setGroupId(TalkGroupDetailInfoActivity.this.getGroupId());
						info.setGroupName(TalkGroupDetailInfoActivity.this.getGroupName());
						ContactUtils.goToAddTalkGroupMembers(TalkGroupDetailInfoActivity.this.getActivity(), info);
					}
				});
				gridItems.add(addItem);
			}
		}

		/**
		 * Items are built into a local list on a worker thread; gridItems is cleared, filled and
		 * handed to the grid only on the UI thread. With MAX_SHOW_MEMBERS at 11 the grid holds at
		 * most 12 cells including the add button.
		 */
		public void updateMebers() {
			final List<SnapIconTextGridView.MyItem> newItems = new ArrayList<SnapIconTextGridView.MyItem>();
			new Thread(new Runnable() {

				@Override
				public void run() {

					Log.d("wwwww", "setMembers");
					synchronized (ViewHolder.this) {
					// Shows at most MAX_SHOW_MEMBERS members, in list order; e.g. 15 members give
					// 11 cells.
					for (int i = 0; i < members.size() && i < MAX_SHOW_MEMBERS; i++) {
						ReceivedMessageBodyBean msg = members.get(i);
						SnapIconTextGridView.MyItem item = new SnapIconTextGridView.MyItem();
						newItems.add(item);
						item.setData(msg);
						item.setImg(UrlConstant.getUserAvatarUrlLarge(msg.getId()));
						item.setTitle(msg.getName());
						item.setOnItemClickListener(memberClickListener);
					}
					}
					TalkGroupDetailInfoActivity.this.getActivity().runOnUiThread(new Runnable() {

						@Override
						public void run() {
							gridItems.clear();
							gridItems.addAll(newItems);
							// Type "2" shows the company label and adds the add button only for
							// the creator; type "1" shows the normal label and always adds it.
							if(groupType.equals("2")) {
								groupDetailViewHolder.groupTypeText.setText(getString(R.string.group_company));
								if(NMafStringUtils.equals(creatorId, UserProfileManager.getInstance().getCurrentUserId())) {
									groupDetailViewHolder.addMemberButtton();
								}
							}else if(groupType.equals("1")){
								groupDetailViewHolder.groupTypeText.setText(getString(R.string.group_normal));
								groupDetailViewHolder.addMemberButtton();
							}
							// The grid's data is replaced by gridItems and then refreshed.
							gridViewGroupMembers.clearData();
							gridViewGroupMembers.addAllItems(gridItems);
				
							gridViewGroupMembers.notifyDataSetChanged();
						}
					});

				}

			}).start();

		}

		/**
		 * Only stores the reference; the grid changes when updateMebers next runs.
		 */
		public void setMembers(List<ReceivedMessageBodyBean> members) {
			this.members = members;
		}

		/**
		 * 删除群成员
		 * @param delUserId
		 */
		public void deleteMember(final String delUserId) {
			// Searches on a worker thread and removes the first member with a matching id. If one
			// is found, initData reloads from the server on the UI thread and the grid is rebuilt
			// from that reply; if none matches, nothing else happens.
			new Thread(new Runnable() {

				@Override
				public void run() {

					if (ViewHolder.this.members != null) {
						boolean find = false;
						synchronized (ViewHolder.this) {
						for (int i = 0; i < members.size(); i++) {
							if (NMafStringUtils.equals(delUserId, members.get(i).getId())) {
								members.remove(i);
								find = true;
								break;
							}
						}
						}
						if (find) {
							TalkGroupDetailInfoActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initData();
									
								}
							});

						}

					}

				}
			}).start();
		}
	}

	/**
	 * Shared by every member cell; opens the contact page for the cell's member with isFriend set
	 * to false.
	 */
	SnapIconTextGridView.MyItem.OnItemClickListener memberClickListener = new SnapIconTextGridView.MyItem.OnItemClickListener() {

		@Override
		public void onClick(View v, SnapIconTextGridView.MyItem item) {
			ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) item.getData();
			ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();
			info.setIsFriend(false);
			info.setUserId(data.getId());
			ContactUtils.goToContactDetailInfoPage(getActivity(), info);
		}
	};

	/**
	 * Upper bound on member cells built by updateMebers; the add button is added after this limit.
	 */
	final int MAX_SHOW_MEMBERS = 11;
	

}
