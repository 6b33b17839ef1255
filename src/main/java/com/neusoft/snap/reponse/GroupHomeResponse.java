/*
 * Builds the group home summary from a reply. Only code "0" fills a GroupHomeVO from result; any
 * other code leaves getVO returning null.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.GroupHomeVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *  群组主页面response
 */
public class GroupHomeResponse extends Response {

	private GroupHomeVO vo = null;
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		try {
			// Created before the code check, so if reading the code or a result field throws,
			// getVO returns an empty or partly filled object instead of null.
			vo = new GroupHomeVO();
			String code = obj.getString("code");
			if("0".equals(code)){
			JSONObject result = obj.getJSONObject("result");
			String groupSmallLogo = result.getString("groupSmallLogo");
			vo.setGroupSmallLogo(groupSmallLogo);
			String memberAmount = result.getString("memberAmount");
			vo.setMemberAmount(memberAmount);
			String questionAmount = result.getString("questionAmount");
			vo.setQuestionAmount(questionAmount);
			String feedAmount = result.getString("feedAmount");
			vo.setFeedAmount(feedAmount);
			String description = result.getString("description");
			vo.setDescription(description);
			String name = result.getString("name");
			vo.setName(name);
			String publicity = result.getString("publicity");
			vo.setPublicity(publicity);
			String announcement = result.getString("announcement");
			vo.setAnnouncement(announcement);
			// These two are read as booleans, unlike the string fields above; a value that cannot
			// convert throws and stops parsing here.
			boolean memberState = result.getBoolean("memberState");
			vo.setMemberState(memberState);
			boolean followState = result.getBoolean("followState");
			vo.setFollowState(followState);
			}else{
				vo = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public GroupHomeVO getVO() {
		return vo;
	}

}
