/*
 * Builds the follower list from result.colleagues, one PersonalFansVO per element, holding the
 * user's profile fields and relation; returnList gives the list back.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.PersonalFansVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 粉丝列表
 */
public class PersonalFansResponse extends Response {
	private static final long serialVersionUID = 1L;
	private ArrayList<PersonalFansVO> list;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		// A fresh list on every parse, so returnList is never null after parseJson, even when
		// parsing fails. Fans read before a failure stay in it.
		list = new ArrayList<PersonalFansVO>();
		try {
			JSONObject result = obj.getJSONObject("result");
			JSONArray colleagues = result.getJSONArray("colleagues");
			for (int i = 0; i < colleagues.length(); i++) {
				PersonalFansVO fansVO = new PersonalFansVO();
				JSONObject temp = (JSONObject) colleagues.get(i);
				// amount comes from result, not from the entry, so every fan carries the same
				// total.
				fansVO.setAmount(result.getString("amount"));
				fansVO.setAvatarUrl(temp.getString("avatarUrl"));
				fansVO.setDept(temp.getString("dept"));
				fansVO.setEmail(temp.getString("email"));
				fansVO.setGender(temp.getString("gender"));
				fansVO.setMobilephone(temp.getString("mobilephone"));
				fansVO.setPos(temp.getString("pos"));
				fansVO.setRelation(temp.getString("relation"));//关注关系
				fansVO.setUserId(temp.getString("userId"));
				fansVO.setUserName(temp.getString("userName"));
				list.add(fansVO);
			}	
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}
	//返回粉丝列表
	public ArrayList<PersonalFansVO> returnList(){
		return list;
	}

}
