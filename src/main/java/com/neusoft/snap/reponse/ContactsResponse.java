package com.neusoft.snap.reponse;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.vo.ContactsInfoVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * All colleagues (colleague/all/obtain): result.members, each with userId, userName, relation,
 * pos, mobilephone, gender, email and deptInfos. Like the department member list, each contact
 * gets its sort letter (the upper-case first letter of the name's pinyin, "#" for anything
 * else) and its middle-size avatar URL.
 */
public class ContactsResponse extends Response {

	private static final long serialVersionUID = 1L;

	private List<ContactsInfoVO> contactsInfoVOs = new ArrayList<ContactsInfoVO>();

	/**
	 * A missing result or members array leaves the list empty; members without a userId are
	 * left out.
	 */
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		contactsInfoVOs = new ArrayList<ContactsInfoVO>();
		JSONObject result = obj.optJSONObject("result");
		JSONArray members = result == null ? null : result.optJSONArray("members");
		if (members == null) {
			return;
		}
		for (int i = 0; i < members.length(); i++) {
			JSONObject item = members.optJSONObject(i);
			if (item == null || item.optString("userId").length() == 0) {
				continue;
			}
			ContactsInfoVO vo = new ContactsInfoVO();
			String userId = item.optString("userId");
			String userName = item.optString("userName");
			vo.setUserId(userId);
			vo.setUserName(userName);
			String pinyin = CharacterParser.getInstance().getSelling(userName);
			String sort = pinyin.length() == 0 ? "#" : pinyin.substring(0, 1).toUpperCase();
			vo.setSortLetters(sort.matches("[A-Z]") ? sort : "#");
			vo.setRelation(item.optString("relation"));
			vo.setPos(item.optString("pos"));
			vo.setMobilephone(item.optString("mobilephone"));
			vo.setGender(item.optString("gender"));
			vo.setEmail(item.optString("email"));
			vo.setDeptInfos(item.optString("deptInfos"));
			vo.setAvatarUrl(UrlConstant.getUserAvatarUrlMiddle(userId));
			contactsInfoVOs.add(vo);
		}
	}

	public List<ContactsInfoVO> getContactsInfoVOs() {
		return contactsInfoVOs;
	}
}
