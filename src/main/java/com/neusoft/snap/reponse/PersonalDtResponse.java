/*
 * Parses a personal feed reply: parseJson stores code and msg as result and message, then
 * parseFeedVO turns result.feeds into PersonalDtVO objects. Each object takes the feed's own
 * fields plus those of its position and scope objects. Any missing key aborts the whole list,
 * because parseFeedVO throws instead of skipping the entry.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.PersonalDtVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析个人动态的Json 
 * 
 */
public class PersonalDtResponse extends Response {
	
	private static final long serialVersionUID = 1L;
	private ArrayList<PersonalDtVO> feedList;

	@Override
	public void parseJson(JSONObject obj){
		super.parseJson(obj);		
		try {
			// Called after super.parseJson, these set result and msg again from code and msg.
			setResult(obj.getString("code"));
			setMsg(obj.getString("msg"));			
			// setFeedList only runs if parseFeedVO returned, so a failed parse leaves feedList as
			// it was.
			setFeedList(parseFeedVO(obj.getJSONObject("result").getJSONArray("feeds")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a null or empty array, otherwise one VO per element in array order. The
	 * first missing or mistyped key throws JSONException to the caller.
	 */
	private ArrayList<PersonalDtVO> parseFeedVO(JSONArray jsonArray) throws JSONException {
		ArrayList<PersonalDtVO> list = null;
		PersonalDtVO mVO;
		if(jsonArray != null && jsonArray.length() > 0){
			list = new ArrayList<PersonalDtVO>();
			int length = jsonArray.length();
			for(int i = 0;i < length ;i++){
				mVO = new PersonalDtVO();
				JSONObject mFeedObj = jsonArray.getJSONObject(i);
				// position and scope are read up front with getJSONObject, so a feed lacking
				// either makes the whole parse fail.
				JSONObject mLocObj = mFeedObj.getJSONObject("position");
				JSONObject mScopeObj = mFeedObj.getJSONObject("scope");
				// referUsers must be present, its content is not used
				mFeedObj.getJSONObject("referUsers");			
				mVO.setContent(mFeedObj.getString("content"));
				mVO.setFeedId(mFeedObj.getString("feedId"));
				mVO.setUserId(mFeedObj.getString("userId"));
				mVO.setFeedType(mFeedObj.getString("feedType"));
				mVO.setUserName(mFeedObj.getString("userName"));
				mVO.setUserAvatarUrl(mFeedObj.getString("userAvatarUrl"));
				mVO.setSupportFlag(mFeedObj.getString("supportFlag"));
				mVO.setSupportAmount(mFeedObj.getString("supportAmount"));
				mVO.setCommentAmount(mFeedObj.getString("commentAmount"));
				mVO.setFavoriteFlag(mFeedObj.getString("favoriteFlag"));
				
				mVO.setResourceType(mFeedObj.getString("resourceType"));
				mVO.setResourceId(mFeedObj.getString("resourceId"));
				
				mVO.setAttachment(mFeedObj.getString("attachment"));
				mVO.setCreateTime(mFeedObj.getString("createTime"));
				//position
				if (mLocObj != null) {
					mVO.setLatitude(mLocObj.getString("latitude"));
					mVO.setLongitude(mLocObj.getString("longitude"));
					mVO.setPositionDes(mLocObj.getString("positionDes"));					
				}
				//scope
				if (mScopeObj != null) {
					mVO.setScopeName(mScopeObj.getString("scopeName"));
					mVO.setScopeId(mScopeObj.getString("scopeId"));
					mVO.setScopeType(mScopeObj.getString("scopeType"));
				}
				
				list.add(mVO);
			}
		}
		return list;
	}

	/**
	 * Null when no parse has run, when feeds was empty, or when the first parse failed.
	 */
	public ArrayList<PersonalDtVO> getFeedList() {
		return feedList;
	}

	public void setFeedList(ArrayList<PersonalDtVO> feedList) {
		this.feedList = feedList;
	}



}
