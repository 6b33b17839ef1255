/*
 * Lets the user edit a department's description and save it to the server. The department id and
 * current text come from the launching intent's "id" and "content" extras. On save, the id and the
 * new text are posted to "dept/description/edit" while a progress overlay is shown. A response
 * with code 0 returns RESULT_OK with "deptId" and "changevalue" extras and closes the screen; any
 * other outcome shows a failure dialog and the screen stays open.
 */
package com.neusoft.snap.activities.department;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.utils.textclick.TextInputListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDetailActivity extends NmafFragmentActivity {

	private TextView editInfoTitle;

	private EditText nowInfo;

	/**
	 * Taken from the "id" extra, so it stays null if the extra is absent; it is sent as deptId and
	 * returned in the result intent.
	 */
	private String id = null;

	private TextView showSize;
	
	/**
	 * Waiting overlay, null-checked before each visibility change.
	 */
	private RelativeLayout progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_detailed_info);
		init();
	}

	public void init() {
		editInfoTitle = (TextView) findViewById(R.id.edit_info_title);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		editInfoTitle.setText(getString(R.string.jieshao));
		nowInfo = (EditText) findViewById(R.id.nowinfo);
		showSize = (TextView) findViewById(R.id.changeinfoshowsize);
		// The listener is attached before setText, so it also sees the prefilled content as well
		// as later edits.
		nowInfo.addTextChangedListener(new TextInputListener(nowInfo, 140,
				showSize));
		// A missing "content" extra becomes an empty string, so the field never receives null.
		nowInfo.setText(null == intent.getStringExtra("content") ? ""
				: intent.getStringExtra("content"));
		Editable etext = nowInfo.getText();
		// Moves the cursor to the end of the prefilled text.
		Selection.setSelection(etext, etext.length());
		
		progressBar = (RelativeLayout)findViewById(R.id.progress_bar);
	}

	public void exit(View view) {
		finish();
	}

	public void saveInfo(View view) {
		// With no network only a dialog is shown: no request is sent and the overlay stays hidden.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Utils.showAlertDialog(this, getResources().getString(R.string.loginnonet));
		} else {
			// 点击保存时隐藏软件盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(getWindow().getDecorView()
						.getWindowToken(), 0);
			}
			//显示等待页面
			if(progressBar != null){
				progressBar.setVisibility(View.VISIBLE);
			}
			// 保存部门介绍
			final String value = nowInfo.getText().toString();
			Release release = new Release();
			release.createUrl(UrlConstant.getMainMobileUrls()).append(
					"dept/description/edit");
			release.putItem("deptId", id);
			release.putItem("description", value);
			release.release(new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						// Only code 0 counts as success.
						if (response.getInt("code") == 0) {
							Intent it = new Intent();
							it.putExtra("deptId", id);
							it.putExtra("changevalue", value);
							setResult(Activity.RESULT_OK, it);
							// exit ignores its view argument, so passing null is fine.
							exit(null);
						} else {
							Utils.showAlertDialog(ChangeDetailActivity.this, getString(R.string.changeunsuccess));
						}
					} catch (JSONException e) {
						// A response without an integer "code" is only logged; the user sees no
						// dialog.
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					Utils.showAlertDialog(ChangeDetailActivity.this, getString(R.string.changeunsuccess));
				}

				@Override
				public void onFinish() {
					//隐藏等待页面
					if(progressBar != null){
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

}
