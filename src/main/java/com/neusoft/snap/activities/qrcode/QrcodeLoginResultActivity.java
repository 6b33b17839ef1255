/*
 * Confirms a web sign-in started by scanning a QR code, whose text carries a six-character
 * "WEBIM," prefix that is stripped off. Confirming posts the remaining id to the IM server on a
 * background thread, and the outcome comes back to the UI thread through a Handler as a success or
 * failure message. Success sets RESULT_OK and closes the screen; failure shows a toast and
 * re-enables the button. Cancel, back and the title bar's left area all end with RESULT_CANCELED.
 */
package com.neusoft.snap.activities.qrcode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * 二维码扫描登录时的确认界面。
 */
public class QrcodeLoginResultActivity extends NmafFragmentActivity implements View.OnClickListener {
	public static final int MSG_CODE_SUCCESS = 1;
	public static final int MSG_CODE_FAIL = 2;

	View btnOk;
	View btnCancel;

	Handler mHandler;
	private String qrCodeStr;

	SnapTitleBar titleBar;

	/**
	 * Reads the "qrCodeStr" extra once and caches it for later calls.
	 */
	String getQrCodeStr() {
		if (qrCodeStr == null) {
			qrCodeStr = getIntent().getStringExtra("qrCodeStr");
		}
		return qrCodeStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_qrcode_login_result);
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doCancel();
			}
		});

		btnOk = findViewById(R.id.btnOk);
		btnOk.setOnClickListener(this);
		btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);

		// Created on the main thread, so its messages are handled on the UI thread.
		mHandler = new MyHandler(this);
	}

	private void doCancel() {
		setResult(RESULT_CANCELED);
		finish();
	}

	private void doOk() {
		showLoading();
		// Stays disabled until a reply arrives, so repeat taps don't send a second request.
		btnOk.setEnabled(false);

		new Thread(new Runnable() {
			@Override
			public void run() {
				// For example, "WEBIM,abc123" gives uid "abc123".
				String uid = getQrCodeStr().substring("WEBIM,".length());
				try {
					RequestParams postParam = new RequestParams();
					postParam.put("uid", uid);
					String rtn = SnapHttpClient.getClient().postSync(
							UrlConstant.getImUrl() + "webim/2d/writeauthrt",
							postParam);
					JSONObject jo = new JSONObject(rtn);
					// Code 0 means success; a missing code reads as -1 and counts as a failure.
					int code = MyJsonUtils.getInt(jo, "code", -1);
					if (code == 0) {
						mHandler.sendEmptyMessage(MSG_CODE_SUCCESS);
					} else {
						// A non-empty server message is passed along as the message object, for
						// the handler to show.
						String errMsgStr = MyJsonUtils.getString(jo, "msg");
						if (NMafStringUtils.isNotEmpty(errMsgStr)) {
							Message msg = mHandler.obtainMessage(
									MSG_CODE_FAIL, errMsgStr);
							mHandler.sendMessage(msg);
						} else {
							mHandler.sendEmptyMessage(MSG_CODE_FAIL);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					// Network or JSON errors end as a failure with no text, so the handler shows
					// the generic failure string.
					mHandler.sendEmptyMessage(MSG_CODE_FAIL);
				}
			}
		}).start();
	}

	@Override
	public void onBackPressed() {
		doCancel();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (R.id.btnOk == id) {
			doOk();
		} else if (R.id.btnCancel == id) {
			doCancel();
		}
	}

	class MyHandler extends Handler {
		/**
		 * Held weakly so a pending message doesn't keep a closed activity alive; if the activity
		 * is gone, the message is dropped.
		 */
		WeakReference<QrcodeLoginResultActivity> ins;

		MyHandler(QrcodeLoginResultActivity activity) {
			ins = new WeakReference<QrcodeLoginResultActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			QrcodeLoginResultActivity acy = ins.get();
			if (acy != null) {
				switch (msg.what) {
				case MSG_CODE_SUCCESS:
					hideLoading();
					btnOk.setEnabled(true);
					setResult(RESULT_OK);
					SnapToast.showToast(acy, R.string.qrcode_login_success);
					finish();
					break;

				case MSG_CODE_FAIL:
					hideLoading();
					btnOk.setEnabled(true);
					String errMsg = (String) msg.obj;
					// Falls back to the resource text when no server message was attached.
					if (NMafStringUtils.isEmpty(errMsg)) {
						errMsg = acy.getString(R.string.qrcode_login_fail);
					}
					SnapToast.showToast(acy, errMsg);
					break;
				}
			}
		}

	}

}
