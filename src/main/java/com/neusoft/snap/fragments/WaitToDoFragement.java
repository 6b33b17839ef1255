/*
 * Loads the user's uncompleted tasks and shows them in a pull-to-refresh list. Each successful
 * load converts every task's planned finish time to a date and a time, then splits the tasks into
 * a future list and a past list. The list shows one of the two, and the header panel switches
 * between them. taskType records which list is shown, so a tap opens the right task's detail
 * screen, and a delete or complete result from that screen removes the same row. Each resume also
 * fetches a count for the badge.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.activities.task.TaskMainActivity;
import com.neusoft.snap.activities.task.WaitRecTaskActivity;
import com.neusoft.snap.adapters.WaitTaskAdapter;
import com.neusoft.snap.reponse.WaitCountResponse;
import com.neusoft.snap.reponse.WaitResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.vo.WaitToVO;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * 主页面上滑的待办任务的页面
 */
public class WaitToDoFragement extends NmafBaseFragment implements View.OnClickListener {
	/* 待办任务按时间划分为将来时间待办和过时时间待办 panelIsShow：弹出panel headMidTxt：列表名称 allWaitTxt：全部待办
	 * overTimeWaitTxt：超时待办 futureList：将来时间待办的数据集合 pastList过时时间待办的数据集合 */
	private boolean panelIsShow;
	View view;
	private RelativeLayout headLeftLayout, midLayout, headRightLout;
	private Button headLeftBtn, headRightBtn;
	private TextView headMidTxt, allWaitTxt, overTimeWaitTxt;
	private LinearLayout panelLayout;
	private ImageView transImg;
	private Animation panelAnimation, panelAnimationDisappear;
	// 待办的数据
	private ArrayList<WaitToVO> futureList = new ArrayList<WaitToVO>();
	/**
	 * Both lists are the same objects for the fragment's whole life; getFutureList clears and
	 * refills them in place rather than replacing them.
	 */
	private ArrayList<WaitToVO> pastList = new ArrayList<WaitToVO>();
	// 下拉刷新的pullToRefreshListView
	private PullToRefreshListViewGai pullToRefreshListView;
	private WaitTaskAdapter adapter;
	private RelativeLayout progressBar;
	/**
	 * Relative request paths handed to SnapHttpClient.get: URL fetches the task list and
	 * AMOUNT_URL fetches the badge count.
	 */
	private String URL = "task/obtain/uncompleted";
	private String AMOUNT_URL = "task/obtain/receivable/amount";
	/**
	 * One response object is reused for every list request, while waitCountResponse is created
	 * fresh on each getTaskAmount call.
	 */
	private WaitResponse waitResponse = new WaitResponse();
	private WaitCountResponse waitCountResponse;
	// 得到当前系统时间
	private Calendar calendar = Calendar.getInstance();
	/**
	 * Rebuilt on each checkDateIsPastToday call as digit strings in yyyyMMdd and HHmm form, so
	 * they can be compared as numbers.
	 */
	private String currentDateStr;
	private String currentTimeStr;
	/**
	 * These are read when the fragment is created and read again before every split into future
	 * and past tasks, including after pull-to-refresh, so each split compares against that moment.
	 */
	private int mYear = calendar.get(Calendar.YEAR);
	private int mMonth = calendar.get(Calendar.MONTH);
	private int mDay = calendar.get(Calendar.DAY_OF_MONTH);
	private int mHour = calendar.get(Calendar.HOUR_OF_DAY);
	private int mMinute = calendar.get(Calendar.MINUTE);
	/**
	 * 1 means the list shows futureList and 2 means it shows pastList; it is changed only by the
	 * panel items and is passed to startActForResult as its flag.
	 */
	private int taskType = 1;
	// 时间格式化
	private String dateTime;
	// 过期时间任务的绿点
	private TextView greenCircle;
	/**
	 * Stays true until the first request finishes, so only that first load shows the progress
	 * overlay and later pull-to-refresh loads do not.
	 */
	private boolean isFistEntry;
	/**
	 * Replaced by the task list from each successful response before that list is split.
	 */
	private ArrayList<WaitToVO> allList = new ArrayList<WaitToVO>();
	android.app.Activity mainActivity;
	/**
	 * Looked up in the host activity's layout rather than in this fragment's view, so the host
	 * must contain task_drag_layout.
	 */
	DragLayout dragLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.waittodo_main, container, false);
		initViews(view);
		// 请求数据
		requestData(0, 0); // 数据初始化
		initAnimations();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the badge updates after returning from the task detail screen
		// or the receivable task screen.
		getTaskAmount();
	}

	private void initViews(View view) {
		// 待办任务按时间划分为将来时间待办和过时时间待办
		isFistEntry = true;
		mainActivity = getActivity();
		dragLayout = (DragLayout) mainActivity.findViewById(R.id.task_drag_layout);
		headLeftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
		headLeftLayout.setOnClickListener(this);
		headLeftBtn = (Button) view.findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		allWaitTxt = (TextView) view.findViewById(R.id.allWaitTxt);
		greenCircle = (TextView) view.findViewById(R.id.greenCircle);
		allWaitTxt.setOnClickListener(this);
		overTimeWaitTxt = (TextView) view.findViewById(R.id.overTimeWaitTxt);
		overTimeWaitTxt.setOnClickListener(this);
		headMidTxt.setText("待办任务");
		headMidTxt.setOnClickListener(this);
		midLayout = (RelativeLayout) view.findViewById(R.id.headMidLayout);
		midLayout.setOnClickListener(this);
		panelLayout = (LinearLayout) view.findViewById(R.id.panelLayout);
		transImg = (ImageView) view.findViewById(R.id.transImg);
		transImg.setOnClickListener(this);
		progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
		headRightLout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLout.setOnClickListener(this);
		headRightBtn = (Button) view.findViewById(R.id.headRightBtn);
		headRightBtn.setOnClickListener(this);

		// 下拉刷新
		pullToRefreshListView = (PullToRefreshListViewGai) view.findViewById(R.id.pullToRefreshListView);
		// 待办任务列表点击事件
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// 跳转至详情页面
				startActForResult(position - 1, taskType);
			}
		});

		/* 下拉刷新 当松开后执行该方法 */
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 请求数据
				requestData(1, 0);
			}
		});
	}

	/** 初始化数据 */
	private void requestData(final int flag, final int flagList) {
		SnapHttpClient.get(URL, new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
				// 在Activity时进动画使进度条弹出 在刷新时没有那么快进动画故而前提要看是否是在刷新
				if (isFistEntry)
					progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// 解析返回包
				waitResponse.parseJson(response);
				if ("0".equals(waitResponse.getResult())) {
					allList = waitResponse.getWaitList();
					// 得到两种时间的数据
					getFutureList(allList);
					// The null check covers a refresh that succeeds when no adapter exists yet,
					// for example after a failed first load; calling notify on a null adapter
					// would throw.
					if (flag == 0 || adapter == null) { // 当flag为0时说明是在初始数据（还没有进入刷新状态）所以应该对adapter进行初始化 否则说明已经刷新过了应该使用notify
						adapter = new WaitTaskAdapter(mainActivity, futureList, 0);
						pullToRefreshListView.setAdapter(adapter);
					} else {
						// Keeps the current adapter, whichever list it shows, because
						// getFutureList has just refilled both lists in place.
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(mainActivity, waitResponse.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mainActivity, "获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Hides the overlay, ends the refresh animation for flag 1, and clears isFistEntry
				// so later loads skip the overlay.
				progressBar.setVisibility(View.GONE);
				// 刷新完成
				if (flag == 1)
					pullToRefreshListView.onRefreshComplete();
				isFistEntry = false;
			}
		});
	}

	/* 获取待办数额 及是否有过期未处理的消息 */
	public void getTaskAmount() {
		waitCountResponse = new WaitCountResponse();
		SnapHttpClient.get(AMOUNT_URL, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				waitCountResponse.parseJson(response);
				if ("0".equals(waitCountResponse.getResult())) {
					// An open amount of "0" hides the badge. Any other value is shown exactly as
					// the server sent it.
					if ("0".equals(waitCountResponse.getOpenAmount())) {
						greenCircle.setVisibility(View.INVISIBLE);
					} else {
						greenCircle.setText(waitCountResponse.getOpenAmount());
						greenCircle.setVisibility(View.VISIBLE);
					}
				} else {
					// Hides the badge when the result is not "0" or the request fails, so an old
					// count is not left showing.
					greenCircle.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				greenCircle.setVisibility(View.INVISIBLE);
			}
		});
	}

	/** 初始化动画 */
	private void initAnimations() {
		panelAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_feed_panel);
		panelAnimationDisappear = AnimationUtils.loadAnimation(mainActivity, R.anim.anim_feed_panel_disapear);
	}

	/**
	 * Description:设置各种View的事件监听的方法
	 * 
	 * @see View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The left button and its surrounding layout both open the drawer, so a tap on either area
		// works.
		if (id == R.id.headLeftBtn) { // 头部左边按钮事件
			dragLayout.open();
		} else if (id == R.id.headLeftLayout) { // 头部左边按钮事件
			dragLayout.open();
		} else if (id == R.id.transImg) { // panel显示后中间透明层布局事件
			// Tapping the see-through layer behind the panel closes the panel the same way the
			// header toggle does.
			transImg.setVisibility(View.GONE);
			panelLayout.setVisibility(View.GONE);
			panelIsShow = false;
			panelLayout.startAnimation(panelAnimationDisappear);
		} else if (id == R.id.headMidLayout) { // 头部文字点击事件
			// Tapping the header text or its layout toggles the panel; panelIsShow is the only
			// record of whether the panel is open.
			if (!panelIsShow) {
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				// 设置中间层可见
				transImg.setVisibility(View.VISIBLE);
			} else {
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.GONE);
			}
		} else if (id == R.id.headMidTxt) {
			if (!panelIsShow) {
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
			} else {
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.GONE);
			}
		} else if (id == R.id.headRightBtn) { // 头部右侧按钮点击事件
			startActivity(new Intent().setClass(mainActivity, WaitRecTaskActivity.class));
		} else if (id == R.id.headRightLout) { // 头部右侧按钮点击事件
			startActivity(new Intent().setClass(mainActivity, WaitRecTaskActivity.class));
		} else if (id == R.id.allWaitTxt) { // panel弹出后全部待办点击事件
			// Builds a new adapter over futureList and sets taskType to 1, so later item taps
			// index futureList.
			adapter = new WaitTaskAdapter(mainActivity, futureList, 0);
			pullToRefreshListView.setAdapter(adapter);
			taskType = 1;
			panelLayout.setVisibility(View.GONE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.GONE);
		} else if (id == R.id.overTimeWaitTxt) { // panel弹出后超时待办点击事件
			// Does the same for pastList and sets taskType to 2, so later item taps index pastList
			// and request code 1 is used.
			adapter = new WaitTaskAdapter(mainActivity, pastList, 0);
			pullToRefreshListView.setAdapter(adapter);
			taskType = 2;
			panelLayout.setVisibility(View.GONE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.GONE);
		}
	}

	/** 得到待办任务的两个集合：将来待办和过期待办 */
	private void getFutureList(final ArrayList<WaitToVO> allList) {
		// Reads the clock again here, so every task in this load is compared against the same
		// minute.
		calendar = Calendar.getInstance();
		mYear = calendar.get(Calendar.YEAR);
		mMonth = calendar.get(Calendar.MONTH);
		mDay = calendar.get(Calendar.DAY_OF_MONTH);
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		futureList.clear();
		pastList.clear();
		if (allList != null) {
			for (int i = 0; i < allList.size(); i++) {
				// 时间格式化
				dateTime = SnapUtils.formatTime(Long.valueOf(allList.get(i).getPlanFinishTime()));
				String dateStr = dateTime.substring(0, 10);
				String timeStr = dateTime.substring(11, 16);
				allList.get(i).setFormateDate(dateStr);
				allList.get(i).setFormateTime(timeStr);
				// 检查该项任务是否过期 分为过期待办 和将来待办
				if (!checkDateIsPastToday(allList.get(i), dateStr, timeStr)) {
					futureList.add(allList.get(i));
				} else {
					pastList.add(allList.get(i));
				}
			}
		}
	}

	/** 判断当前时间与传入的时间比较是否是过去的 */
	public boolean checkDateIsPastToday(WaitToVO mVO, String dateStr, String timeStr) {
		// Zero-pads each part into yyyyMMdd, adding one to Calendar's zero-based month: mMonth 2
		// and mDay 5 become "0305". The time becomes HHmm: mHour 9 and mMinute 7 become "0907".
		currentDateStr = String.valueOf(mYear) + String.valueOf((((mMonth + 1) < 10) ? ("0" + (mMonth + 1)) : (mMonth + 1)))
				+ ((mDay < 10) ? "0" + mDay : mDay);
		currentTimeStr = String.valueOf(((mHour < 10) ? "0" + mHour : mHour)) + ((mMinute < 10) ? "0" + mMinute : mMinute);
		// Expects a date with exactly three slash-separated parts and a time with two
		// colon-separated parts; joining them gives the same fixed-width digit form.
		String[] arr = dateStr.split("/");
		String[] arrStr = timeStr.split(":");
		dateStr = arr[0] + arr[1] + arr[2];
		timeStr = arrStr[0] + arrStr[1];
		if (currentDateStr.equals(dateStr)) {
			// Compares the times as integers. With current 0907 (907) and a task at 08:30 (830),
			// 907 > 830, so the task is marked overtime today. A task due in the current minute is
			// not.
			if (Integer.valueOf(currentTimeStr) > Integer.valueOf(timeStr)) {
				mVO.setTodayOvertime(true);
			} else {
				mVO.setTodayOvertime(false);
			}
			mVO.setToday(true);
		} else {
			mVO.setToday(false);
		}
		// 截止日期早于今天即为过期
		boolean result = Long.valueOf(currentDateStr) > Long.valueOf(dateStr) ? true : false;
		if (result) {
			mVO.setPreviousDay(true);
		} else {
			mVO.setPreviousDay(false);
		}
		return result;
	}

	/** 跳转页面 */
	public void startActForResult(int position, int flag) {
		Intent intent = new Intent();
		// when flag = 1,游览的是将来待办任务
		// when flag = 2,游览的是过期待办任务
		if (flag == 1) {// 将来待办
			intent.putExtra("taskId", futureList.get(position).getTaskId());
			intent.putExtra("position", position);
			intent.setClass(mainActivity, TaskDetailInfoActivity.class);
			startActivityForResult(intent, 0);
		} else if (flag == 2) {// 过期待办
			intent.putExtra("taskId", pastList.get(position).getTaskId());
			intent.putExtra("position", position);
			intent.setClass(mainActivity, TaskDetailInfoActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/** 刷新Adapter */
	public void notifyAdapter() {
		// Requires an adapter to exist, which is true once a load has succeeded or a panel item
		// has been tapped.
		adapter.notifyDataSetChanged();
	}

	/** 删除数据 */
	public void remove(int position, int requestCode) {
		// The position must be valid for the chosen list, or ArrayList.remove throws; any request
		// code other than 0 or 1 removes nothing.
		if (requestCode == 0) {
			futureList.remove(position);
		} else if (requestCode == 1) {
			pastList.remove(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only on result code 3 with returned data.
		if (resultCode != 3 || data == null) {
			return;
		}
		// Continues only when the "delete" extra or the "complete" extra is true; any other result
		// leaves the lists unchanged.
		if (!(data.hasExtra("delete") && data.getBooleanExtra("delete", false)) && !(data.hasExtra("complete") && data.getBooleanExtra("complete", false))) {
			return;
		}
		// Falls back to position 0 when the result carries no position extra, then refreshes the
		// list so the removed row disappears.
		remove(data.getIntExtra("position", 0), requestCode);
		notifyAdapter();
	}

}
