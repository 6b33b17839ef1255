/*
 * Parses a department member list into three views of the same objects: all members, admins and
 * ordinary members. Each entry under result.members becomes a ContactsInfoVO with a sort letter
 * taken from its name's pinyin and an avatar URL built from the user id. adminState then decides
 * which sub-list it joins, and it is also added to the full list in every case.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeptMemberResponse extends Response {

	private static final long serialVersionUID = 1L;

	private List<ContactsInfoVO> mDeptMembers = null;
	private List<ContactsInfoVO> mDeptAdminMems = null;
	private List<ContactsInfoVO> mDeptOrdinaryMems = null;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		mDeptMembers = new ArrayList<ContactsInfoVO>();
		mDeptAdminMems = new ArrayList<ContactsInfoVO>();
		mDeptOrdinaryMems = new ArrayList<ContactsInfoVO>();
		// Exception, not just JSONException, is caught, so runtime failures in the pinyin step
		// also stop parsing quietly and keep only the members read so far.
		try {
			JSONObject result = obj.getJSONObject("result");
			JSONArray mJsonArray = result.getJSONArray("members");
			for (int i = 0; i < mJsonArray.length(); i++) {
				ContactsInfoVO mContactsInfoVO = new ContactsInfoVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				String userId = mObject.getString("userId");
				mContactsInfoVO.setUserId(userId);
				String userName = mObject.getString("userName");
				mContactsInfoVO.setUserName(userName);
				// The first character of the converted name, upper-cased, becomes the index
				// letter; a name converting to "zhang" yields "Z", while a digit or symbol falls
				// to "#". An empty conversion makes substring throw, which the catch absorbs,
				// ending the loop.
				String sort = CharacterParser.getInstance().getSelling(userName)
						.substring(0, 1).toUpperCase();
				if (sort.matches("[A-Z]")) {
					mContactsInfoVO.setSortLetters(sort.toUpperCase());
				} else {
					// 隶属于#
					mContactsInfoVO.setSortLetters("#");
				}

				String relation = mObject.getString("relation");
				mContactsInfoVO.setRelation(relation);
				String pos = mObject.getString("pos");
				mContactsInfoVO.setPos(pos);
				String mobilephone = mObject.getString("mobilephone");
				mContactsInfoVO.setMobilephone(mobilephone);
				String gender = mObject.getString("gender");
				mContactsInfoVO.setGender(gender);
				String email = mObject.getString("email");
				mContactsInfoVO.setEmail(email);
				String deptInfos = mObject.getString("deptInfos");
				mContactsInfoVO.setDeptInfos(deptInfos);
				// The avatar is derived from userId, not read from the reply.
				String avatarUrl = UrlConstant.getUserAvatarUrlMiddle(userId);
				mContactsInfoVO.setAvatarUrl(avatarUrl);
				
				boolean adminState = mObject.getBoolean("adminState");
				mContactsInfoVO.setAdminState(adminState);
				if (adminState) {
					mDeptAdminMems.add(mContactsInfoVO);
				} else {
					mDeptOrdinaryMems.add(mContactsInfoVO);
				}

				mDeptMembers.add(mContactsInfoVO);
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public List<ContactsInfoVO> getDeptMembers() {
		return mDeptMembers;
	}

	public List<ContactsInfoVO> getDeptAdminMems() {
		return mDeptAdminMems;
	}

	public List<ContactsInfoVO> getDeptOrdinaryMems() {
		return mDeptOrdinaryMems;
	}

}
