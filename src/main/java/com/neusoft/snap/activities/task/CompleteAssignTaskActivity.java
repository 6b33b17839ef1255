/*
 * Final step of creating a task: takes the task name, deadline string and reminder label from the
 * intent, lets the user pick a principal and participants through ContactsActivity, and posts
 * everything to "task/new". initViews converts the deadline to epoch milliseconds and the reminder
 * label to a two-digit code. Picker results are told apart in onActivityResult by result code,
 * since both pickers are started with request code 0. assignTask sends the fields through Release,
 * then sets result 1 when the reply code is 0 or 2 otherwise, and finishes.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Release;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: CompleteAssignTaskActivity 
 * @Description: 完成任务分配
 */
public class CompleteAssignTaskActivity extends NmafFragmentActivity implements
		View.OnClickListener {

	private ImageView backBtn;
	private RelativeLayout partiLayout;
	private RelativeLayout leaderLayout;
	private TextView partiText;
	private TextView leaderText;
	private EditText describeEdit;
	private Button completeBtn;
	private Button cancelBtn;
	private Intent intent;
	private String taskName;
	/**
	 * Stays null when the "taskTime" extra is missing.
	 */
	private Long planFinishTime;
	private String creatorRemindPoint;
	private String myUserName;
	/**
	 * Null until a principal is picked; the leader field only shows the user's own name by
	 * default.
	 */
	private String principalId;
	private String principalName;
	List<String> names;
	String description;
	/**
	 * Starts empty so participants are optional; a participant pick replaces it.
	 */
	ArrayList<String> ids = new ArrayList<String>();
	private String URL ="task/new";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_complete_assign_task);
		initViews();
	}

	public void initViews() {
		intent = getIntent();
		// 取到上一页传过来的值
		taskName = intent.getStringExtra("taskName");
		String taskTime = intent.getStringExtra("taskTime");
		if (taskTime != null) {
			// 将时间字符串转成长整型
			planFinishTime = stringToLong(taskTime);
		}
		String taskRemind = intent.getStringExtra("taskRemind");
		creatorRemindPoint = getCodeByRemind(taskRemind);
		// 默认负责人是自己
		myUserName = UserProfileManager.getInstance().getCurrentUserInfo().getUserName();
		backBtn = (ImageView) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		leaderLayout = (RelativeLayout) findViewById(R.id.leader_layout);
		leaderLayout.setOnClickListener(this);
		leaderText = (TextView) findViewById(R.id.leader_tv);
		leaderText.setText(myUserName);
		partiLayout = (RelativeLayout) findViewById(R.id.participant_layout);
		partiLayout.setOnClickListener(this);
		partiText = (TextView) findViewById(R.id.participant_tv);
		describeEdit = (EditText) findViewById(R.id.describe_et);
		completeBtn = (Button) findViewById(R.id.complete_btn);
		completeBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancle_btn);
		cancelBtn.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 这里的2= 是负责人页跳转过来的值
		if (2 == resultCode) {
			// 这里取到的id 是负责人
			principalId = data.getStringArrayListExtra("userIds").get(0);
			principalName = data.getStringArrayListExtra("userNames").get(0);
			leaderText.setText(principalName);
		}
		// 这里的1= 是参与人页跳转过来的值
		if (1== resultCode) {
			ids = data.getStringArrayListExtra("userIds");
			names = data.getStringArrayListExtra("userNames");
			// Names are joined with a trailing space each, e.g. ["A","B"] becomes "A B ".
			String s = "";
			for (int i = 0; i < names.size(); i++) {
				s += names.get(i) + " ";
			}
			partiText.setText(s);
		}
	}

	// 由string转为long
	public Long stringToLong(String string) {
		SimpleDateFormat sdf = new SimpleDateFormat(getResources().getString(R.string.format));
		// If parsing fails, d keeps this current time, so the result is the time of the call.
		Date d = new Date();
		try {
			d = sdf.parse(string);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d.getTime();
	}
	
	public String getCodeByRemind(String string) {
		// Maps each reminder label to its code, e.g. "提前10分钟" → "04"; an unknown or null label
		// gives null.
		return "不提醒".equals(string)?"01"://接口规范
			"准时".equals(string)?"02":
			"提前5分钟".equals(string)?"03":
			"提前10分钟".equals(string)?"04":
			"提前30分钟".equals(string)?"05":
			"提前1小时".equals(string)?"06":
			"提前2小时".equals(string)?"07":
			"提前6小时".equals(string)?"08":
			"提前1天".equals(string)?"09":
			"提前2天".equals(string)?"10": null;
	}
	
	/**
	 * @Title ：AlertDialog
	 * @Description ：页面返回询问
	 */
	public void showAlertDialog() {
		final SnapConfirmDialog confirmDialog = new SnapConfirmDialog(this);
		confirmDialog.setContent(getString(R.string.cancel_confirm));
		confirmDialog.setTitle(R.string.confirm_tip);
		confirmDialog.setOkButtonText(getString(R.string.cancel_button));
		confirmDialog.setCancelButtonText(getString(R.string.back_txt));
		confirmDialog.setOkButtonClickListener(
			new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				finish();
			}
		});
		if (!confirmDialog.isShowing()) {
			confirmDialog.show();
		}
	}

	@Override
	public void onClick(View view) {
		// Both pickers open ContactsActivity with request code 0; mark 2 is sent for the principal
		// and mark 1 for participants.
		Intent intent = new Intent();
		switch (view.getId()) {
		case R.id.leader_layout:
			intent.putExtra("mark", 2);
			intent.setClass(this, ContactsActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.participant_layout:
			intent.putExtra("mark", 1);
			intent.setClass(this, ContactsActivity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.complete_btn:
			// Refuses to submit while the principal field is empty.
			if ("".equals(leaderText.getText().toString())) {
				Toast.makeText(this, getResources().getString(R.string.principle_not_null), Toast.LENGTH_SHORT).show();
			} else {
				assignTask();
			}
			break;
		case R.id.cancle_btn:
			showAlertDialog();
			break;
		case R.id.back_btn:
			showAlertDialog();
			break;
		}
	}

	/**
	 * 分配任务
	 */
	public void assignTask() {
		// Network availability is checked before building the request; offline, only a toast is
		// shown.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(CompleteAssignTaskActivity.this, R.string.no_net,
					Toast.LENGTH_SHORT).show();
		} else {
			Release release = new Release();
			release.createUrl(URL);
			release.putItem("principalId", principalId);
			release.putItem("participantIdList", ids);
			release.putItem("taskName", taskName);
			release.putItem("description", describeEdit.getText().toString());
			release.putItem("planFinishTime", planFinishTime.longValue());
			release.putItem("creatorRemindPoint", creatorRemindPoint);
			release.release(new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject jsonObject) {
					try {
						// A reply without a "code" field throws JSONException, so no result is set
						// and the activity stays open.
						int code = jsonObject.getInt("code");
						// 任务创建完成
						if (code == 0) {
							setResult(1);
							finish();
						}
						// 任务创建失败
						else {
							setResult(2);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

		}
	}
}
