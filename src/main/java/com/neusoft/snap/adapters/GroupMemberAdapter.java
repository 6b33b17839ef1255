/*
 * Feeds a sectioned member list: when the administrator list is non-empty it is the first section,
 * and ordinary members follow in one section per sort letter, sorted, with "#" always last.
 * Binding rows also records whether the current user is owner or administrator, and that decides
 * which rows show the more button. An action passes from a row's more or call button, through a
 * popup, to a bottom confirm panel owned by GroupMemberActivity. The fields flag and
 * mGroupMemberVO carry the chosen action and member between those clicks. Confirmed actions post
 * JSON, and on code "0" they update both lists, the local database and the list.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.contact.GroupMemberActivity;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.db.dao.GroupMembersDao;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SelectPopupWindow1;
import com.neusoft.snap.views.SelectPopupWindow2;
import com.neusoft.snap.vo.GroupMemberVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberAdapter extends SectionedBaseAdapter{
	//common fields
	private Context mContext;
	/**
	 * The shared ImageLoader instance; every avatar is loaded with the options built in the
	 * constructor.
	 */
	private  ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Shows the default portrait for empty or failed URLs, caches in memory and on disk, and
	 * decodes at RGB_565 with power-of-two downsampling to save memory.
	 */
	private DisplayImageOptions options;
	// 字母data
	private HashMap<String, Integer> alphaIndexer;
	// 字母data
	private String[] sections;
	// 群主和管理员列表
	private List<GroupMemberVO> mAdministratorMembers = new ArrayList<GroupMemberVO>();
	// 普通成员列表
	private List<GroupMemberVO> mOrdinaryMembers = new ArrayList<GroupMemberVO>();
	// header count(use for branch)
	private int sectionCount = 0;
	//popupWindow
	private SelectPopupWindow1 mPopWindow1 = null;
	private SelectPopupWindow2 mPopWindow2 = null;
	//register operation animation and listener
	private Animation panelInAnimation;
	private Animation panelOutAnimation;
	/**
	 * These four views belong to the hosting activity; the adapter only copies the references and
	 * attaches its listeners to them.
	 */
	public  RelativeLayout rLayout;
	public LinearLayout mPanel;
	public Button btOperate;
	public Button btCancel;
	//网络 fields
	private String adminSetUrl = "group/member/admin/set";
	private String adminCancelUrl = "group/member/admin/cancel";
	private String removeMemURL = "group/member/remove";
	/**
	 * Set only while binding the current user's own owner row, and never reset here, so it stays
	 * true for the adapter's life.
	 */
	private boolean isOwner = false;
	/**
	 * Set the same way as isOwner, but from the current user's own administrator row.
	 */
	private boolean isAdministrator = false;
	/**
	 * The last server result code shared by all three requests; onFailure writes "-1".
	 */
	private String code = null;
	/**
	 * The last server message, shown in a toast when the code is not "0".
	 */
	private String msg = null;
	/**
	 * Rebuilt for each request, so only the most recent request body is held here.
	 */
	private JSONObject jsonObject;
	private String groupId;
	/**
	 * The pending panel action: -1 initially, 0 revoke admin, 1 make admin, 2 remove member, 3
	 * dial; it is read when the confirm button is pressed.
	 */
	private int flag = -1;
	/**
	 * Scratch references to the member last bound in getItemView; clicks look members up again
	 * instead of reading these.
	 */
	private GroupMemberVO mAdminMember = null;
	private GroupMemberVO mOrdinaryMember = null;
	// 当前操作的成员
	private GroupMemberVO mGroupMemberVO;
	//operate the database
	private GroupMembersDao mGroupMembersDao;
	/**
	 * The context must be a GroupMemberActivity, because the constructor casts it to read the
	 * panel views. Sections are built before sectionCount is computed, because the count uses
	 * sections.length.
	 */
	public GroupMemberAdapter(Context context, List<GroupMemberVO> deptMembers, List<GroupMemberVO> departMbmer,String groupId) {
		this.mContext = context;
		this.mAdministratorMembers = deptMembers;
		this.mOrdinaryMembers = departMbmer;
		this.groupId = groupId;
		// 根据普通成员列表 生成分类数据
		initSections(departMbmer);
		// 初始化ImageLoader用到的常量
		options = new DisplayImageOptions.Builder()
				.showStubImage(0)
				.showImageForEmptyUri(R.drawable.default_portrait)
				.showImageOnFail(R.drawable.default_portrait).cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		//module for the more operation
		rLayout = ((GroupMemberActivity)mContext).rLayout;
		mPanel = ((GroupMemberActivity)mContext).mPanel;
		btOperate = ((GroupMemberActivity)mContext).btOperate;
		btCancel = ((GroupMemberActivity)mContext).btCancel;
		// Each of these listeners is created without a member. That is why their branches in
		// onClick use only mGroupMemberVO and never operateGroupMemVO.
		rLayout.setOnClickListener(new MoreClickListener());
		btOperate.setOnClickListener(new MoreClickListener());
		btCancel.setOnClickListener(new MoreClickListener());
		//初始化出入动画
		initAnimation();
		// The administrator section is counted here even when that list is empty. In that case
		// getCountForSection returns 0 for the extra index, and the header shows the empty layout.
		sectionCount = sections.length + 1;
		//init the database
		mGroupMembersDao = new GroupMembersDao(mContext);
	}
	
	/**
	 * 初始化出入动画
	 */
	private void initAnimation(){
		// Both animations are loaded once and reused each time the panel opens or closes.
		panelInAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_bottom_in);
		panelOutAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.push_bottom_out);
	}

	/**
	 * 打开底部列表添加窗口
	 * 
	 */
	private void showPanel() {
		// rLayout is the backdrop behind the panel; clicking it (rl_panel) closes the panel.
		rLayout.setVisibility(View.VISIBLE);
		mPanel.setVisibility(View.VISIBLE);
		mPanel.startAnimation(panelInAnimation);
	}

	/**
	 * 关闭底部列表添加窗口
	 * 
	 */
	private void dismissPanel() {
		rLayout.setVisibility(View.GONE);
		mPanel.setVisibility(View.GONE);
		mPanel.startAnimation(panelOutAnimation);
	}

	/**
	 * 更新列表
	 */
	public void updateListView(List<GroupMemberVO> amembers, List<GroupMemberVO> omembers) {
		// The lists are held by reference, so the request callbacks that changed them pass the
		// same objects back in here.
		mAdministratorMembers = amembers;
		mOrdinaryMembers = omembers;
		// 根据普通成员列表 生成分类数据
		initSections(mOrdinaryMembers);
		// For example, ordinary sort letters A, B and # give sections of length 3: with
		// administrators sectionCount is 4, without them it is 3.
		if(mAdministratorMembers.size() > 0){
			sectionCount = sections.length + 1;
		}else{
			sectionCount = sections.length;
		}
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int section, int position) {
		// Returns the position, boxed, not the member; callers that need the member must resolve
		// it from section and position.
		return position;
	}

	@Override
	public long getItemId(int section, int position) {
		return position;
	}

	@Override
	public int getSectionCount() {
		return sectionCount;
	}

	@Override
	public int getCountForSection(int section) {
		int ret;
		// With administrators, section n (n > 0) maps to sections[n - 1]; without them it maps to
		// sections[n].
		if(mAdministratorMembers.size() > 0){
			if (section == 0) {
				ret = mAdministratorMembers.size();
			} else if (sectionCount > 1) {
				ret = getMemBySortLetter(sections[section - 1]).size();
			}else{
				ret = 0;
			}
		}else{
			// The bounds check covers the extra section the constructor adds when there are no
			// administrators.
			ret = section < sections.length ? getMemBySortLetter(sections[section]).size() : 0;
		}
		return ret;
	}

	/**
	 * Each bind rebuilds the member list for its letter, so one row costs a scan of all ordinary
	 * members.
	 */
	@Override
	public View getItemView(final int section,final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// A recycled view keeps its ViewHolder in its tag, so the child views are looked up once
		// per inflated row.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.groupmember_item,null);
			mViewHolder.civGroupMemImg = (CircleImageView) convertView.findViewById(R.id.groupmem_icon);
			mViewHolder.tvGroupMemName = (TextView) convertView.findViewById(R.id.groupmem_name);
			mViewHolder.tvGroupMemDept = (TextView) convertView.findViewById(R.id.groupmem_dept);
			mViewHolder.tvGroupMemPos = (TextView) convertView.findViewById(R.id.groupmem_pos);
			mViewHolder.ibtCall = (ImageButton) convertView.findViewById(R.id.bt_call);
			mViewHolder.ibtMore = (ImageButton) convertView.findViewById(R.id.bt_more);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		if(mAdministratorMembers.size() > 0){
			if (section == 0) {
				// Section 0 indexes the administrator list directly, in its given order.
				mAdminMember = mAdministratorMembers.get(position);
				//设置群成员头像
				showImageByUrl(mAdminMember.getAvatarUrl(), mViewHolder.civGroupMemImg);
				mViewHolder.tvGroupMemName.setText(mAdminMember.getUserName());
				mViewHolder.tvGroupMemDept.setText(mAdminMember.getDept());
				mViewHolder.tvGroupMemPos.setText(mAdminMember.getPos());
				// A missing phone arrives as the text "null". Such rows get the dark icon and no
				// call listener.
				if("null".equals(mAdminMember.getMobilephone())){
					mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_dark);
					mViewHolder.ibtCall.setOnClickListener(null);
				}else{
					mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_green);
					mViewHolder.ibtCall.setOnClickListener(new MoreClickListener(mAdminMember));
				}
				//判断该成员是否是管理员或群主
				if("owner".equals(mAdminMember.getRole())){
					if(UserProfileManager.getInstance().getCurrentUserInfo().getUserName().equals(mAdminMember.getUserName())){
						isOwner = true;
					}
					// The owner's row never shows a more button, so no action can target the
					// owner.
					mViewHolder.ibtMore.setVisibility(View.INVISIBLE);
				}else if("administrator".equals(mAdminMember.getRole())){
					if(UserProfileManager.getInstance().getCurrentUserInfo().getUserName().equals(mAdminMember.getUserName())){
						isAdministrator = true;
					}
					// An administrator row only gets the button once isOwner is true, which
					// depends on the owner's row having already been bound in this or an earlier
					// pass.
					if(isOwner){
						mViewHolder.ibtMore.setVisibility(View.VISIBLE);
					}else{
						mViewHolder.ibtMore.setVisibility(View.INVISIBLE);
					}
				}
				//更多操作
				mViewHolder.ibtMore.setOnClickListener(new MoreClickListener(mAdminMember));
			}else{
				// Offset by one, because section 0 is the administrator section.
				mOrdinaryMember = getMemBySortLetter(sections[section - 1]).get(position);
				//设置群成员头像
				showImageByUrl(mOrdinaryMember.getAvatarUrl(), mViewHolder.civGroupMemImg);
				mViewHolder.tvGroupMemName.setText(mOrdinaryMember.getUserName());
				mViewHolder.tvGroupMemDept.setText(mOrdinaryMember.getDept());
				mViewHolder.tvGroupMemPos.setText(mOrdinaryMember.getPos());
				if("null".equals(mOrdinaryMember.getMobilephone())){
					mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_dark);
					mViewHolder.ibtCall.setOnClickListener(null);
				}else{
					mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_green);
					mViewHolder.ibtCall.setOnClickListener(new MoreClickListener(mOrdinaryMember));
				}
				//判断该成员是否是管理员或群主
				if(isOwner){
					mViewHolder.ibtMore.setVisibility(View.VISIBLE);
				}else if(isAdministrator){
					mViewHolder.ibtMore.setVisibility(View.VISIBLE);
				}else{
					mViewHolder.ibtMore.setVisibility(View.INVISIBLE);
				}
				//更多操作
				mViewHolder.ibtMore.setOnClickListener(new MoreClickListener(mOrdinaryMember));
			}
		}else{
			// Without administrators, the section index maps straight onto sections.
			mOrdinaryMember = getMemBySortLetter(sections[section]).get(position);
			//设置群成员头像
			showImageByUrl(mOrdinaryMember.getAvatarUrl(), mViewHolder.civGroupMemImg);
			mViewHolder.tvGroupMemName.setText(mOrdinaryMember.getUserName());
			mViewHolder.tvGroupMemDept.setText(mOrdinaryMember.getDept());
			mViewHolder.tvGroupMemPos.setText(mOrdinaryMember.getPos());
			if("null".equals(mOrdinaryMember.getMobilephone())){
				mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_dark);
				mViewHolder.ibtCall.setOnClickListener(null);
			}else{
				mViewHolder.ibtCall.setBackgroundResource(R.drawable.phone_green);
				mViewHolder.ibtCall.setOnClickListener(new MoreClickListener(mOrdinaryMember));
			}
			//判断该成员是否是管理员或群主
			if(isOwner){
				mViewHolder.ibtMore.setVisibility(View.VISIBLE);
			}else if(isAdministrator){
				mViewHolder.ibtMore.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.ibtMore.setVisibility(View.INVISIBLE);
			}
			//更多操作
			mViewHolder.ibtMore.setOnClickListener(new MoreClickListener(mOrdinaryMember));
		}
		// The member is looked up again from section and position at click time, so a click always
		// uses the current lists.
		convertView.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, PersonalHomePageActivity.class);
				if(mAdministratorMembers.size() > 0){
					if(section == 0){
						intent.putExtra("userId", mAdministratorMembers.get(position).getUserId());
					}else{
						intent.putExtra("userId",getMemBySortLetter(sections[section - 1]).get(position).getUserId());
					}
				}else{
					intent.putExtra("userId", getMemBySortLetter(sections[section]).get(position).getUserId());
				}
				mContext.startActivity(intent);				
			}
			
		});
		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView,
			ViewGroup parent) {
		View view = null;
		// Sections with no members still need a header view, so they get the empty-head layout.
		// Headers are inflated fresh and convertView is not reused.
		if (getCountForSection(section) > 0) {
			view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_head,null);
			TextView tvGroupHeadName = (TextView) view.findViewById(R.id.group_head_name);
			if(mAdministratorMembers.size() > 0){
				if(section == 0){
					// Section 0 with administrators always gets the fixed owner/administrator
					// title.
					tvGroupHeadName.setText("群建立者和管理员");
				}else{
					tvGroupHeadName.setText(sections[section - 1]);
				}
			}else{
				tvGroupHeadName.setText(sections[section]);
			}
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_null_head,null);
		}
		return view;
	}
	
	/**
	 * 拨打电话
	 * 
	 */
	public void callPhone(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in, and the user places the call.
		// Only a real null gets the toast.
		if (phoneNumber != null) {
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri
					.parse("tel:" + phoneNumber));
			mContext.startActivity(phoneIntent);
		} else {
			Toast.makeText(mContext, "该用户电话号码为空", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 通过url显示图片
	 * @param url 用户头像url
	 * @param iv 用户头像imageView
	 */
	private void showImageByUrl(final String url, final ImageView iv){
		// The listener overrides only call the superclass, so loading behaves as with the default
		// listener.
		imageLoader.displayImage(url, iv, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						super.onLoadingStarted(imageUri, view);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						super.onLoadingFailed(imageUri, view, failReason);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);
					}
				});
	}

	/**
	 * 根据数据源生成分类对应的数据index，并且对于的文本数据data
	 */
	private void initSections(List<GroupMemberVO> mDeptMembers) {
		// Rebuilt on each call, so the section data always matches the list just passed in.
		alphaIndexer = new HashMap<String, Integer>();
		int j = mDeptMembers.size();
		for (int i = 0; i < j; i++) {
			GroupMemberVO mDeptMember = mDeptMembers.get(i);
			// 首字母
			String firstChar = mDeptMember.getSortLetters();
			// 同一首字母只保留一个分类
			alphaIndexer.put(firstChar, i);
		}

		Set<String> keys = alphaIndexer.keySet();
		Iterator<String> it = keys.iterator();
//去掉#
		ArrayList<String> temp = new ArrayList<String>();
		while (it.hasNext()) {
			String key = it.next();
			// "#" is left out here so that it can be placed last after sorting.
			if(!key.equals("#")){
				temp.add(key);
			}
		}   	
		// Sorting uses natural String order, so letters are compared by char value.
		Collections.sort(temp);
		// Example: letters B, A, #, B give temp [A, B] and the array [A, B, #]. An empty list
		// gives just ["#"], so sections is never empty.
		sections = new String[temp.size() + 1];
		temp.toArray(sections);
		sections[sections.length - 1] = "#";
	}
	
	/**
	 * Collects matches in a new list, keeping their order in mOrdinaryMembers; positions within a
	 * section follow that order.
	 */
	private List<GroupMemberVO> getMemBySortLetter(String sortLetter){
		List<GroupMemberVO> memberVOs = new ArrayList<GroupMemberVO>();
		int j = mOrdinaryMembers.size();
		for (int i = 0; i < j; i++){
			if(sortLetter.equals(mOrdinaryMembers.get(i).getSortLetters())){
				memberVOs.add(mOrdinaryMembers.get(i));
			}
		}
		return memberVOs;
	}
	
	/**
	 * 设置管理员网络请求
	 *
	 */
	private String setAdmin(String url, final GroupMemberVO mGroupMemberVO){
		//intit the JSON data
		jsonObject = new JSONObject();
		try {
			// The body is {groupId, memberId}; a JSONException is only printed, and the request is
			// still sent.
			jsonObject.put("groupId", groupId);
			jsonObject.put("memberId", mGroupMemberVO.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// A "0" response moves the member from ordinary to administrator, both in memory and in
		// the database.
		SnapHttpClient.post(mContext, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					msg = response.getString("msg");
					if("0".equals(code)){
						// Changes the same list objects the adapter reads, then rebuilds sections
						// through updateListView.
						mOrdinaryMembers.remove(mGroupMemberVO);
						mAdministratorMembers.add(mGroupMemberVO);
						mGroupMemberVO.setRole("administrator");
						updateListView(mAdministratorMembers,mOrdinaryMembers);
						mGroupMembersDao.update(groupId, mGroupMemberVO.getUserId(), "administrator");
					}else{
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On a failure nothing is changed and no toast is shown.
				code = "-1";
			}

			@Override
			public void onFinish() {
			}	
		});
		// Returns whatever code holds at this moment; the callers in this file ignore the value.
		return code;
	}
	
	/**
	 * 撤销管理员网络请求
	 *
	 */
	private String cancelAdmin(String url,final GroupMemberVO mGroupMemberVO){
		//intit the JSON data
		jsonObject = new JSONObject();
		try {
			jsonObject.put("groupId", groupId);
			jsonObject.put("memberId", mGroupMemberVO.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.post(mContext, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					msg = response.getString("msg");
					if("0".equals(code)){
						// The member is appended to the ordinary list; the next initSections
						// places them in their letter section.
						mOrdinaryMembers.add(mGroupMemberVO);
						mAdministratorMembers.remove(mGroupMemberVO);
						mGroupMemberVO.setRole("ordinary_member");
						updateListView(mAdministratorMembers,mOrdinaryMembers);
						mGroupMembersDao.update(groupId, mGroupMemberVO.getUserId(), "ordinary_member");
					}else{
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				code = "-1";
			}

			@Override
			public void onFinish() {
			}
				
		});
		return code;
	}
	
	/**
	 * 移除成员
	 *
	 */
	private String removeGroupMem(String url, final GroupMemberVO mGroupMemberVO){
		//intit the JSON data
		jsonObject = new JSONObject();
		try {
			jsonObject.put("groupId", groupId);
			jsonObject.put("memberId", mGroupMemberVO.getUserId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.post(mContext, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					msg = response.getString("msg");
					if("0".equals(code)){
						// The stored role decides which list to remove from. Any role other than
						// "administrator" is removed from the ordinary list.
						if("administrator".equals(mGroupMemberVO.getRole())){
							mAdministratorMembers.remove(mGroupMemberVO);
						}else{
							mOrdinaryMembers.remove(mGroupMemberVO);
						}
						// The database row is deleted before the list is refreshed.
						mGroupMembersDao.delete(groupId, mGroupMemberVO.getUserId());
						updateListView(mAdministratorMembers,mOrdinaryMembers);
					}else{
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				code = "-1";
			}

			@Override
			public void onFinish() {
			}	
		});
		return code;
	}

	/**
	 * 实例化httpentity
	 * 
	 * @param jsonObject2
	 * @return
	 */
	private HttpEntity getEtity(JSONObject jsonObject2) {
		StringEntity entity = null;
			try {
				// If UTF-8 is not supported, this returns null after printing the exception.
				entity = new StringEntity(jsonObject2.toString(), "UTF-8");
			} catch (UnsupportedCharsetException e) {
				e.printStackTrace();
			}
		return entity;
	}
	
	/**
	 * Caches one row's child views so that recycled rows skip findViewById.
	 */
	private final class ViewHolder{
		CircleImageView civGroupMemImg;
		TextView tvGroupMemName;
		TextView tvGroupMemDept;
		TextView tvGroupMemPos;
		ImageButton ibtCall;
		ImageButton ibtMore;
	}
	
	/**
	 * One listener class for the more, call, confirm, cancel and backdrop clicks, dispatched by
	 * view id.
	 */
	private final class MoreClickListener implements View.OnClickListener{

		private GroupMemberVO operateGroupMemVO;
		
		public MoreClickListener(GroupMemberVO operateGroupMemVO) {
			this.operateGroupMemVO = operateGroupMemVO;
		}

		/**
		 * Only for the panel views; these branches use only mGroupMemberVO.
		 */
		public MoreClickListener() {
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Opens the role-dependent popup beside the button and records the target member for
			// the later confirm.
			if(id == R.id.bt_more){
				//判断持有windowmanager的屏幕高度
				WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);   
				int screenHeight = windowManager.getDefaultDisplay().getHeight();
				//获得单机更多图标坐标
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				int topHeight = location[1];
				// The first popup is created only to measure its height; the one shown is rebuilt
				// with the direction chosen below.
				if(isOwner){
					mPopWindow1 = new SelectPopupWindow1(mContext,
							itemsOnClick, true);
					// It opens below if the space between the button's bottom and the screen's
					// bottom exceeds its height. For example, a screen of 1920, a top of 1700 and
					// a button of 100 leave 120, so a 300-pixel popup opens above.
					if(screenHeight - topHeight - v.getHeight() > mPopWindow1.getHeight()){
						mPopWindow1 = new SelectPopupWindow1(mContext,
								itemsOnClick, true);
						// The x offset is three quarters of the popup width, using integer
						// division: a width of 202 gives 202/4 = 50, times 3 = 150 pixels left of
						// the button.
						mPopWindow1.showAtLocation(v, Gravity.NO_GRAVITY,
								location[0]-(mPopWindow1.getWidth() / 4) * 3, location[1] + v.getHeight());
					}else{
						mPopWindow1 = new SelectPopupWindow1(mContext,
								itemsOnClick, false);
						mPopWindow1.showAtLocation(v, Gravity.NO_GRAVITY, location[0]-(mPopWindow1.getWidth() / 4) * 3, location[1] - mPopWindow1.getHeight());
					}
					// flag records whether the set item should revoke (0) or grant (1)
					// administrator rights.
					if("administrator".equals(operateGroupMemVO.getRole())){
						mPopWindow1.tvSet.setText("撤销管理员");
						flag = 0;
					}
					else{
						mPopWindow1.tvSet.setText("设为管理员");
						flag = 1;
					}
				}
				// The administrator's popup offers only removal (tv_del02); the flag is set when
				// that item is chosen.
				if(isAdministrator){
					mPopWindow2 = new SelectPopupWindow2(mContext,
							itemsOnClick, true);
					if(screenHeight - topHeight - v.getHeight() > mPopWindow2.getHeight()){	
						mPopWindow2 = new SelectPopupWindow2(mContext,
								itemsOnClick, true);
						mPopWindow2.showAtLocation(v, Gravity.NO_GRAVITY,
								location[0]-(mPopWindow2.getWidth() / 4) * 3, location[1] + v.getHeight());
					}else{
						mPopWindow2 = new SelectPopupWindow2(mContext,
								itemsOnClick, false);
						mPopWindow2.showAtLocation(v, Gravity.NO_GRAVITY,
								location[0]-(mPopWindow2.getWidth() / 4) * 3, location[1] - mPopWindow2.getHeight());
					}
				}
			// Reached for both popup kinds; the confirm button later acts on this member.
			mGroupMemberVO = operateGroupMemVO;
			}else if(id == R.id.bt_operate){
				// The confirm button runs the action chosen by the last popup item or call button.
				if(flag == 0){
					cancelAdmin(adminCancelUrl,mGroupMemberVO);
				}else if(flag == 1){
					setAdmin(adminSetUrl,mGroupMemberVO);
				}else if(flag == 2){
					removeGroupMem(removeMemURL, mGroupMemberVO);
				}else{
					// Reached for flag 3 and for the initial -1.
					callPhone(mGroupMemberVO.getMobilephone());
				}
				//关闭消息选择窗口
				dismissPanel();
			}else if(id == R.id.bt_cancle){
				//关闭消息选择窗口
				dismissPanel();
			}else if(id == R.id.bt_call){
				//设置消息选择窗口按钮
				btOperate.setText("拨打电话");
				//打开消息选择窗口
				showPanel();
				// Set after showPanel, so the confirm press that follows dials this member.
				flag = 3;
				mGroupMemberVO = operateGroupMemVO;
			}else if(id == R.id.rl_panel){
				//关闭消息选择窗口
				dismissPanel();
			}
		}
	
	}
	
	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			// Only relabels the button, using the flag that bt_more set from the member's role;
			// the request waits for the confirm button.
			if (id == R.id.tv_set) {
				if(flag == 0){
					btOperate.setText("撤销管理员");
				}else if(flag == 1){
					btOperate.setText("设为管理员");
				}
				showPanel();
				mPopWindow1.dismiss();
			} else if (id == R.id.tv_del) {
				// Removal overrides any set or revoke value left by bt_more.
				flag = 2;
				btOperate.setText("移除");
				showPanel();
				mPopWindow1.dismiss();
			}else if(id == R.id.tv_del02){
				flag = 2;
				btOperate.setText("移除");
				showPanel();
				mPopWindow2.dismiss();
			}
		}
	};
}
