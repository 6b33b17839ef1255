/*
 * Shows the members of one department, fetched page by page from "dept/employees/list", in one of
 * three modes chosen by the launching Intent: member selection (single or multiple), add-friend,
 * or plain browsing that opens contact details. MemberListController owns the pull-to-refresh list
 * and its page counter. Refresh and load-more call loadData, which fills MyAdapter and then lets
 * onListDataLoad decide, from the Intent's member count, whether more pages may be pulled. In
 * selection mode, lstCurrentSelectMembers is shared by the rows, the toggle listener, the bottom
 * selection bar and doBack, which hands it back as the result. When a current group ID exists, an
 * IM handler watches that group's change topic and routes each notice through MyHandler to a
 * dialog.
 */
package com.neusoft.snap.activities.department;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.pulltorefresh.widget.XListView;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.utils.TimeUtils;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrgMemberListActivity extends NmafFragmentActivity {

	/**
	 * Assigned only in selection mode, so anything touching it must run only when
	 * isSelectMemberMode is true.
	 */
	SelectMembersBottomView selectMembersBottom;
	private ImProvider imProvider;
	/**
	 * Stays empty unless SelectMembersUtils reports a current group; onDestroy checks it to decide
	 * whether the IM handler was registered.
	 */
	private String currentGroupId = "";
	/**
	 * Holds the department name, id and total count read from the Intent, so the friend events can
	 * rebuild the list with the same data.
	 */
	private MyData data = null;

	/**
	 * IMの群情報変更ハンドラ
	 */
	private IMessageHandler groupChangeHandler = new IMessageHandler() {
		@Override
		public String unSub() {
			// The topic is the group-change prefix with the group ID appended, and handlMessage
			// below accepts only messages sent to that same string.
			return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + currentGroupId;
		}

		@Override
		public void handlMessage(String message) {

		}
		
		@Override
		public void handlMessage(ReceivedMessageBean message) {
			UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
			// Messages for other groups or topics are ignored; only "dissolved" and "user" changes
			// produce a notice.
			if (message.getDestination().equals(
					Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + currentGroupId)) {
				String type = message.getData().getType();
				String value = message.getData().getValue();
				String contentText = "";
				if (type.equals("dissolved")) {
					contentText = getString(R.string.title_group_dissolved);
					// The notice is posted through mHandler rather than shown here, so the dialog
					// is built on the looper that created mHandler in onCreate.
					Message msg = mHandler.obtainMessage(SelectMembersUtils.MSG_GROUP_CHANGE_INFO, contentText);
					mHandler.sendMessage(msg);
				} else if (type.equals("user")) {
					// An empty value means some unnamed member changed; if the value is the
					// logged-in user's ID, the user was removed; any other ID is reported as a
					// member change.
					if (NMafStringUtils.isEmpty(value)) {
						contentText = getString(R.string.title_group_member_changed);
					} else if (ContactUtils.isCurrentLoginedUser(value)) {
						contentText = getString(R.string.title_group_removed);
					} else {
						contentText = getString(R.string.title_group_member_changed);
					}
					Message msg = mHandler.obtainMessage(SelectMembersUtils.MSG_GROUP_CHANGE_INFO, contentText);
					mHandler.sendMessage(msg);
				} else if (type.equals("name")) {
					if (!value.isEmpty()){
					
					}
				}
			}
		}

	};
	/**
	 * Created in onCreate before groupChangeHandler is registered, so any group notice that
	 * arrives can already post to it.
	 */
	Handler mHandler;
	/**
	 * 画面イベントハンドラ
	 */
	MemberListController memberListController = new MemberListController();

	/**
	 * Replaced in initCurrentSelect by the selection passed in the Intent; in the other modes it
	 * stays as this empty list.
	 */
	private ArrayList<ContactsInfoVO> lstCurrentSelectMembers = new ArrayList<ContactsInfoVO>();
	/**
	 * Loaded lazily by getExcludeUserIds; keep access through that method so it is never null.
	 */
	private ArrayList<String> excludeUserIds = null;

	boolean isSelectMemberMode = false;
	boolean isAddFriendMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_org_member_list);
		// 选择联系人模式
		isSelectMemberMode = SelectMembersUtils.isSelectMemberMode(getIntent());
		// 加号模式
		isAddFriendMode = SelectMembersUtils.isAddFriendMode(getIntent());
		if (isSelectMemberMode) {
			// Registered here and removed in onDestroy under the same mode check.
			SelectMembersUtils.addToActivityStacks(this);
			selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
			initCurrentSelect();
			selectMembersBottom.setSaveButtonOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ArrayList<SelectBaseVO> selectedList = (ArrayList) lstCurrentSelectMembers;
					SelectMembersUtils.doOnSaveBtnClick(getActivity(), selectedList, selectMembersBottom);
				}
			});
			selectMembersBottom.setOnItemClickListener(new StretchedListView.OnItemClickListener() {
				@Override
				public void onItemClick(StretchedListView parent, View view, int position, long id) {
					memberListController.myAdapter.notifyDataSetChanged();
					// Position indexes the bottom bar's list, which is the same
					// lstCurrentSelectMembers list, so the removed item is the one that was
					// tapped.
					lstCurrentSelectMembers.remove(lstCurrentSelectMembers.get(position));
					selectMembersBottom.updateListView(lstCurrentSelectMembers);
				}
			});
		}

		mHandler = new MyHandler(OrgMemberListActivity.this);
		imProvider = ImProvider.getInstance();

		// Registration depends on mHandler and imProvider being set just above; onDestroy removes
		// the handler only when currentGroupId is non-empty, mirroring this check.
		if (NMafStringUtils.isNotEmpty(SelectMembersUtils.getCurrentGroupID())) {
			currentGroupId = SelectMembersUtils.getCurrentGroupID();
			imProvider.addHandler(groupChangeHandler);
		}
		// initView must run before initData, because initData sets the title on the title bar that
		// initView looks up.
		memberListController.initView();
		data = new MyData();
		data.name = getDeptName();
		data.id = getDeptId();
		data.listTotalCount = getMemberCount();
		memberListController.initData(data);
	}

	public static class MyData {
		private String name;
		private String id;
		private Integer listTotalCount;
	}

	/**
	 * Keeps pageNo, the current page number starting at 1, for the list's pull gestures; loadData
	 * reads and rolls back these fields from its callbacks.
	 */
	class MemberListController implements XListView.IXListViewListener {
		XListView mListView;
		MyAdapter myAdapter;
		int pageNo = 1;
		SnapTitleBar mTitleBar;
		MyData myData;

		public void setTitle(String title) {
			if (mTitleBar != null) {
				mTitleBar.setTitle(title);
			}
		}

		public void initView() {
			mTitleBar = (SnapTitleBar) findViewById(R.id.title_bar);
			mTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doBack();
				}
			});
			mListView = (XListView) findViewById(R.id.listView1);
			myAdapter = new MyAdapter();
			mListView.setAdapter(myAdapter);
			mListView.setPullRefreshEnable(true);
			mListView.setPullLoadEnable(true);
			mListView.setAutoLoadEnable(false);
			mListView.setXListViewListener(this);
			mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
			// Starts the first load through the refresh listener set above, so opening the screen
			// needs no separate loadData call.
			mListView.autoRefresh();
		}

		@Override
		public void onRefresh() {
			// Resetting to page 1 makes loadData clear the adapter before adding rows, so a
			// refresh replaces the list instead of appending to it.
			pageNo = 1;
			loadData(getDeptId(), pageNo, SnapUtils.getCommonListPageSize());
		}

		@Override
		public void onLoadMore() {
			// Incremented before the request; if it fails, loadData's onFailure steps it back so
			// the next pull asks for the same page again.
			pageNo++;
			loadData(getDeptId(), pageNo, SnapUtils.getCommonListPageSize());
		}

		public void loadStop() {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			mListView.setRefreshTime(TimeUtils.getDateTimeStr(new Date()));
		}

		public void initData(MyData data) {
			myData = data;
			// The Intent extra defaults to true, so the department name becomes the title unless
			// the caller passes false.
			if (isTitleChanged()) {
				OrgMemberListActivity.this.memberListController.setTitle(myData.name);
			}
		}

		public void onListDataLoad() {
			// 如果显示已经超过服务器数量，列表上拉刷新功能不可用
			if (myAdapter.getCount() == myData.listTotalCount) {
				pageNo = pageNo - 1;
				if(pageNo <= 0) {
					pageNo = 1;
				}
				mListView.setPullLoadEnable(false);
			} else {
				mListView.setPullLoadEnable(true);
			}
		}
	}

	public String getDeptId() {
		return getIntent().getStringExtra("deptId");
	}

	public String getDeptName() {
		return getIntent().getStringExtra("deptName");
	}

	public Integer getMemberCount() {
		// Defaults to 0 when absent; then the count-based stop in onListDataLoad fires only on an
		// empty list, and otherwise loading stops when a page comes back empty.
		return getIntent().getIntExtra("memberCount", 0);
	}

	public boolean isTitleChanged() {
		return getIntent().getBooleanExtra("isTitleChanged", true);
	}

	class MyAdapter extends BaseAdapter {
		class MemberViewHolder {
			ContactsInfoVO data;
			TextView tvName;
			TextView tvPos;
			ImageView imgPhoto;
			ImageView ivAddMem;
			Button btnAddFriend;
			Button bntIsFreind;
		}

		final List<ContactsInfoVO> list = new ArrayList<ContactsInfoVO>();

		public void clearData() {
			list.clear();
		}

		public void addAllDatas(Collection<ContactsInfoVO> items) {
			list.addAll(items);
		}

		public void addOneData(ContactsInfoVO item) {
			list.add(item);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are recycled, so the holder is built only for a fresh view; every branch
				// below resets listeners, tags and visibility, because a reused view keeps the
				// previous row's settings.
				convertView = View.inflate(getActivity(), R.layout.addgroupmem_layout_item, null);
				MemberViewHolder vh = new MemberViewHolder();
				vh.imgPhoto = (ImageView) convertView.findViewById(R.id.contact_icon);
				vh.tvName = (TextView) convertView.findViewById(R.id.user_name);
				vh.tvPos = (TextView) convertView.findViewById(R.id.user_pos);
				vh.ivAddMem = (ImageView) convertView.findViewById(R.id.iv_addmem);
				vh.btnAddFriend = (Button) convertView.findViewById(R.id.btn_add_friend);
				vh.bntIsFreind = (Button) convertView.findViewById(R.id.btn_is_friend);
				convertView.setTag(vh);
				convertView.setBackgroundColor(Color.WHITE);
			}
			MemberViewHolder vh = (MemberViewHolder) convertView.getTag();
			ContactsInfoVO item = list.get(position);
			vh.tvName.setText(item.getUserName());
			// A null or empty position both show the same placeholder text.
			if (item.getPos() != null) {
				if (item.getPos().length() == 0) {
					vh.tvPos.setText("暂无职位");
				} else {
					vh.tvPos.setText(item.getPos());
				}
			} else {
				vh.tvPos.setText("暂无职位");
			}
			String imageUrl = UrlConstant.getUserAvatarUrlMiddle(item.getUserId());
			SnapUtils.showImageByUrl(imageUrl, vh.imgPhoto);
			vh.data = item;
			// 选择联系人
			if (isSelectMemberMode) {
				// Excluded users get the non-selectable icon, and their listeners and tags are
				// cleared so a recycled view cannot toggle them.
				if (getExcludeUserIds().contains(item.getUserId())) {
					vh.ivAddMem.setOnClickListener(null);
					convertView.setOnClickListener(null);
					vh.ivAddMem.setTag(R.id.tag_msg, null);
					convertView.setTag(R.id.tag_msg, null);
					vh.ivAddMem.setVisibility(View.VISIBLE);
					vh.ivAddMem.setBackgroundResource(R.drawable.addmem_noselect);
				} else {

					vh.ivAddMem.setVisibility(View.VISIBLE);

					// The icon reflects membership in the shared selection, so rows scrolled back
					// into view show the current choice.
					if (lstCurrentSelectMembers.contains(item)) {
						vh.ivAddMem.setBackgroundResource(R.drawable.addmem_green);
					} else {
						vh.ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
					}
					vh.ivAddMem.setTag(R.id.tag_msg, item);
					convertView.setTag(R.id.tag_msg, item);
					// The same listener serves the icon and the whole row; each carries the item
					// under tag_msg for the listener to read.
					vh.ivAddMem.setOnClickListener(getToggleSelectViewListener());
					convertView.setOnClickListener(getToggleSelectViewListener());
				}
			}
			else if(isAddFriendMode) {
				// Add-friend mode hides the selection icon; the logged-in user gets neither
				// button, friends get the friend label, and everyone else gets the add button.
				vh.ivAddMem.setVisibility(View.GONE);
				// 1、对自己不显示按钮，2、对好友显示好友标签，其他显示加为好友按钮
				if(item.getUserId().equals(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())) {
					// 显示都为空
					vh.btnAddFriend.setVisibility(View.INVISIBLE);
					vh.bntIsFreind.setVisibility(View.INVISIBLE);
				} 
				else {
					if(ContactUtils.isFriend(item.getRelation())) {
						vh.btnAddFriend.setVisibility(View.INVISIBLE);
						vh.bntIsFreind.setVisibility(View.VISIBLE);
					} 
					else {
						vh.btnAddFriend.setVisibility(View.VISIBLE);
						vh.bntIsFreind.setVisibility(View.INVISIBLE);
					}
				}
				vh.btnAddFriend.setTag(R.id.tag_msg, item);
				vh.btnAddFriend.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ContactsInfoVO item = (ContactsInfoVO) v.getTag(R.id.tag_msg);
						ContactUtils.goToAddFriendActivity(getActivity(), item.getUserId());
					}
				});
				convertView.setOnClickListener(onItemClickListener);
			}
			else {
				vh.ivAddMem.setVisibility(View.GONE);
				convertView.setOnClickListener(onItemClickListener);
			}
			return convertView;
		}

		final View.OnClickListener onItemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the view's plain tag, which getView set to the holder; only rows in
				// add-friend or browse mode use this listener.
				final MemberViewHolder vh = (MemberViewHolder) v.getTag();
				ContactsInfoVO item = vh.data;
				if (item != null) {
					ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();
					info.setUserId(item.getUserId());
					if (ContactUtils.isFriend(item.getRelation())) {
						info.setIsFriend(true);
					}
					else {
						info.setIsFriend(false);
					}
					ContactUtils.goToContactDetailInfoPage(getActivity(), info);
				}
			}
		};

		/**
		 * One listener instance is created lazily and shared by all rows, since it reads the item
		 * from the clicked view's tag.
		 */
		ToggleSelectViewListener getToggleSelectViewListener() {
			if (mToggleSelectViewListener == null) {
				mToggleSelectViewListener = new ToggleSelectViewListener();
			}
			return mToggleSelectViewListener;
		}

		private ToggleSelectViewListener mToggleSelectViewListener;

		private class ToggleSelectViewListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				ContactsInfoVO item = (ContactsInfoVO) v.getTag(R.id.tag_msg);
				final ImageView ivAddMem;
				// A click on the whole row passes the row view, so the icon is found inside it; a
				// click on the icon passes the icon itself.
				if (v.getId() == R.id.iv_addmem) {
					ivAddMem = (ImageView) v;
				} else {
					ivAddMem = (ImageView) v.findViewById(R.id.iv_addmem);
				}
				if (SelectMembersUtils.isSingleSelect(getIntent())) {

					// Single-select hands the item straight to the registered listener without
					// touching the shared selection or the bottom bar.
					SelectMembersUtils.invokeListener(item);
				} else {

					if (lstCurrentSelectMembers.contains(item)) {
						lstCurrentSelectMembers.remove(item);
					} else {
						lstCurrentSelectMembers.add(item);
					}

					// The second check reads the result of the toggle above, so the icon turns
					// green exactly when the item is now selected.
					if (lstCurrentSelectMembers.contains(item)) {
						ivAddMem.setBackgroundResource(R.drawable.addmem_green);
					} else {
						ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
					}

					selectMembersBottom.updateListView(lstCurrentSelectMembers);
				}
			}
		}
	}

	/**
	 * The pageNo parameter is the page this request was made for; the callbacks use it and not the
	 * controller's field, which may change before the response arrives.
	 */
	public void loadData(String deptId, final int pageNo, final int pageSize) {
		RequestParams params = new RequestParams();
		params.put("deptId", deptId);
		params.put("page", pageNo + "");
		params.put("size", pageSize + "");

		String url = "dept/employees/list";
		Log.e("haha", "deptId" + deptId + ",page:" + pageNo + ",size:" + pageSize);
		SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				showLoading();
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				Log.e("返回的数据OrgMemberListActivity", response.toString());
				try {

					JSONArray aryMembers = MyJsonUtils.getJSONArray(response, "members");

					// Page 1 means a refresh, so old rows are dropped before the new ones are
					// added.
					if (pageNo == 1) {
						memberListController.myAdapter.clearData();
					}
					if (aryMembers != null && aryMembers.length() > 0) {
						// 正常数据
						List<ContactsInfoVO> list = new ArrayList<ContactsInfoVO>(aryMembers.length());
						for (int i = 0; i < aryMembers.length(); i++) {
							JSONObject jsonObject = aryMembers.getJSONObject(i);
							ContactsInfoVO vo = ContactUtils.createContactByPersonal(MyJsonUtils.fromJson(jsonObject.toString(), PersonalInfoVO.class));
							// If building a contact from the personal data yields null, an empty
							// one is used; the user ID and name are then always set from the raw
							// JSON.
							if (vo == null) {
								vo = new ContactsInfoVO();
							}
							vo.setUserId(MyJsonUtils.getString(jsonObject, "userId"));
							vo.setUserName(MyJsonUtils.getString(jsonObject, "userName"));
							list.add(vo);
						}
						memberListController.myAdapter.addAllDatas(list);
					}
					memberListController.onListDataLoad();
					// An empty or missing "members" array turns off pulling for more, whatever
					// onListDataLoad decided.
					if (aryMembers == null || aryMembers.length() == 0) {
						memberListController.mListView.setPullLoadEnable(false);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Runs even when parsing threw, so rows added before the exception are still
				// shown.
				memberListController.myAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				error.printStackTrace();
				// Example: a failed request for page 3 sets the controller back to 2, so the next
				// load-more asks for page 3 again; page 1 needs no rollback.
				if (pageNo > 1) {
					memberListController.pageNo = pageNo - 1;
				}
				SnapToast.showToast(getActivity(), R.string.request_error);
			}

			@Override
			public void onFinish() {
				// Both the refresh and load-more indicators are stopped on every outcome, success
				// or failure.
				if (memberListController != null) {
					memberListController.loadStop();
				}
				hideLoading();
			}

		});

	}

	// 获取排除的列表
	public ArrayList<String> getExcludeUserIds() {
		// The Intent is read only the first time; a missing extra is replaced by an empty list so
		// contains() calls in getView work in every case.
		if (excludeUserIds == null) {
			// 排除的列表
			excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
		}
		if (excludeUserIds == null) {
			excludeUserIds = new ArrayList<String>();
		}
		return excludeUserIds;
	}

	private void doBack() {
		if (isSelectMemberMode) {

			Intent data = new Intent();
			// Uses the same "mySelectUserVOs" key that initCurrentSelect reads, so a caller can
			// pass the returned selection back in on the next launch.
			data.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
			// 调用返回
			this.setResult(RESULT_OK, data);

			OrgMemberListActivity.this.finish();
		} else {
			OrgMemberListActivity.this.finish();
		}
	}

	@Override
	public void onBackPressed() {
		doBack();
	}

	@Override
	protected void onDestroy() {
		if (isSelectMemberMode) {
			SelectMembersUtils.removeFromActivityStacks(this);
		}
		if (NMafStringUtils.isNotEmpty(currentGroupId)) {
			imProvider.removeHandler(groupChangeHandler);
		}
		super.onDestroy();

	}

	/**
	 * 选中的人员
	 */
	private void initCurrentSelect() {
		// Starts from the caller's earlier selection, so reopening the screen shows previously
		// chosen members as selected in the bottom bar and the rows.
		lstCurrentSelectMembers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
		if (lstCurrentSelectMembers == null) {
			lstCurrentSelectMembers = new ArrayList<ContactsInfoVO>();
		}
		selectMembersBottom.updateListView(lstCurrentSelectMembers);
	}

	@UIEventHandler(UIEventType.FriendMsgAccept)
	public void eventOnFriendMsgAccept(UIEvent uiEvent) {
		// Rebuilding the view and data reloads the list from page 1, so the add-friend and friend
		// buttons pick up the changed relationship.
		if(isAddFriendMode && data != null) {
			memberListController.initView();
			memberListController.initData(data);
		}
	}
	
	@UIEventHandler(UIEventType.FriendMsgDelete)
	public void eventOnFriendMsgDelete(UIEvent uiEvent) {
		if(isAddFriendMode && data != null) {
			memberListController.initView();
			memberListController.initData(data);
		}
	}
	
	class MyHandler extends Handler {

		/**
		 * A weak reference lets the activity be collected while messages are still queued;
		 * messages arriving after that are dropped.
		 */
		WeakReference<OrgMemberListActivity> activityRef;

		MyHandler(OrgMemberListActivity activity) {
			activityRef = new WeakReference<OrgMemberListActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			// 画面的参照被保持
			final OrgMemberListActivity acy = activityRef.get();
			if (acy != null) {
				// 群组变更信息用对话框显示
				if (msg.what == SelectMembersUtils.MSG_GROUP_CHANGE_INFO) {
					String contentText = (String) msg.obj;
					showGroupChangeInfoDialog(contentText);
				}
			}
		}
	}
}
