/*
 * Shows the current user's tasks as a one-month calendar that marks task days, a three-month
 * picker, and a list of one chosen day's tasks inside a sliding drawer. onActivityCreated sets the
 * date window fields, waits briefly, then requests both the marked dates (minMonth to maxMonth)
 * and today's tasks (zeroHour to endHour) from the same endpoint. Each request's onFinish sets
 * dateRequestOk or listRequestOk and messages mHandler. mHandler binds the list, dismisses the
 * loading dialog and opens the drawer only when both flags are set. Later taps on a marked day, a
 * month pick or the arrow buttons move the Calendar fields and send single requests again, and
 * results from the detail screen edit the list in place.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.ContactsActivity;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.activities.task.TaskMainActivity;
import com.neusoft.snap.adapters.CalendarTasksAdapter;
import com.neusoft.snap.reponse.CalendarTaskResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.calendar.CalendarPickerView;
import com.neusoft.snap.views.calendar.MonthCellDescriptor;
import com.neusoft.snap.views.calendar.MonthView;
import com.neusoft.snap.views.calendar.MultiDirectionSlidingDrawer;
import com.neusoft.snap.vo.CalendarTaskVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

/**
 * 普通任务主界面（日历任务界面）
 *
 */
public class CalendarFragment extends NmafBaseFragment implements View.OnClickListener {
	android.app.Activity mainActivity;
	private MultiDirectionSlidingDrawer mDrawer;

	private CalendarPickerView calendarView; // 日历视图
	private CalendarPickerView monthView; // 月份选择视图

	private Button headLeftBtn;
	private RelativeLayout headLeftLayout;

	private Button headContactBtn;
	private RelativeLayout headContactLayout;

	private Button headRightBtn;
	private RelativeLayout headRightLayout;

	public TextView headMidTxt;
	private ImageView headMidArrow;

	private ImageView leftBtn;
	private ImageView rightBtn;

	private Animation leftOutAnim;
	private Animation leftInAnim;
	private Animation rightInAnim;
	private Animation rightOutAnim;

	final Calendar MAX_YEAR = Calendar.getInstance(); // 当前时间的10年后

	private Calendar FIRST_DAY;
	private Calendar monthDate;

	private Calendar minMonth;
	private Calendar maxMonth;

	private boolean BTN_FLAG = true; // 月份视图与列表切换标志
	private String userId;
	private ArrayList<Date> dates = new ArrayList<Date>();
	/**
	 * Read when the field is initialised, before initViews moves MAX_YEAR ten years ahead, so it
	 * holds the current year.
	 */
	private int CUR_YEAR = MAX_YEAR.get(Calendar.YEAR);
	/**
	 * Mirrors whether the drawer is open; the listeners in setDrawerState keep it up to date and
	 * headRightButtonClick reads it. It starts as true.
	 */
	private boolean DRAWER_STATE = true;

	private FrameLayout contentLayout;
	private FrameLayout listLayout;
	private RelativeLayout calendarContent;

	private ArrayList<CalendarTaskVO> list = new ArrayList<CalendarTaskVO>();
	private ListView listView;
	private CalendarTasksAdapter mAdapter;
	private Calendar CURRENT = Calendar.getInstance();
	/**
	 * zeroHour and endHour bound the single-day task query; setStartTimeParams and
	 * setEndTimeParams write them before requestTasksList reads them.
	 */
	private Calendar zeroHour = Calendar.getInstance();
	private Calendar endHour = Calendar.getInstance();

	private CalendarTaskResponse mResponse;
	private RequestParams mParams;

	private CustomDialog mDialog;

	/**
	 * Each flag is set by the onFinish of one startup request; mHandler acts only when both are
	 * true and then resets them.
	 */
	private boolean dateRequestOk = false;
	private boolean listRequestOk = false;

	/**
	 * Set to the logged-in user in initViews and passed to every request.
	 */
	private String currentUserId;

	/**
	 * 加载数据状态，更新UI使用Handler
	 */
	Handler mHandler = new Handler() {
		// Runs for both message codes, so whichever startup request finishes second triggers the
		// binding, whatever order the responses arrive in.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(dateRequestOk && listRequestOk) {
				mAdapter = new CalendarTasksAdapter(getActivity(), list);
				listView.setAdapter(mAdapter);
				mDialog.dismiss();
				dateRequestOk = false;
				listRequestOk = false;
				mDrawer.open();
			}
		};
	};

	View view;
	/**
	 * The marked-date request and the day-list request both use this path; only their start and
	 * end parameters differ.
	 */
	private String TASK_URL = "task/schedule";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.task_calendar_main, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The dialog stays up until mHandler sees both startup requests finished.
		mDialog = new CustomDialog(getActivity(), R.style.CustomDialog);
		mDialog.show();
		initViews();
		// setParams fills minMonth and maxMonth for requestTasksDates, and the two setters fill
		// zeroHour and endHour with today for requestTasksList, so all three must run before the
		// delayed requests.
		setParams();
		setStartTimeParams(new Date());
		setEndTimeParams(new Date());
		// Requests, animation loading and drawer listeners are deferred by 100 ms on the main
		// thread. Flag 0 marks the list request as a startup request, which reports to mHandler
		// instead of binding its own adapter.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				requestTasksDates(currentUserId);
				requestTasksList(0, currentUserId);
				initAnimation();
				setDrawerState();
			}
		}, 100);
	}

	/**
	 * 初始化各种控件
	 */
	private void initViews() {
		mainActivity = getActivity();
		userId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
		currentUserId = userId;
		headLeftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
		headLeftLayout.setOnClickListener(this);
		headLeftBtn = (Button) view.findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);
		headContactLayout = (RelativeLayout) view.findViewById(R.id.headContactLout);
		headContactLayout.setOnClickListener(this);
		headContactBtn = (Button) view.findViewById(R.id.headContactBtn);
		headContactBtn.setOnClickListener(this);
		headRightLayout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLayout.setOnClickListener(this);
		headRightBtn = (Button) view.findViewById(R.id.headRightBtn);
		headRightBtn.setBackgroundResource(R.drawable.calendar_b);
		headRightBtn.setOnClickListener(this);
		leftBtn = (ImageView) view.findViewById(R.id.left_btn);
		leftBtn.setOnClickListener(this);
		rightBtn = (ImageView) view.findViewById(R.id.right_btn);
		rightBtn.setOnClickListener(this);
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
		mDrawer = (MultiDirectionSlidingDrawer) view.findViewById(R.id.sliding_drawer);
		calendarContent = (RelativeLayout) view.findViewById(R.id.content);
		listLayout = (FrameLayout) view.findViewById(R.id.list_layout);
		calendarView = (CalendarPickerView) view.findViewById(R.id.calendar_view);
		monthView = (CalendarPickerView) view.findViewById(R.id.calendar_months_view);
		listView = (ListView) view.findViewById(R.id.list_view);
		setListViewListener(); // 点击事件
		// FIRST_DAY becomes day 1 of the month after the current one, the start of the one-month
		// calendar; monthDate is day 1 of the current month, the start of the three-month picker.
		FIRST_DAY = Calendar.getInstance();
		FIRST_DAY.set(Calendar.DATE, 1);
		FIRST_DAY.add(Calendar.MONTH, 1);
		monthDate = Calendar.getInstance();
		monthDate.set(Calendar.DATE, 1);
		// MAX_YEAR, the upper bound of both pickers, moves ten years ahead.
		MAX_YEAR.add(Calendar.YEAR, 10);
	}

	/**
	 * ListView监听事件
	 *
	 */
	public void setListViewListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// position indexes list directly, and the detail screen sends it back so
				// onActivityResult can find the same row.
				intent.putExtra("taskId", list.get(position).getTaskId());
				intent.putExtra("position", position);
				intent.setClass(getActivity(), TaskDetailInfoActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 处理删除和完成返回的数据刷新适配器
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both checks run on their own, and a result with neither extra leaves the list unchanged.
		// The position defaults to 0 when the extra is absent.
		if(data != null){
			if(data.hasExtra("delete") && data.getBooleanExtra("delete", false)) {
				list.remove(data.getIntExtra("position", 0));
				mAdapter.notifyDataSetChanged();
			}
			if(data.hasExtra("complete") && data.getBooleanExtra("complete", false)) {
				int position = data.getIntExtra("position", 0);
				if(position >= 0) {
					// A completed task stays in the list with its state set to 3, while a deleted
					// one is removed above.
					list.get(position).setState(3);
				}
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * 日历视图加载
	 */
	public void setCalendarView(){
		calendarView.setMonthNum(1); // 设置显示月份个数
		// Both views get the same dates list as their selected cells, so only days with tasks
		// count as selected.
		calendarView.init(FIRST_DAY.getTime(), MAX_YEAR.getTime()).inMode(CalendarPickerView.SelectionMode.MULTIPLE).withSelectedDates(dates);
		monthView.setMonthNum(3);
		monthView.init(monthDate.getTime(), MAX_YEAR.getTime()).inMode(CalendarPickerView.SelectionMode.MULTIPLE).withSelectedDates(dates);
		// 设置日历点击事件
		calendarView.setListener(new MonthView.Listener() {

			@Override
			public void handleClick(MonthCellDescriptor cell, View v) {
				// Taps on days without tasks are ignored. The handler closes the drawer, sets the
				// day's bounds and requests the list again with flag 1, whose success binds a new
				// adapter. The network check only shows a toast; the request is sent anyway.
				if(cell.isSelected()) {
					//请求数据
					mDrawer.close();
					setStartTimeParams(cell.getDate());
					setEndTimeParams(cell.getDate());
					if(!CheckNetUtil.isNetworkAvailable()) {
						Toast.makeText(getActivity(), R.string.no_net, Toast.LENGTH_SHORT).show();
					}
					requestTasksList(1, currentUserId);
				}
			}
		});
		// 设置月份选择视图点击事件
		monthView.setListener(new MonthView.Listener() {
			@Override
			public void handleClick(final MonthCellDescriptor cell, View v) {
				if(cell.isSelected()){
					// The day query runs after 500 ms, while headRightButtonClick below switches
					// straight back from the month picker to the list view.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							setStartTimeParams(cell.getDate());
							setEndTimeParams(cell.getDate());
							if(!CheckNetUtil.isNetworkAvailable()) {
								Toast.makeText(getActivity(), R.string.no_net, Toast.LENGTH_SHORT).show();
							}
							requestTasksList(1, currentUserId);
						}
					}, 500);
					headRightButtonClick();
				}
			}
		});
	}

	/**
	 * 用于月份加减
	 *
	 */
	public void monthAddSub(int i) {
		// Moves FIRST_DAY by i months and rebuilds the one-month calendar from it with the current
		// dates.
		FIRST_DAY.add(Calendar.MONTH, i);
		calendarView.init(FIRST_DAY.getTime(), MAX_YEAR.getTime()).inMode(CalendarPickerView.SelectionMode.MULTIPLE).withSelectedDates(dates);
	}

	/**
	 * 初始化动画
	 */
	public void initAnimation() {
		leftOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.out_from_left);
		leftInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_left);
		rightInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.in_from_right);
		rightOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.out_from_right);
	}

	/**
	 * 设置DRAWER监听
	 */
	public void setDrawerState() {
		mDrawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			@Override
			public void onDrawerClosed() {
				DRAWER_STATE = false;
			}
		});
		mDrawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				DRAWER_STATE = true;
			}
		});
	}

	/**
	 * 设置初始化参数
	 */
	public void setParams() {
		// Query window for task dates, from the first day of the previous month to the last day of
		// the next month. For example, any day in March gives 1 February to 30 April. The start
		// keeps the time of day of now, and the end runs to the last moment of its day.
		minMonth = Calendar.getInstance();
		maxMonth = Calendar.getInstance();
		minMonth.add(Calendar.MONTH, -1);
		maxMonth.add(Calendar.MONTH, 1);
		minMonth.set(Calendar.DATE, 1);
		maxMonth.set(Calendar.DATE, maxMonth.getActualMaximum(Calendar.DATE));
		maxMonth.set(Calendar.HOUR_OF_DAY, 23);
		maxMonth.set(Calendar.MINUTE, 59);
		maxMonth.set(Calendar.SECOND, 59);
		maxMonth.set(Calendar.MILLISECOND, 999);
	}

	/**
	 * 月份加减变化参数
	 *
	 */
	public void changeParams(int i) {
		// All four Calendars move together, so the shown month and the query window stay aligned.
		// Days are snapped again because month lengths differ: a maxMonth of 30 April moved by 1
		// lands on 30 May and is then set to 31 May.
		FIRST_DAY.add(Calendar.MONTH, i);
		monthDate.add(Calendar.MONTH, i);
		minMonth.add(Calendar.MONTH, i);
		maxMonth.add(Calendar.MONTH, i);
		minMonth.set(Calendar.DATE, 1);
		maxMonth.set(Calendar.DATE, maxMonth.getActualMaximum(Calendar.DATE));
	}

	/**
	 * 列表查询时间参数
	 *
	 */
	public void setStartTimeParams(Date date) {
		// The year, month and date lines write back their own values, so only the time fields
		// change. The passed Date itself is modified before it is copied into zeroHour; any time
		// on 5 March becomes 5 March 00:00:00.
		date.setYear(date.getYear());
		date.setMonth(date.getMonth());
		date.setDate(date.getDate());
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		zeroHour.setTime(date);
	}

	/**
	 * Works like setStartTimeParams for the end of the day: 5 March becomes 5 March 23:59:59, then
	 * that is copied into endHour.
	 */
	public void setEndTimeParams(Date date) {
		date.setYear(date.getYear());
		date.setMonth(date.getMonth());
		date.setDate(date.getDate());
		date.setHours(23);
		date.setMinutes(59);
		date.setSeconds(59);
		endHour.setTime(date);
	}


	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		int i = v.getId();
		// The left header button has no action here.
		if(i == R.id.headLeftBtn || i == R.id.headLeftLayout){
		} else if(i == R.id.headRightLout){
			headRightButtonClick();
		} else if(i == R.id.headRightBtn){
			headRightButtonClick();
		} else if(i == R.id.left_btn){
			// The arrows move the month window by one and request the marked dates again; that
			// request's callbacks rebuild the calendar.
			changeParams(-1);
			requestTasksDates(currentUserId);
		} else if(i == R.id.right_btn){
			changeParams(1);
			requestTasksDates(currentUserId);
		} else if(i == R.id.headContactLout){
			intent.setClass(getActivity(), ContactsActivity.class);
			getActivity().startActivity(intent);
		} else if(i == R.id.headContactBtn){
			intent.setClass(getActivity(), ContactsActivity.class);
			getActivity().startActivity(intent);
		}
	}

	/**
	 * 切换日历和列表按钮
	 *
	 */
	public void headRightButtonClick() {
		// BTN_FLAG true means the list is shown. The first branch slides the list out and shows
		// the month picker; the second hides the picker, closes the drawer if it is open and
		// slides the list back in.
		if (BTN_FLAG) {
			BTN_FLAG = false;
			headRightBtn.setBackgroundResource(R.drawable.calendar_a);
			listLayout.startAnimation(leftOutAnim);
			monthView.setVisibility(View.VISIBLE);
			monthView.startAnimation(rightInAnim);
		} else {
			BTN_FLAG = true;
			headRightBtn.setBackgroundResource(R.drawable.calendar_b);
			monthView.startAnimation(rightOutAnim);
			monthView.setVisibility(View.INVISIBLE);
			if(DRAWER_STATE) {
				mDrawer.close();
			}
			listLayout.startAnimation(leftInAnim);
		}
	}

	/**
	 * 请求日历有任务日期
	 */
	public void requestTasksDates(final String userId) {
		// Without a network, a toast is shown and the calendar is built with the dates already
		// held, yet the request below is still sent.
		if(!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(getActivity(), R.string.no_net, Toast.LENGTH_SHORT).show();
			setCalendarView();
		}
		mParams = new RequestParams();
		mParams.put("userId", userId);
		// Times are sent as epoch milliseconds in decimal text.
		mParams.put("start", String.valueOf(minMonth.getTimeInMillis()));
		mParams.put("end", String.valueOf(maxMonth.getTimeInMillis()));
		SnapHttpClient.get(TASK_URL, mParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				mResponse = new CalendarTaskResponse();
				mResponse.parseJson(response);
				// dates is replaced, not merged, so the calendar shows only the days returned for
				// the current window.
				dates = mResponse.getDates();
				setCalendarView();
				super.onSuccess(statusCode, response);
			}

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure, so a failed request still counts toward
				// mHandler's pair.
				dateRequestOk = true;
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// On failure the calendar is still built, using the previous dates.
				setCalendarView();
				super.onFailure(error, content);
			}
		});
	}

	/**
	 * 请求日历点击日期任务
	 */
	public void requestTasksList(final int flag,final String userId) {
		mParams = new RequestParams();
		mParams.put("userId", userId);
		mParams.put("start", String.valueOf(zeroHour.getTimeInMillis()));
		mParams.put("end", String.valueOf(endHour.getTimeInMillis()));
		SnapHttpClient.get(TASK_URL, mParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				mResponse = new CalendarTaskResponse();
				mResponse.parseJson(response);
				// list is replaced by the new result; the item click handler and onActivityResult
				// read this field, so they index the newest data.
				list = mResponse.getList();
				if(1==flag){
					mAdapter = new CalendarTasksAdapter(getActivity(), list);
					listView.setAdapter(mAdapter);
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Only the startup call (flag 0) reports to mHandler; flag 1 calls bind their own
				// adapter in onSuccess.
				if(flag==0){
					listRequestOk = true;
					mHandler.sendEmptyMessage(2);
				}
			}
		});
	}

}
