/*
 * Reads four counters (feeds, followers, friends, groups) from result into a PersonalCountVO,
 * keeping each as the string given.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.PersonalCountVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人计数信息
 *
 */
public class PersonalCountResponse extends Response{
	private PersonalCountVO mPersonalCountVO;
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		try {
			// The VO is created before result is read, so after a failed parse the getter returns
			// an object with some or all counts unset rather than null.
			mPersonalCountVO = new PersonalCountVO();
			JSONObject result = obj.getJSONObject("result");
			mPersonalCountVO.setFeedAmount(result.getString("feedAmount"));
			mPersonalCountVO.setFollowersAmount(result.getString("followersAmount"));
			mPersonalCountVO.setFriendsAmount(result.getString("friendsAmount"));
			mPersonalCountVO.setGroupAmount(result.getString("groupAmount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public PersonalCountVO getPersonCountVO(){
		return mPersonalCountVO;
	}

}
