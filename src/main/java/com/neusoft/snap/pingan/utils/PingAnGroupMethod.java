/*
 * Builds an IM discussion group from the current user plus the ids in a JSON array, and holds
 * flags that asynchronous callbacks set when a step succeeds. looperGroup starts a worker thread
 * that creates the group unless isCreateSuc is already set. It returns the current value of isSuc
 * without waiting for that thread, so the result reflects only earlier rounds. createGroup
 * subscribes to the create-group topic with the member list, and its handler sets isCreateSuc when
 * the matching reply's code is not -1; upGroup posts group details and sets isOk from the reply in
 * the same way.
 */
package com.neusoft.snap.pingan.utils;

import android.os.Message;

import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingAnGroupMethod {
	/**
	 * Member id list for the create request; the first entry is always the current user.
	 */
	private List<String> params;
	// 判断是否成功
	public volatile boolean isSuc = false;
	// 是否新建群组成功
	private volatile boolean isCreateSuc = false;
	/**
	 * Like the other flags, this is volatile so that writes made on worker or callback threads are
	 * visible to the thread that reads them later.
	 */
	private volatile boolean isLoadSuc = false;
	private volatile boolean isOk = false;

	private ImProvider imProvider;

	public boolean looperGroup(final JSONArray arr) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (isCreateSuc) {
					if (isLoadSuc) {
						isSuc = true;
					}
				} else {
					// 新建群组
					createGroup(arr);
				}
			}
		}).start();
		return isSuc;

	}

	/**
	 * 创建讨论组
	 */
	private void createGroup(JSONArray arr) {
		imProvider = ImProvider.getInstance();
		params = new ArrayList<String>();
		params.add(UserProfileManager.getInstance().getCurrentUserInfo()
				.getUserId());
		// A JSONException stops the loop and keeps the ids added so far.
		try {
			for (int i = 0; i < arr.length(); i++) {
				// toString is applied to each element, so numeric ids become their decimal text.
				params.add(arr.get(i).toString());
			}
		} catch (JSONException e) {
		}
		// 订阅话题，返回结果
		imProvider.subscribe(
				Constant.Topic.CREATE_GROUP.getTopicStr(),
				params,
				new IMessageHandler() {
					@Override
					public String unSub() {
						// The key is the topic string followed by the member list as text. It is
						// the same key handlMessage compares against, so it identifies the reply
						// to this request.
						return Constant.Topic.CREATE_GROUP.getTopicStr()
								+ CommonUtils.List2String(params);
					}

					@Override
					public void handlMessage(String message) {

					}

					@Override
					public void handlMessage(ReceivedMessageBean message) {
						// Only replies whose destination equals that key count, and replies to
						// other create requests are ignored.
						if (message.getDestination().equals(
								Constant.Topic.CREATE_GROUP.getTopicStr()
										+ CommonUtils.List2String(params))) {
							// A code of -1 means failure and any other numeric code marks creation
							// done; a non-numeric code throws NumberFormatException.
							if (Integer.parseInt(message.getData().getCode()) == -1) {
								Message msg = new Message();
								msg.obj = message.getData().getMsg();
							} else {
								isCreateSuc = true;
							}
						}
					}
				});

	}

	/**
	 * 在平台注册保存讨论组信息：讨论组id、名称、创建用户id
	 * 
	 * @param GroupId
	 * @param GroupName
	 * @param CreateId
	 */
	private boolean upGroup(String GroupId, String GroupName, String CreateId) {
		RequestParams params = new RequestParams();
		params.put("", GroupId);
		params.put("", GroupName);
		params.put("", CreateId);
		SnapHttpClient.pinganpost("", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							String status = response.getString("code");
							if (PingAnUtils.isNetSuccess(status)) {
								isOk = true;
							}
						} catch (JSONException e) {
						}
					}

				});
		// Returns isOk as it stands when the post call returns.
		return isOk;
	}

}
