/*
 * Parses a group's member list into GroupMemberVO objects with alphabetic index letters. Each
 * entry under result.members is copied field by field, and the first letter of the member name's
 * pinyin sets the sort letter used for grouping.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.vo.GroupMemberVO;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupMemberResponse extends Response {

	private static final long serialVersionUID = 1L;
	
	private List<GroupMemberVO> mGroupMembers = null;


	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		// Replaced on every parse; a JSONException keeps only the members read before the failing
		// entry.
		mGroupMembers = new ArrayList<GroupMemberVO>();
		try {
			JSONObject result = obj.getJSONObject("result");
			JSONArray mJsonArray = result.getJSONArray("members");
			int j = mJsonArray.length();
			for (int i = 0; i < j; i++) {
				GroupMemberVO mGroupMemberVO = new GroupMemberVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);
				mGroupMemberVO.setMobilephone(mObject
						.getString("mobilephone"));
				mGroupMemberVO.setEmail(mObject.getString("email"));
				mGroupMemberVO
						.setAvatarUrl(mObject.getString("avatarUrl"));
				mGroupMemberVO.setUserId(mObject.getString("userId"));
				mGroupMemberVO
						.setRelation(mObject.getString("relation"));
				mGroupMemberVO.setRole(mObject.getString("role"));
				mGroupMemberVO.setGender(mObject.getString("gender"));
				mGroupMemberVO
						.setUserName(mObject.getString("userName"));
				// 设置拼音
				String pinyin = ChineseToPinyin.getPingYin(mObject.getString("userName"));
				// Unlike the department parser, an empty pinyin gives "" instead of throwing,
				// which then fails the letter test and becomes "#". For example "li" gives "L" and
				// "3" gives "#".
				String sort = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "";
				// 正则表达式，判断首字母是否是英文字母
				if (sort.matches("[A-Z]")) {
					// The letter is already upper case, so this second conversion leaves it
					// unchanged.
					mGroupMemberVO.setSortLetters(sort.toUpperCase(Locale.CHINESE));
				} else {
					// 隶属于#
					mGroupMemberVO.setSortLetters("#");
				}

				mGroupMemberVO.setDept(mObject.getString("dept"));
				mGroupMemberVO.setPos(mObject.getString("pos"));

				mGroupMembers.add(mGroupMemberVO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public List<GroupMemberVO> getGroupMembers() {
		return mGroupMembers;
	}

}
