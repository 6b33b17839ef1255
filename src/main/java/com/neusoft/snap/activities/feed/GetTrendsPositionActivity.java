/*
 * Lets the user set who can see a post: open to everyone, or one group or department chosen from a
 * dialog list loaded from the server. The selection lives in shared fields: idTemp holds "open" or
 * the chosen id, name holds the chosen row's name, scopeType holds "02" for groups or "03" for
 * departments, and positionFlag marks the open state. moreQun and moreBumen set the dialog title
 * and scopeType, then httpRequest loads the list and shows the dialog; a row tap stores the
 * selection and closes it. exit and the back key send the selection back as "positionflag",
 * "positionName" and "scopeType". goTo can instead open GetPositionActivity, whose returned id is
 * passed straight on by onActivityResult and returnTo.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.PositionInfoAdapter;
import com.neusoft.snap.reponse.PositionResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择可见范围：
 * 
 * 
 */
public class GetTrendsPositionActivity extends NmafFragmentActivity {

	// 公开状态
	private final String ALL = "open";
	/**
	 * Request code for goTo; onActivityResult checks only the result code, not this value.
	 */
	private final int getPosition = 1;

	// 标示当前可见范围的id
	private String positionFlag = null, name, scopeType;

	private ListView listView;
	// 数据集合
	private List<Map<String, String>> list;
	// 是否公开,是公开对应的的标识
	private CheckBox checkBox;

	/**
	 * One dialog is built in init and reused for both groups and departments, along with its list
	 * view and title.
	 */
	private Dialog aDialog;
	// 全聘公务群
	private final String qunUrl = "microblog/obtain/groups";
	// 全聘部门
	private final String bumenUrl = "microblog/obtain/departments";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setpublicinfo);
		init();
	}

	/**
	 * 初始化显示界面
	 */
	public void init() {
		// init must run before moreQun, moreBumen, closeDialog or onBackPressed, since each of
		// them uses aDialog.
		aDialog = new Dialog(GetTrendsPositionActivity.this, R.style.TipDialog);
		aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aDialog.setContentView(R.layout.selection_dialog);
		TextView cancelBtn = (TextView) aDialog.findViewById(R.id.cancel_btn);
		listView = (ListView) aDialog.findViewById(R.id.positionlistview);

		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				aDialog.dismiss();

			}
		});

		// Selection passed in by the caller; null means the post is open.
		idTemp = getIntent().getStringExtra("positionFlag");

		checkBox = (CheckBox) findViewById(R.id.positionall);// 是否公开
		// 如果群或者部门，这是正常显示，否则是all
		if (idTemp == null) {
			// Only with no incoming id do both fields become "open"; with an incoming id
			// positionFlag stays null, so the first setAll tap switches to open.
			idTemp = positionFlag = ALL;
		}
		// 公开
		checkBox.setChecked(idTemp.equals(ALL) ? true : false);
	}

	/**
	 * 改变公开图形
	 * 
	 * @param v
	 */
	public void setAll(View v) {
		// 如果不是全部，则改为全部，并且显示图标
		if (!ALL.equals(positionFlag)) {
			// Reached only when the scope is not already open; tapping again while open changes
			// nothing.
			positionFlag = ALL;
			idTemp = ALL;
			// The background drawable changes here, and name and scopeType are cleared. The
			// checked state set in init keeps its value.
			name = null;
			scopeType = null;
			checkBox.setBackgroundResource(R.drawable.select);
		}
	}

	/**
	 * 接收选择的群或部门并返回
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is checked first, so a child that finished without setResult, and so
		// sent no intent, is skipped before data is read.
		if (Activity.RESULT_OK == resultCode
				&& data.getStringExtra("positionflag") != null) {
			// The child's id is returned at once; scopeType goes along with whatever value it last
			// had, possibly null.
			returnTo(data.getStringExtra("positionflag"));
		}
	}

	/**
	 * 跳转到群或部门
	 * 
	 * @param btemp
	 */
	public void goTo(boolean btemp) {

		// true opens the group list and false opens the department list in GetPositionActivity.
		Intent it = new Intent();
		it.putExtra("positiontype", btemp);
		it.setClass(this, GetPositionActivity.class);
		startActivityForResult(it, getPosition);

	}

	/**
	 * 点击返回，并且将标示返回
	 * 
	 * @param positionflagtemp
	 */
	public void returnTo(String positionflagtemp) {
		Intent it = new Intent();
		// A null argument falls back to positionFlag, which is "open" or null.
		it.putExtra("positionflag", positionflagtemp == null ? positionFlag
				: positionflagtemp);
		it.putExtra("scopeType", scopeType);

		setResult(Activity.RESULT_OK, it);
		finish();
	}

	/**
	 * 更多群
	 * 
	 * @param view
	 */
	public void moreQun(View view) {
		// "02" marks a group scope and "03" a department scope; exit and returnTo pass this code
		// back to the caller.
		scopeType = "02";
		TextView tv = (TextView) aDialog.findViewById(R.id.selecttitle);
		tv.setText(this.getResources().getString(R.string.choosepublicqun));
		showAlertDialog(qunUrl, "groups");
	}

	/**
	 * 更多部门
	 */
	public void moreBumen(View view) {
		scopeType = "03";

		TextView tv = (TextView) aDialog.findViewById(R.id.selecttitle);
		tv.setText(this.getResources().getString(R.string.choosepublicbumen));
		showAlertDialog(bumenUrl, "departments");
	}

	/**
	 * 点击完成发表动态设置退出
	 * 
	 * @param v
	 */
	public void exit(View v) {
		Intent it = new Intent();
		it.putExtra("positionflag", idTemp);
		it.putExtra("positionName", name);
		it.putExtra("scopeType", scopeType);
		setResult(Activity.RESULT_OK, it);
		finish();
	}

	/**
	 * 点击群或部门“更多”时show的弹出界面
	 */
	public void showAlertDialog(String url, String positionType) {
		// The dialog is shown only after the request succeeds with code 0.
		httpRequest(url, positionType);

	}

	/**
	 * HTTP请求
	 */
	public void httpRequest(String url, final String positionType) {
		// With no network an alert is shown and the dialog stays hidden.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Utils.showAlertDialog(GetTrendsPositionActivity.this,
					getResources().getString(R.string.loginnonet));
		} else {

			SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode,
						JSONObject response) {
					try {
						if (response.getInt("code") == 0) {
							list = PositionResponse.getList(response, positionType);
							// The current idTemp is handed to the adapter along with the rows.
							final PositionInfoAdapter positionInfoAdapter = new PositionInfoAdapter(
									GetTrendsPositionActivity.this, list,
									idTemp);
							listView.setAdapter(positionInfoAdapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int i, long id) {
									// Clearing positionFlag lets a later setAll tap switch back to
									// open.
									positionFlag = null;
									// A row {deptId=d7, name=Sales} sets idTemp to "d7" and name
									// to "Sales".
									idTemp = list.get(i).containsKey("groupId") ? list
											.get(i).get("groupId") : list
											.get(i).get("deptId");
									name = list.get(i).get("name");
									// 显示不公开
									checkBox.setBackgroundResource(R.drawable.notselect);
									aDialog.dismiss();
								}
							});

							// A nonzero code skips this, so the dialog never opens and no message
							// is shown.
							aDialog.show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				public void onFailure(Throwable error, String content) {
					Toast.makeText(
							GetTrendsPositionActivity.this,
							GetTrendsPositionActivity.this.getResources()
									.getString(R.string.getdataunsuccess), 1000)
							.show();
				}
			});
		}
	}

	/**
	 * Back
	 */
	@Override
	public void onBackPressed() {
		// The first back press closes an open dialog; the next one returns the current selection
		// through exit.
		if (aDialog.isShowing()) {
			aDialog.dismiss();
		} else {
			exit(null);
		}
	}

	/**
	 * 关闭弹出层
	 */
	public void closeDialog() {
		aDialog.dismiss();
		if (idTemp != null) {
			checkBox.setBackgroundResource(R.drawable.notselect);
		}
	}

	/**
	 * Current selection sent back by exit as "positionflag": "open" or a group or department id.
	 */
	private String idTemp = null;
}
