/*
 * Lets the user send a friend request, with an editable verification message, to the user whose id
 * arrives in the "userId" intent extra. onCreate fills the message from a string resource
 * containing the current user's name. The title bar's right button calls sendFriendReq when the
 * text is non-empty, and its left button closes the screen. The server reply's "code" field
 * decides the outcome: "0" shows a confirmation toast and finishes, and any other value shows the
 * server's "msg". A weakly referenced handler can also open a confirm dialog whose OK button sends
 * the same request.
 */
package com.neusoft.snap.activities.friends;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class FriendVerifyRequestActivity extends NmafFragmentActivity {

	SnapTitleBar titleBar;

	private static final int MSG_CONFIRM_SEND = 0;
	private static final int MSG_SEND_SUCCESS = 1;

	/**
	 * The handler reaches the activity only through a weak reference, so a message still queued
	 * after the activity is gone does not keep it reachable.
	 */
	Handler mHandler = new MyHandler(this);

	static class MyHandler extends Handler
	{
		WeakReference<FriendVerifyRequestActivity> instance;

		public MyHandler(FriendVerifyRequestActivity activity)
		{
			instance = new WeakReference<FriendVerifyRequestActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FriendVerifyRequestActivity ins =instance.get();

			// Once the activity has been collected, incoming messages are dropped.
			if(ins != null)
			{
				switch (msg.what) {
				// Only MSG_CONFIRM_SEND has an effect here, and other message codes fall through
				// silently.
				case MSG_CONFIRM_SEND:
					ins.showConfimDialog(ins.getString(R.string.confirm_send_add_friend_msg), true);
					break;
				}
			}
		}
	};
	private SnapConfirmDialog confirmDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_verify_request);

		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				FriendVerifyRequestActivity.this.finish();
			}
		});
		titleBar.setRightLayoutClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				String msg = editMsg.getText().toString();
				// A message made only of spaces counts as non-empty and is sent as typed.
				if(msg!= null && !msg.isEmpty())
				{
					sendFriendReq();
				}
				else
				{
					SnapToast.showToast(FriendVerifyRequestActivity.this,"说点什么吧") ;
				}
			}
		});

		// This id goes to the server as "friendId".
		userId = getIntent().getStringExtra("userId");
		editMsg = (EditText) findViewById(R.id.edit_msg);
		String userName = UserProfileManager.getInstance().getCurrentUserInfo().getUserName();
		// The prefilled text makes the send button work at once without the user typing anything.
		editMsg.setText(getString(R.string.friend_verify_request_msg, userName));
	}

	String userId;
	EditText editMsg;

	private void sendFriendReq()
	{
		String url = UrlConstant.getImUrl() + "friend/send/friendreq";

		// The text is read at send time, so any edits to the prefilled message are what gets
		// posted.
		String msg = editMsg.getText().toString();

		RequestParams param = new RequestParams();
		param.put("friendId", userId);
		param.put("msg", msg);

		SnapHttpClient.postDirect(url, param, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				super.onSuccess(response);
				String code = MyJsonUtils.getString(response, "code");
				String msg = MyJsonUtils.getString(response, "msg");

				// The code is compared as the string "0", so a numeric 0 in the JSON is matched in
				// its string form.
				if (code.equals("0")) {
					SnapToast.showToast(FriendVerifyRequestActivity.this.getActivity(), "添加好友请求已发送");
					FriendVerifyRequestActivity.this.finish();
				} else {
					SnapToast.showToast(FriendVerifyRequestActivity.this.getActivity(), msg);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// On a transport failure the screen stays open, so the user can tap send again.
				SnapToast.showToast(FriendVerifyRequestActivity.this.getActivity(), "好友请求发送失败");
			}
		});
	}


	/**
	 * Each call builds a new dialog and replaces the field, and OK dismisses it before sending, so
	 * one tap sends one request.
	 */
	private void showConfimDialog(String confirm,final boolean save) {
		confirmDialog = new SnapConfirmDialog(this);
		confirmDialog.setContent(confirm);
		confirmDialog.setTitle(R.string.confirm_tip);
		confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				sendFriendReq();
			}
		});
		confirmDialog.show();
	}
}
