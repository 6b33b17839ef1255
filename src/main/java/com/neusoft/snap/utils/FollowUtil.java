/*
 * Sends a follow or unfollow request for one user and mirrors the new relation into the fan-list
 * entry, the button background and the local contacts store. The request is asynchronous, and
 * every update happens in the JSON callback. The DAO and the last relation value are kept in
 * static fields that all calls share.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.vo.PersonalFansVO;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: FollowUtil
 * @Description: TODO(取关)
 *
 */
public class FollowUtil {

	private static ContactsDao mContactsDao;
	/**
	 * Overwritten by each successful response and read back inside the callback, not returned to
	 * the caller.
	 */
	public static String relation;

	public static void followRequest(Context context, final String userId,
									 final String url, final View v,
									 final ArrayList<PersonalFansVO> list, final int position) {
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(context, R.string.noti_nonet_text, 1000).show();
		} else {
			mContactsDao = new ContactsDao(context);

			Release release = new Release();
			release.createUrl(UrlConstant.getMainMobileUrls()).append(url);
			release.putItem("targetId", userId);

			// Only the literal follow endpoint gets type=user; for any other url the request is
			// sent but both response branches skip it.
			if (url.equals("relation/follow")) {
				release.putItem("type", "user");
			}
			release.release(new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						if (url.equals("relation/follow")) {
							// The result status is read before the code is checked, so a follow
							// response without result throws JSONException, which is only printed,
							// and the button keeps its background.
							JSONObject relationObject = response
									.getJSONObject("result");
							relation = relationObject.getString("status");

							String code = response.getString("code");
							if ("0".equals(code)) {
								list.get(position).setRelation(relation);
								v.setBackgroundResource(R.drawable.attention_dark);
								mContactsDao.update("1", userId);

							} else {
								v.setBackgroundResource(R.drawable.attention);
							}
						}

						if (url.equals("relation/unfollow")) {
							String MSG = response.getString("msg");
							String code = response.getString("code");
							// Unfollow succeeds only when the code is 0 and the message matches
							// the fixed success text; the contact is then stored as "0", the
							// counterpart of "1" on follow.
							if ("0".equals(code)
									&& MSG.equals("取消关注成功")) {
								relation = "0";
								list.get(position).setRelation(relation);
								v.setBackgroundResource(R.drawable.attention);
								mContactsDao.update("0", userId);
							} else {
								v.setBackgroundResource(R.drawable.attention_dark);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
				}

				@Override
				public void onFinish() {
					super.onFinish();
				}
			});
		}
	}
}
