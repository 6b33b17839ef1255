/*
 * Last step of group creation: the user picks a visibility level, then the name, description and
 * visibility are posted to the main mobile server's "group/create" endpoint. A reply code of 0
 * opens GroupHomePageActivity for the returned groupId and closes this screen. Any other code
 * shows the server's message followed by a failure text. Back recreates EditGroupJS with both
 * values, because the earlier steps have finished themselves.
 */
package com.neusoft.snap.activities.group;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.Utils;

import org.json.JSONObject;

public class EditGroupGK extends NmafFragmentActivity {
	private String groupName, groupJS;
	private RelativeLayout progressBar;
	/**
	 * Index i pairs with cb[i], and quanxianflag selects the value sent as "publicity". It starts
	 * at 0, so "public" is sent unless another box is tapped.
	 */
	private String[] quanxian = { "public", "private", "private_customer" };// 表示权限，
																			// public
																			// 公开，
																			// private
																			// 私有
																			// 私有可邀请
	private int quanxianflag = 0;
	private CheckBox[] cb = new CheckBox[3];

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.creategroupgongkai);
		init();
	}

	public void init() {
		groupName = this.getIntent().getStringExtra("groupName");
		groupJS = this.getIntent().getStringExtra("groupJS");
		cb[0] = (CheckBox) findViewById(R.id.creategrouppublic);
		cb[1] = (CheckBox) findViewById(R.id.creategroupprivate);
		cb[2] = (CheckBox) findViewById(R.id.creategroupcustom);
		progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
	}

	public void create(View view) {
		// Without a network the request is not sent, and an alert is shown instead.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Utils.showAlertDialog(EditGroupGK.this,
					getResources().getString(R.string.loginnonet));
		} else {
			if (progressBar != null) {
				// The progress overlay is hidden again in both onFailure and onFinish.
				progressBar.setVisibility(View.VISIBLE);
			}

			Release release = new Release();

			release.createUrl(UrlConstant.getMainMobileUrls()).append(
					"group/create");
			release.putItem("name", groupName);
			release.putItem("description", groupJS);
			// For example, tapping the third box sets quanxianflag to 2, and "private_customer" is
			// sent.
			release.putItem("publicity", quanxian[quanxianflag]);
			release.release(new JsonHttpResponseHandler() {
				public void onStart() {
				}

				public void onSuccess(int statusCode, JSONObject response) {
					try {
						// A missing "code", "result" or "groupId" throws a JSON exception, which
						// is only printed, so the user gets no message in that case.
						if (response.getInt("code") == 0) {
							Toast.makeText(EditGroupGK.this,
									response.getString("msg"), 1000).show();
							EditGroupGK.this.startActivity(new Intent()
									.setClass(EditGroupGK.this,
											GroupHomePageActivity.class)
									.putExtra(
											"groupId",
											response.getJSONObject("result")
													.getString("groupId")));
							if (Integer.valueOf(android.os.Build.VERSION.SDK)
									.intValue() >= android.os.Build.VERSION_CODES.ECLAIR) {
								EditGroupGK.this.overridePendingTransition(
										R.anim.slide_bottom_in,
										R.anim.slide_bottom_out);
							}
							// Finishing leaves the new group's home page in place of this screen.
							finish();
						} else {
							Toast.makeText(
									EditGroupGK.this,
									response.getString("msg")
											+ "，"
											+ getResources().getString(
													R.string.createqunfail),
									1000).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

				public void onFailure(Throwable error, String content) {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}

					Toast.makeText(EditGroupGK.this,
							getResources().getString(R.string.createqunfail),
							1000).show();
				};

				@Override
				public void onFinish() {
					if (progressBar != null) {
						progressBar.setVisibility(View.INVISIBLE);
					}

				}
			});
		}
	}

	public void onBackPressed() {
		// Name and description are passed back because EditGroupJS was finished and must be
		// rebuilt from extras.
		Intent intent = new Intent();
		intent.setClass(EditGroupGK.this, EditGroupJS.class);
		intent.putExtra("groupName", groupName);
		intent.putExtra("groupJS", groupJS);
		this.startActivity(intent);
		if (Integer.valueOf(android.os.Build.VERSION.SDK).intValue() >= android.os.Build.VERSION_CODES.ECLAIR) {
			this.overridePendingTransition(R.anim.slide_bottom_in_group,
					R.anim.slide_bottom_out_group);
		}
		EditGroupGK.this.finish();
	};

	public void setPublic(View view) {
		checkBoxState(0);
	}

	public void setPrivate(View view) {
		checkBoxState(1);
	}

	public void setCustom(View view) {
		checkBoxState(2);
	}

	/**
	 * Makes the three boxes act as one choice: for example, clickid 1 checks only the private box
	 * and sets quanxianflag to 1.
	 */
	public void checkBoxState(int clickid) {
		for (int i = 0; i < cb.length; i++) {
			if (clickid == i) {
				cb[i].setChecked(true);
				quanxianflag = i;
			} else {
				cb[i].setChecked(false);
			}
		}
	}

	public void exit(View view) {
		// The exit button behaves exactly like back, returning to the description step with the
		// entered values.
		onBackPressed();
	}
}
