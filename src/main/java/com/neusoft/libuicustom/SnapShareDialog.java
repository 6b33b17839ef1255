/*
 * A share sheet built as a DialogFragment that sits at the bottom of the screen, with three share
 * targets and a cancel button. onCreate registers the app with the WeChat SDK. onCreateDialog then
 * inflates the layout, binds the views and routes every click to this fragment. onClick maps the
 * clicked view's id to a WeChat chat share, a WeChat moments share or an SMS share, and it
 * dismisses the sheet after every tap, including cancel. The WeChat paths first check that the app
 * is installed and supports the API, and show a toast instead of sending if not.
 */
package com.neusoft.libuicustom;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 分享对话框
 * 
 * 
 */
public class SnapShareDialog extends DialogFragment implements
		android.view.View.OnClickListener {
	// 字符串常量
	public static final String WX_APPID = "YOUR_WX_APP_ID";

	// 微信对话
	private TextView mWeChatTv;
	// 朋友圈
	private TextView mFriendTv;
	// 消息
	private TextView mMsgTv;
	// 取消按钮
	private Button mCancelBtn;

	// 微信的API
	private IWXAPI mWxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created in onCreate, which runs before onCreateDialog, so the API object exists by the
		// time any share button can be tapped.
		mWxApi = WXAPIFactory
				.createWXAPI(this.getActivity(), WX_APPID, true);
		mWxApi.registerApp(WX_APPID);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.share_dialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 用LayoutInflater填充对话框布局
		final LayoutInflater inflater = LayoutInflater.from(this.getActivity());
		View view = inflater.inflate(R.layout.snap_share_dialog, null);
		dialog.setContentView(view);
		// A tap outside the sheet cancels it without any share action.
		dialog.setCanceledOnTouchOutside(true);

		// 初始化View 以及监听事件
		initView(view);
		// Must follow initView, because it sets listeners on the fields that initView fills.
		initListeners();

		// 设置位置和宽度
		Window window = dialog.getWindow();
		// Bottom gravity with a MATCH_PARENT width makes the sheet span the full width at the
		// bottom of the screen; setAttributes applies the edited copy.
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.BOTTOM;
		wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wlp);

		return dialog;
	}

	/**
	 * 初始化监听事件
	 */
	private void initListeners() {
		mWeChatTv.setOnClickListener(this);
		mFriendTv.setOnClickListener(this);
		mMsgTv.setOnClickListener(this);
		mCancelBtn.setOnClickListener(this);
	}

	/**
	 * 初始化view
	 * 
	 * @param view
	 */
	private void initView(View view) {
		mWeChatTv = (TextView) view.findViewById(R.id.share_dialog_wechat);
		mFriendTv = (TextView) view.findViewById(R.id.share_dialog_friend);
		mMsgTv = (TextView) view.findViewById(R.id.share_dialog_message);
		mCancelBtn = (Button) view.findViewById(R.id.share_dialog_cancel);
	}

	/**
	 * 点击事件
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.share_dialog_wechat) {
			shareToWeChat(true);
		} else if (id == R.id.share_dialog_friend) {
			shareToWeChat(false);
		} else if (id == R.id.share_dialog_message) {
			sharetoMsg();
		} else if (id == R.id.share_dialog_cancel) {
        }
		// Runs after whichever branch matched, and also for cancel or an unknown id, so each tap
		// closes the sheet.
		dismiss();
	}

	/**
	 * 分享到消息
	 */
	private void sharetoMsg() {
		// "smsto:" with no number opens the compose screen without a recipient; the text travels
		// in the "sms_body" extra.
		Uri smsToUri = Uri.parse("smsto:");
		Intent sendIntent = new Intent(android.content.Intent.ACTION_VIEW,
				smsToUri);
		sendIntent
				.putExtra(
						"sms_body",
						"SaCa SNAP\n企业社交化协作平台\n"
								+ "snap 让沟通更安全、让协作更高效。我在使用，推荐你一起使用。\n"
								+ "https://www.product.example/odata/");
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}

	/**
	 * 分享到微信
	 * 
	 * @param wichet
	 *            true/false 对话/好友圈
	 */
	private void shareToWeChat(boolean wichet) {
		// Each failed check shows a toast and sends nothing; the sheet is still dismissed
		// afterwards by onClick.
		if (!mWxApi.isWXAppInstalled()) {
			Toast.makeText(getActivity(), "没有安装微信", Toast.LENGTH_SHORT).show();
		} else if (!mWxApi.isWXAppSupportAPI()) {
			Toast.makeText(getActivity(), "微信版本过低", Toast.LENGTH_SHORT).show();
		} else {
			String url = "https://www.product.example/odata/";
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = url;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "SaCa SNAP\n企业社交化协作平台";
			msg.description = "snap 让沟通更安全、让协作更高效。我在使用，推荐你一起使用。";
			// The thumbnail is decoded from the bundled drawable on every share rather than
			// cached.
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.share_dialog_icon);
			msg.setThumbImage(thumb);
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds gives each request its own transaction string.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// true sends to a chat session, false to the timeline.
			req.scene = wichet ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			mWxApi.sendReq(req);
		}
	}

}
