/*
 * Feeds a sectioned group list with up to three sections: groups the user administers, groups the
 * user belongs to, and other groups. A section whose list is empty is dropped from groupHeadNames,
 * so section numbers are compacted, and each lookup maps a section back to its list by comparing
 * header labels. The constructor and updateListView rebuild the labels and the isApply flags,
 * while getCountForSection and getItemView resolve section/position pairs against the three lists.
 * For other groups, the add button posts a join or join-application request through
 * SnapHttpClient; on a success code the handler moves the group or marks it applied, then
 * refreshes through updateListView.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.group.GroupHomePageActivity;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.vo.GroupsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组列表分区section
 */
public class AllGroupsAdapter extends SectionedBaseAdapter {

	private Context mContext;
	private GroupsDao mGroupsDao;
	/**
	 * Request body for the latest joinGroup call; it is replaced on every call.
	 */
	private JSONObject jsonObject;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	/**
	 * Relative endpoints: the first is used for public groups (direct join), the second for every
	 * other publicity (apply and wait for approval).
	 */
	private String joinGroupUrl = "group/member/join";
	private String applyJoinGroupUrl = "group/member/apply/join";
	/**
	 * Set from the most recent join response; onFailure sets code to "-1".
	 */
	private String code = null;
	private String msg = null;

	/**
	 * The constructor and updateListView replace these with the caller's lists, so the remove/add
	 * in joinGroup changes the caller's lists too.
	 */
	private List<GroupsInfoVO> mAdminGroups = new ArrayList<GroupsInfoVO>();
	private List<GroupsInfoVO> mMemberGroups = new ArrayList<GroupsInfoVO>();
	private List<GroupsInfoVO> mOtherGroups = new ArrayList<GroupsInfoVO>();
	/**
	 * Header labels in display order; a label's index here is its section number once empty
	 * sections are removed.
	 */
	private List<String> groupHeadNames = new ArrayList<String>();

	private String PUBLICGROUP = "公开群";
	private String PRIVATEGROUP = "私有群";
	private String PRIVATECUSTOMERGROUP = "客户私有群";

	/**
	 * Hold the item bound by the latest getItemView call; they are read only inside that call.
	 */
	private GroupsInfoVO mAdminGroup = null;
	private GroupsInfoVO mMemberGroup = null;
	private GroupsInfoVO mOtherGroup = null;
	/**
	 * Indexed by position in mOtherGroups and reallocated to that list's size on every rebuild.
	 */
	private boolean[] isApply;

	private int adminCount = 0;
	private int memberCount = 0;
	private int otherCount = 0;

	public AllGroupsAdapter(Context mContext, List<GroupsInfoVO> mAdminGroups, List<GroupsInfoVO> mMemberGroups,
			List<GroupsInfoVO> mOtherGroups) {
		mGroupsDao = new GroupsDao(mContext);
		this.mContext = mContext;
		this.mAdminGroups = mAdminGroups;
		this.mMemberGroups = mMemberGroups;
		this.mOtherGroups = mOtherGroups;
		groupHeadNames.clear();
		groupHeadNames.add(0, mContext.getResources().getString(R.string.admin_groups));
		groupHeadNames.add(1, mContext.getResources().getString(R.string.member_groups));
		groupHeadNames.add(2, mContext.getResources().getString(R.string.other_groups));

		// Removal is by label value, and it shifts later labels down. Example: admin empty, member
		// 2, other 3 gives ["member", "other"], so section 0 is the member list.
		if (this.mAdminGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.admin_groups));
		}
		if (this.mMemberGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.member_groups));
		}
		if (this.mOtherGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.other_groups));
		}

		isApply = new boolean[mOtherGroups.size()];
		// Built once here and reused for every logo load, so an empty URI or a failed load shows
		// the default portrait.
		options = new DisplayImageOptions.Builder()
				.showStubImage(0)// 加载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_portrait)// Uri为空时显示的图片
				.showImageOnFail(R.drawable.default_portrait)// 设置加载失败的时候进行显示的图片
				.cacheInMemory()// 设置下载图片后将其缓存到内存中
				.cacheOnDisc()// 设置下载图片后将其缓存到磁盘中
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)// 设置缩放类型
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置解码信息
				.build();
	}

	/**
	 * Repeats the constructor's label and flag rebuild for new lists, then redraws; the join
	 * handler also calls it with the same, already mutated lists.
	 */
	public void updateListView(List<GroupsInfoVO> mAdminGroups, List<GroupsInfoVO> mMemberGroups,
			List<GroupsInfoVO> mOtherGroups) {
		this.mAdminGroups = mAdminGroups;
		this.mMemberGroups = mMemberGroups;
		this.mOtherGroups = mOtherGroups;
		groupHeadNames.clear();
		groupHeadNames.add(0, mContext.getResources().getString(R.string.admin_groups));
		groupHeadNames.add(1, mContext.getResources().getString(R.string.member_groups));
		groupHeadNames.add(2, mContext.getResources().getString(R.string.other_groups));

		if (this.mAdminGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.admin_groups));
		}
		if (this.mMemberGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.member_groups));
		}
		if (this.mOtherGroups.size() == 0) {
			groupHeadNames.remove(mContext.getResources().getString(R.string.other_groups));
		}
		// Any flags set before this point are lost; getItemView re-derives each flag from the
		// group's applyState on every bind.
		isApply = new boolean[this.mOtherGroups.size()];
		this.notifyDataSetChanged();
	}

	@Override
	public Object getItem(int section, int position) {
		// Returns the position, not a GroupsInfoVO; getItemView reads rows straight from the three
		// lists.
		return position;
	}

	@Override
	public long getItemId(int section, int position) {
		return position;
	}

	@Override
	public int getSectionCount() {
		return groupHeadNames.size();
	}

	@Override
	public int getCountForSection(int section) {
		int count = 0;
		// Branches on how many sections survived, because section numbers shift when a list is
		// empty.
		switch (getSectionCount()) {
			case 0 :
				count = 0;
				break;
			// Only one list is non-empty, so whichever section is asked for gets that list's size.
			case 1 :
				if (mAdminGroups.size() > 0) {
					count = mAdminGroups.size();
				} else if (mMemberGroups.size() > 0) {
					count = mMemberGroups.size();
				} else if (mOtherGroups.size() > 0) {
					count = mOtherGroups.size();
				}
				break;
			// Two sections: first find which list is empty, then map 0 and 1 to the other two in
			// admin, member, other order. Example: admin 2, member 5, other 0 gives section 0 = 2
			// and section 1 = 5.
			case 2 :
				if (section == 0) {
					if (mAdminGroups.size() == 0) {
						count = mMemberGroups.size();
					} else if (mMemberGroups.size() == 0) {
						count = mAdminGroups.size();
					} else if (mOtherGroups.size() == 0) {
						count = mAdminGroups.size();
					}
				} else if (section == 1) {
					if (mAdminGroups.size() == 0) {
						count = mOtherGroups.size();
					} else if (mMemberGroups.size() == 0) {
						count = mOtherGroups.size();
					} else if (mOtherGroups.size() == 0) {
						count = mMemberGroups.size();
					}
				}
				break;
			// All three present, so the mapping is direct.
			case 3 :
				if (section == 0) {
					count = mAdminGroups.size();
				} else if (section == 1) {
					count = mMemberGroups.size();
				} else if (section == 2) {
					count = mOtherGroups.size();
				}
				break;
		}
		return count;
	}

	@Override
	public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// Recycled rows keep their ViewHolder in the tag, which avoids repeated findViewById
		// calls.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.groups_list_item, null);
			mViewHolder.civGroupImg = (CircleImageView) convertView.findViewById(R.id.group_icon);
			mViewHolder.tvGroupName = (TextView) convertView.findViewById(R.id.group_name);
			mViewHolder.tvGroupType = (TextView) convertView.findViewById(R.id.group_type);
			mViewHolder.ibtAddGroup = (ImageButton) convertView.findViewById(R.id.bt_addgroup);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		// The section is resolved by label, so it matches the order getSectionHeaderView shows.
		if ((mContext.getResources().getString(R.string.admin_groups)).equals(groupHeadNames.get(section))) {
			if (mAdminGroups.size() > 0) {
				mAdminGroup = mAdminGroups.get(position);
				showImageByUrl(mAdminGroup.getGroupSmallLogo(), mViewHolder.civGroupImg);
				mViewHolder.tvGroupName.setText(mAdminGroup.getName());
				// "public" and "private" get their own labels; any other value, including null,
				// falls to the customer-private label.
				if ("public".equals(mAdminGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PUBLICGROUP);
				} else if ("private".equals(mAdminGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PRIVATEGROUP);
				} else {
					mViewHolder.tvGroupType.setText(PRIVATECUSTOMERGROUP);
				}
				// Admin and member rows hide the add button; a recycled row that showed it for
				// another group is reset here.
				mViewHolder.ibtAddGroup.setVisibility(View.GONE);
			}
		} else if ((mContext.getResources().getString(R.string.member_groups)).equals(groupHeadNames.get(section))) {
			if (mMemberGroups.size() > 0) {
				mMemberGroup = mMemberGroups.get(position);
				showImageByUrl(mMemberGroup.getGroupSmallLogo(), mViewHolder.civGroupImg);
				mViewHolder.tvGroupName.setText(mMemberGroup.getName());
				if ("public".equals(mMemberGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PUBLICGROUP);
				} else if ("private".equals(mMemberGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PRIVATEGROUP);
				} else {
					mViewHolder.tvGroupType.setText(PRIVATECUSTOMERGROUP);
				}
				mViewHolder.ibtAddGroup.setVisibility(View.GONE);
			}
		} else if ((mContext.getResources().getString(R.string.other_groups)).equals(groupHeadNames.get(section))) {
			if (mOtherGroups.size() > 0) {
				mOtherGroup = mOtherGroups.get(position);
				showImageByUrl(mOtherGroup.getGroupSmallLogo(), mViewHolder.civGroupImg);
				mViewHolder.tvGroupName.setText(mOtherGroup.getName());
				if ("public".equals(mOtherGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PUBLICGROUP);
				} else if ("private".equals(mOtherGroup.getPublicity())) {
					mViewHolder.tvGroupType.setText(PRIVATEGROUP);
				} else {
					mViewHolder.tvGroupType.setText(PRIVATECUSTOMERGROUP);
				}
				mViewHolder.ibtAddGroup.setVisibility(View.VISIBLE);
				// An applyState of exactly "true" means an application is pending, shown as a gray
				// button; anything else gives green.
				if ("true".equals(mOtherGroup.getApplyState())) {
					this.isApply[position] = true;
				} else {
					this.isApply[position] = false;
				}
				if (this.isApply[position]) {
					mViewHolder.ibtAddGroup.setBackgroundResource(R.drawable.addgroup_gray);
				} else {
					mViewHolder.ibtAddGroup.setBackgroundResource(R.drawable.addgroup_green);
				}

				// A new listener is set on every bind because recycled buttons would otherwise
				// keep another position's listener. It does nothing once the application is
				// pending; public groups go to the join endpoint with status true, all others to
				// the apply endpoint with status false.
				mViewHolder.ibtAddGroup.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!isApply[position]) {
							if ("public".equals(mOtherGroups.get(position).getPublicity())) {
								joinGroup(joinGroupUrl, position, mOtherGroups.get(position), true);
							} else {
								joinGroup(applyJoinGroupUrl, position, mOtherGroups.get(position), false);
							}
						}
					}
				});
			}
		}

		// Opens the group home page with the header label as groupType plus the groupId; rows
		// under other groups open only for public groups, and the rest show a no-permission toast.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, GroupHomePageActivity.class);
				intent.putExtra("groupType", groupHeadNames.get(section));
				if ((mContext.getResources().getString(R.string.admin_groups)).equals(groupHeadNames.get(section))) {
					intent.putExtra("groupId", mAdminGroups.get(position).getGroupId());
					mContext.startActivity(intent);
				} else if ((mContext.getResources().getString(R.string.member_groups)).equals(groupHeadNames
						.get(section))) {
					intent.putExtra("groupId", mMemberGroups.get(position).getGroupId());
					mContext.startActivity(intent);
				} else if ((mContext.getResources().getString(R.string.other_groups)).equals(groupHeadNames
						.get(section))) {
					if ("public".equals(mOtherGroups.get(position).getPublicity())) {
						intent.putExtra("groupId", mOtherGroups.get(position).getGroupId());
						mContext.startActivity(intent);
					} else {
						Toast.makeText(mContext, "没有权限", Toast.LENGTH_SHORT).show();
					}
				}

			}
		});

		return convertView;
	}

	@Override
	public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
		View view;
		// Inflates a new header on each call without reusing convertView; sections with no rows
		// get the empty-header layout.
		if (getCountForSection(section) > 0) {
			view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_head, null);
			TextView tvGroupHeadName = (TextView) view.findViewById(R.id.group_head_name);
			tvGroupHeadName.setText(groupHeadNames.get(section));
		} else {
			view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_null_head, null);
		}
		return view;
	}

	/**
	 * Caches the four child views of one row.
	 */
	private final class ViewHolder {
		CircleImageView civGroupImg;
		TextView tvGroupName;
		TextView tvGroupType;
		ImageButton ibtAddGroup;
	}

	/**
	 * 申请加入群组
	 * 
	 * @param url
	 * @param position
	 * @param mGroupsInfoVO
	 * @param status
	 *            :true为加入，false为申请
	 */
	private String joinGroup(String url, final int position, final GroupsInfoVO mGroupsInfoVO,
			final boolean status) {
		// Body is {"groupId": id}; a JSONException here is only logged, and the request is still
		// sent.
		jsonObject = new JSONObject();
		try {
			jsonObject.put("groupId", mGroupsInfoVO.getGroupId());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Sent as application/json using the UTF-8 entity from getEtity.
		SnapHttpClient.post(mContext, url, this.getEtity(jsonObject), "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					msg = response.getString("msg");
					// A code of "0" means success; any other code shows the server's msg instead.
					if ("0".equals(code)) {
						// Joined: move the group from the other list to the member list, redraw,
						// and record "true" for it in the local database.
						if (status) {
							mOtherGroups.remove(mGroupsInfoVO);
							mMemberGroups.add(mGroupsInfoVO);
							updateListView(mAdminGroups, mMemberGroups, mOtherGroups);
							mGroupsDao.updateGroupInfo(mGroupsInfoVO.getGroupId(), "true");
							Toast.makeText(mContext, "你已成功加入该群", Toast.LENGTH_SHORT).show();
						} else {
							// Applied: setting applyState is what keeps the button gray, because
							// updateListView reallocates isApply and the next bind re-derives the
							// flag from applyState.
							int index = mOtherGroups.indexOf(mGroupsInfoVO);
							if (index >= 0) {
								isApply[index] = true;
							}
							mGroupsInfoVO.setApplyState("true");
							updateListView(mAdminGroups, mMemberGroups, mOtherGroups);
							Toast.makeText(mContext, "申请加入成功,正在审核...", Toast.LENGTH_SHORT).show();
						}

					} else {
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				code = "-1";
				Toast.makeText(mContext, "加入群失败...", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
			}
		});
		// Returns whatever code holds when post returns; the callers here ignore the value.
		return code;
	}

	/**
	 * Loads the logo asynchronously with the shared options; the listener only delegates to the
	 * default callbacks.
	 */
	private void showImageByUrl(String imageUrl, ImageView iv) {
		imageLoader.displayImage(imageUrl, iv, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				super.onLoadingStarted(imageUri, view);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				super.onLoadingFailed(imageUri, view, failReason);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				super.onLoadingComplete(imageUri, view, loadedImage);
			}
		});
	}

	/**
	 * Wraps the JSON text as a UTF-8 string entity; the result is null if the charset is rejected.
	 */
	private HttpEntity getEtity(JSONObject jsonObject2) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonObject2.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return entity;
	}

}
