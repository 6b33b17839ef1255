/*
 * Reads a feed page reply into a list of FeedListVO. parseJson stores code and msg through the
 * base setters. Unless the serialized reply contains "result":null, it hands result.feeds to
 * parseFeedVO, which maps each feed and its nested position, image, attachment and scope objects
 * into one VO; the filled list then replaces feedList.
 */
package com.neusoft.snap.reponse;

import android.util.Log;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedListReponse extends Response {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty, so getFeedList returns an empty list, not null, when result is null or parsing
	 * fails before setFeedList.
	 */
	private ArrayList<FeedListVO> feedList = new ArrayList<FeedListVO>();

	/**
	 * Accumulator that parseFeedVO appends to and returns; after a successful parse, feedList
	 * refers to this same list.
	 */
	ArrayList<FeedListVO> list = new ArrayList<FeedListVO>();

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);

		try {
			// 获取载入Code

			setResult(obj.getString("code"));
			// 获取载入的Msg
			setMsg(obj.getString("msg"));

			// 分解Result
			if (obj.toString().indexOf("\"result\":null") == -1) {
				// Reached only when the reply text nowhere contains "result":null. The search
				// covers nested objects too, so such a null deeper in the reply also skips the
				// feeds.
				JSONArray mJsonArray = obj.getJSONObject("result")
						.getJSONArray("feeds");

				setFeedList(parseFeedVO(mJsonArray));

			}
		} catch (JSONException e) {
			Log.e("--FeedListResponse.parseJson->", "动态分解异常", e);
		}
	}

	/**
	 * 解析公共Feed格式
	 */
	private ArrayList<FeedListVO> parseFeedVO(JSONArray jsonArray)
			throws JSONException {
		if (jsonArray != null && jsonArray.length() > 0) {

			FeedListVO mVO;
			int length = jsonArray.length();

			JSONObject mScopeObj;
			for (int i = 0; i < length; i++) {
				mVO = new FeedListVO();
				JSONObject mFeedObj = jsonArray.getJSONObject(i);

				JSONObject mLocObj = mFeedObj.getJSONObject("position");

				JSONObject mImgObj = null;
				// The image field is first read as a string; a JSON null reads as "null", which
				// marks a feed without an image and leaves mImgObj null.
				String mImgString = mFeedObj.getString("image");
				if (!"null".equals(mImgString)) {
					mImgObj = mFeedObj.getJSONObject("image");
				}

				mScopeObj = mFeedObj.getJSONObject("scope");
				mFeedObj.getJSONObject("referUsers");

				mVO.setContent(mFeedObj.getString("content"));
				mVO.setFeedId(mFeedObj.getString("feedId"));
				mVO.setUserId(mFeedObj.getString("userId"));
				mVO.setFeedType(mFeedObj.getString("feedType"));
				mVO.setUserName(mFeedObj.getString("userName"));
				mVO.setUserAvatarUrl(mFeedObj.getString("userAvatarUrl"));

				mVO.setSupportFlag(mFeedObj.getString("supportFlag"));
				mVO.setSupportAmount(mFeedObj.getString("supportAmount"));
				mVO.setCommendType(mFeedObj.getString("commendType"));
				mVO.setBestAnswer(mFeedObj.getString("bestAnswer"));
				mVO.setCommentAmount(mFeedObj.getString("commentAmount"));
				mVO.setFavoriteFlag(mFeedObj.getString("favoriteFlag"));

				mVO.setResourceType(mFeedObj.getString("resourceType"));
				mVO.setResourceId(mFeedObj.getString("resourceId"));
				mVO.setCreateTime(mFeedObj.getString("createTime"));

				// getJSONObject throws rather than returning null, so these checks always pass
				// once reached; a missing position or scope aborts the whole page instead.
				if (mLocObj != null) {
					mVO.setLatitude(mLocObj.getString("latitude"));
					mVO.setLongitude(mLocObj.getString("longitude"));
					mVO.setPositionDes(mLocObj.getString("positionDes"));
				}

				// 判断是否包含作为附件在图片展示前展示附件名
				if (!mFeedObj.isNull("attachment")) {
					JSONObject mAttachObj = mFeedObj
							.getJSONObject("attachment");
					mVO.setAttachment(mAttachObj.getString("attachmentName"));
				}

				if (mImgObj != null) {
					mVO.setImageId(mImgObj.getString("imageId"));
					mVO.setImageHeight(mImgObj.getString("imageHeight"));
					mVO.setImageWidth(mImgObj.getString("imageWidth"));
					mVO.setImageUrl(mImgObj.getString("imageUrl"));
					mVO.setMthumbnailUrl(mImgObj.getString("mthumbnailUrl"));
					mVO.setMthumbnailHeight(mImgObj
							.getString("mthumbnailHeight"));
					mVO.setMthumbnailWidth(mImgObj.getString("mthumbnailWidth"));
				}

				if (mScopeObj != null) {
					mVO.setScopeName(mScopeObj.getString("scopeName"));
					mVO.setScopeId(mScopeObj.getString("scopeId"));
					mVO.setScopeType(mScopeObj.getString("scopeType"));
				}

				list.add(mVO);
			}
			return list;
		} else {
			return list;
		}
	}

	public ArrayList<FeedListVO> getFeedList() {
		return feedList;
	}

	public void setFeedList(ArrayList<FeedListVO> feedList) {
		this.feedList = feedList;
	}
}
