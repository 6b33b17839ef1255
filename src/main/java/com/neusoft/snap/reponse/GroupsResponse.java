/*
 * Parses a groups listing and sorts each group into exactly one of admin, member or other, while
 * also keeping every group in a full list. The split compares string flags from the reply with the
 * current user's id from UserProfileManager. That profile must be available whenever a group's
 * adminState is not "true".
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.GroupsInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupsResponse extends Response {

	private static final long serialVersionUID = 1L;
	private List<GroupsInfoVO> mGroups = null;
	private List<GroupsInfoVO> mAdminGroups = null;
	private List<GroupsInfoVO> mMemberGroups = null;
	private List<GroupsInfoVO> mOtherGroups = null;


	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		mGroups = new ArrayList<GroupsInfoVO>();
		mAdminGroups = new ArrayList<GroupsInfoVO>();
		mMemberGroups = new ArrayList<GroupsInfoVO>();
		mOtherGroups = new ArrayList<GroupsInfoVO>();
		try {
			JSONObject result = obj.getJSONObject("result");
			JSONArray mJsonArray = result.getJSONArray("groups");
			int j = mJsonArray.length();
			for (int i = 0; i < j; i++) {
				GroupsInfoVO mGroupsInfoVO = new GroupsInfoVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				// All flags are kept as strings, so the checks below match only the exact text
				// "true"; "TRUE" counts as false.
				String adminState = mObject.getString("adminState");
				mGroupsInfoVO.setAdminState(adminState);
				String applyState = mObject
						.getString("applyState");
				mGroupsInfoVO.setApplyState(applyState);
				
				String owner = mObject.getString("owner");
				mGroupsInfoVO.setOwner(owner);

				String description = mObject
						.getString("description");
				mGroupsInfoVO.setDescription(description);
				String followState = mObject.getString("followState");
				mGroupsInfoVO.setFollowState(followState);
				String groupId = mObject.getString("groupId");
				mGroupsInfoVO.setGroupId(groupId);
				String groupSmallLogo = mObject
						.getString("groupSmallLogo");
				mGroupsInfoVO.setGroupSmallLogo(groupSmallLogo);
				String memberState = mObject
						.getString("memberState");
				mGroupsInfoVO.setMemberState(memberState);
				String name = mObject.getString("name");
				mGroupsInfoVO.setName(name);
				String publicity = mObject.getString("publicity");
				mGroupsInfoVO.setPublicity(publicity);

				// Admin wins over member: a group the user owns or administers goes to
				// mAdminGroups even if memberState is "true". For example, adminState "false",
				// owner equal to the current id and memberState "true" lands in admin. The user
				// lookup runs only when adminState is not "true", and a failure there is not a
				// JSONException, so it escapes this method.
				if("true".equals(adminState) || 
						UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(owner)){
					mAdminGroups.add(mGroupsInfoVO);
				}else if("true".equals(memberState)){
					mMemberGroups.add(mGroupsInfoVO);
				}else{
					mOtherGroups.add(mGroupsInfoVO);
				}
				
				mGroups.add(mGroupsInfoVO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<GroupsInfoVO> getAllGroups() {
		return mGroups;
	}

	public List<GroupsInfoVO> getAdminGroups() {
		return mAdminGroups;
	}
	
	public List<GroupsInfoVO> getMemberGroups() {
		return mMemberGroups;
	}
	
	public List<GroupsInfoVO> getOtherGroups() {
		return mOtherGroups;
	}

}
