/*
 * Fragment screen that either builds a new task or lists rejected tasks, swapping the two inside
 * contentLayout. Tapping the header title toggles a drop-down panel. Choosing an entry from it
 * clears contentLayout and inflates the matching layout. It then either binds the date and
 * reminder wheels (initWheelView plus resetTime) or binds the pull-to-refresh list and loads it
 * over HTTP (initListView plus requestRejectTasks). The wheels share the year, month, day, hour
 * and min fields, and the Next button forwards their formatted text to CompleteAssignTaskActivity;
 * a layout must be inflated before its views are looked up.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.CompleteAssignTaskActivity;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.activities.task.TaskMainActivity;
import com.neusoft.snap.adapters.CalendarTasksAdapter;
import com.neusoft.snap.reponse.CalendarTaskResponse;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.textclick.TextInputListener;
import com.neusoft.snap.views.EditTextWithDel;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.views.wheelview.OnWheelChangedListener;
import com.neusoft.snap.views.wheelview.OnWheelScrollListener;
import com.neusoft.snap.views.wheelview.WheelView;
import com.neusoft.snap.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.neusoft.snap.vo.CalendarTaskVO;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Clicks from each view registered with setOnClickListener(this) arrive in the single onClick,
 * which routes them by view id.
 */
public class AssignTaskFragment extends NmafBaseFragment implements
		View.OnClickListener {
	
	/**
	 * 通过 http 抓取消息时的url
	 */
	private String URL = "task/obtain/rejected";
	
	/**
	 * activity对象
	 */
	android.app.Activity taskActivity;
	/**
	 * 主界面
	 */
	View view;
	
	/**
	 * 左键
	 */
	RelativeLayout headLeftLayout;
	/**
	 * 返回键
	 */
	Button headLeftBtn;
	/**
	 * 右键
	 */
	private RelativeLayout headRightLayout;
	/**
	 * 中键
	 */
	private RelativeLayout headMidLayout;
	/**
	 * 中键标题
	 */
	private TextView headMidTxt;
	/**
	 * 标题栏切换标志
	 */
	private ImageView transImg;

	/**
	 * Drop-down panel holding the assign and reject entries; its visibility is kept in step with
	 * panelIsShow and with transImg.
	 */
	private LinearLayout panelLayout;
	
	/**
	 * 分配任务按钮
	 */
	private TextView assignTaskTxt;
	/**
	 * 拒绝任务按钮
	 */
	private TextView rejectTaskTxt;


	DragLayout dragLayout;
	private FrameLayout contentLayout;

	/**
	 * Show and hide animations for panelLayout, loaded in initAnimations through taskActivity.
	 */
	private Animation panelAnimation;
	private Animation panelAnimationDisappear;
	
	/**
	 * Fade-out played on tipText two seconds after the rejected list is shown.
	 */
	private Animation tipDisapearAnim;
	/**
	 * 标题栏弹出状态标志
	 */
	private boolean panelIsShow = false;
	/**
	 * 时间选择弹出状态标志
	 */
	private boolean timePanelShow = false;
	/**
	 * 提醒选择弹出状态标志
	 */
	private boolean remindPanelShow = false;
	/**
	 * 时间选择
	 */
	private WheelView months, days, hours, mins,notice;
	/**
	 * 提醒选择
	 */
	private RelativeLayout oneWheel;
	/**
	 * 四个wheel
	 */
	private RelativeLayout fourWheel;
	
	/**
	 * 提醒wheel选中的值
	 */
	private int noticeitem = 0;

	/**
	 * Working calendar for the wheels; set to now plus five minutes in initWheelView and reused by
	 * the months scroll handler to compute month length.
	 */
	private Calendar calendar = null;

	/**
	 * 选择的时间、正在滚动的wheel数及当月的天数
	 */
	private int year = 0, month = 0, day = 0, hour = 0, min = 0,scrollingWheel = 0,monthDays = 0;
	
	/**
	 * 是否能关闭wheel
	 */
	private boolean canClose = true,canCloseN = true;
	/**
	 * 是否更新时间
	 */
	private boolean isFirst = true;
	/**
	 * 任务内容
	 */
	private EditTextWithDel taskName;
	/**
	 * 下一步
	 */
	private Button nextBtn;
	/**
	 * 任务时间
	 */
	private RelativeLayout timeLayout;
	/**
	 * 任务提醒
	 */
	private RelativeLayout remindLayout;
	/**
	 * 时间显示
	 */
	private TextView timeText;
	/**
	 * 提醒显示
	 */
	private TextView remindText;
	// 对话框
		private CustomDialog mDialog;
	
	/***********************拒绝任务所需参数*********************************/
	
	private ArrayList<CalendarTaskVO> list;
	/**
	 * Assigned only in initListView and requestRejectTasks, after the reject layout has been
	 * inflated.
	 */
	private PullToRefreshListViewGai mListView;
	private CalendarTasksAdapter mAdapter;
	private CalendarTaskResponse mResponse;
	/**
	 * Soft keyboard manager fetched in initViews; hideInput guards against it still being null.
	 */
	private InputMethodManager imm;

	/**
	 * Banner shown above the rejected list, hidden by a delayed runnable posted in onClick.
	 */
	private TextView tipText ;
	/**
	 * 创建fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the shell holding the header, the panel and an empty contentLayout.
		view = inflater.inflate(R.layout.task_assign_main, container, false);
		// A waiting dialog covers the screen until the delayed runnable below has built the form
		// and dismisses it.
		mDialog = new CustomDialog(getActivity(), R.style.CustomDialog);
		mDialog.show();
		initViews(view);//初始化该activity内的共用组件
		initAnimations();//初始化动画
		// Building the form is deferred by 100 ms on a main-thread Handler so onCreateView returns
		// the shell first; the runnable must inflate task_assign_task before initWheelView, whose
		// lookups through view.findViewById would otherwise find nothing.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initBottomFrameLayout(R.layout.task_assign_task);//初始化分配任务view界面框架
				initWheelView();//初始化分配任务view界面框架内的共用组件及布局
				// resetTime moves the wheels created by initWheelView, so it must come after it.
				resetTime();
		        mDialog.dismiss();
			}
		}, 100);
		
		return view;
	}

	/**
	 * 绑定按钮事件
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Back button: hide the keyboard, then close the hosting activity.
		if (id == R.id.headLeftBtn) {
			hideInput();
			getActivity().finish();
		} else if (id == R.id.headLeftLayout) {
			hideInput();
		} else if (id == R.id.transImg) {
			
			// Tapping the transImg overlay closes the panel the same way a second title tap does.
			transImg.setVisibility(View.INVISIBLE);
			panelLayout.setVisibility(View.INVISIBLE);
			panelIsShow = false;
			panelLayout.startAnimation(panelAnimationDisappear);
			
		} else if (id == R.id.headMidLayout) {
			// panelIsShow decides whether this tap opens or closes the panel.
			if (!panelIsShow) {
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
				
			} else {
				panelLayout.setVisibility(View.INVISIBLE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.INVISIBLE);
			}
			
		} else if (id == R.id.reject_task_txt) {
			hideInput();
			headMidTxt.setText(R.string.refuse_task);
			// The form is dropped before the list layout is inflated; a FrameLayout stacks its
			// children, so without removeAllViews both layouts would overlap.
			contentLayout.removeAllViews();
			
			panelLayout.setVisibility(View.INVISIBLE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.INVISIBLE);
			
			// Must precede initListView, which looks up list_view and tip_text through the root
			// view.
			initBottomFrameLayout(R.layout.task_assign_list);
			// 初始化listview
			initListView();//初始化拒绝任务view界面框架内的共用组件及布局
			//加载拒绝任务列表
			requestRejectTasks(0);
			/**
			 * 在上方显示提示信息，2秒后隐藏
			 */
			new Handler().postDelayed(new Runnable() {
									
				@Override
				public void run() {
					// Runs two seconds after the switch and hides the tip banner with its
					// fade-out.
					tipText.setVisibility(View.INVISIBLE);
					tipText.startAnimation(tipDisapearAnim);
				}
			}, 2000);
		} else if (id == R.id.asign_task_txt) {
			hideInput();
			// Switching back rebuilds the form from scratch: the name field is cleared and the
			// wheels are rebuilt and reset to the earliest allowed time.
			mDialog.show();//弹出等待对话框
			headMidTxt.setText(R.string.asign_task);
			contentLayout.removeAllViews();
			panelLayout.setVisibility(View.INVISIBLE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.INVISIBLE);

			initBottomFrameLayout(R.layout.task_assign_task);
			initWheelView();
			resetTime();
			mDialog.dismiss();//取消等待对话框
		} else if (id == R.id.task_remind_layout) {
			hideInput();
			// The time and reminder panels are exclusive: opening one first closes the other.
			if (timePanelShow) {
				fourWheel.setVisibility(View.GONE);
				timePanelShow = false;
			}
			oneWheel.setVisibility(View.VISIBLE);
			remindPanelShow = true;
		} else if (id == R.id.task_time_layout) {
			hideInput();
			if (remindPanelShow) {
				oneWheel.setVisibility(View.GONE);
				remindPanelShow = false;
			}
			fourWheel.setVisibility(View.VISIBLE);
			timePanelShow = true;
		} else if (id == R.id.headMidTxt) {
			if (!panelIsShow) {
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
			} else {
				panelLayout.setVisibility(View.INVISIBLE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.INVISIBLE);
			}
		}else if(id == R.id.next_btn){
			hideInput();
			// Only the trimmed name is checked for emptiness, but the untrimmed text is what gets
			// sent.
			String nameStr=taskName.getText().toString().trim();
	        if("".equals(nameStr)){//如果任务名称为空，提示
	        	Toast.makeText(getActivity(),
	        			getResources().getString(R.string.taskname_not_null),
	        					 1000)
							.show();
	        }else{
	        	// Time and reminder are forwarded as the display strings in timeText and
	        	// remindText, not as the numeric fields; the request code is 0.
	        	Intent intent = new Intent();
	    		intent.putExtra("taskName", taskName.getText().toString());//任务名称
	    		intent.putExtra("taskTime", timeText.getText().toString());//任务完成时间
	    		intent.putExtra("taskRemind", remindText.getText().toString());//任务提醒时间
	    		intent.setClass(getActivity(), CompleteAssignTaskActivity.class);
	    		startActivityForResult(intent, 0);
	        }
		}else if(id == R.id.task_name){
			// Tapping the name field closes whichever wheel panel is open.
			if (remindPanelShow) {
				oneWheel.setVisibility(View.GONE);
				remindPanelShow = false;
			}
			if (timePanelShow) {
				fourWheel.setVisibility(View.GONE);
				timePanelShow = false;
			}
		}
	}

	/**
	 * 初始化所有组件
	 */
	private void initViews(View view) {
		// initAnimations loads through taskActivity, so this method must run first.
		taskActivity = getActivity();
		headLeftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
		headLeftLayout.setOnClickListener(this);
		headLeftBtn = (Button) view.findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);
		headRightLayout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLayout.setVisibility(View.GONE);//右键不显示
		headMidLayout = (RelativeLayout) view.findViewById(R.id.headMidLayout);
		headMidLayout.setOnClickListener(this);
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		headMidTxt.setText(R.string.asign_task);
		headMidTxt.setOnClickListener(this);
		transImg = (ImageView) view.findViewById(R.id.transImg);
		transImg.setOnClickListener(this);
		
		panelLayout = (LinearLayout) view.findViewById(R.id.panelLayout);
		assignTaskTxt = (TextView) view.findViewById(R.id.asign_task_txt);
		assignTaskTxt.setOnClickListener(this);
	
		rejectTaskTxt = (TextView) view.findViewById(R.id.reject_task_txt);
		rejectTaskTxt.setOnClickListener(this);
		
		// Host for the swappable content, either the assign form or the rejected list.
		contentLayout = (FrameLayout) view.findViewById(R.id.content_layout);
		
		//获取软键盘管理类
		imm = (InputMethodManager) view.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * 初始化标题切换按钮的动画
	 */
	private void initAnimations() {
		panelAnimation = AnimationUtils.loadAnimation(taskActivity,
				R.anim.anim_task_panel);
		panelAnimationDisappear = AnimationUtils.loadAnimation(taskActivity,
				R.anim.anim_feed_panel_disapear);
		tipDisapearAnim = AnimationUtils.loadAnimation(taskActivity,
				R.anim.anim_task_panel_disapear);
		
	}

	public void initBottomFrameLayout(int mLayout) {
		// Inflates with no parent and appends to contentLayout; callers that switch views clear
		// contentLayout first.
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(mLayout, null);
		contentLayout.addView(layout);
	}
	/**
	 * 隐藏软键盘
	 */
	public void hideInput() {
		// imm stays null until initViews has run.
		if(imm!=null){
			imm.hideSoftInputFromWindow(getActivity().getWindow()
					.getDecorView().getWindowToken(), 0);
		}
	}

	/**
	 * 初始化分配任务界面的时间、提醒选择组件
	 */
	private void initWheelView() {
		//提醒时间选择
		oneWheel = (RelativeLayout) view.findViewById(R.id.noticewheelview);
		// Both panels are found through the root view, so the assign layout must already be
		// inflated into contentLayout.
		fourWheel = (RelativeLayout) view.findViewById(R.id.wheel_layout);
		
		//时间选择按钮
		timeLayout = (RelativeLayout) view.findViewById(R.id.task_time_layout);
		timeLayout.setOnClickListener(this);
		//提醒时间按钮
		remindLayout = (RelativeLayout) view.findViewById(R.id.task_remind_layout);
		remindLayout.setOnClickListener(this);
		/**
		 * 任务内容编辑框
		 */
		taskName = (EditTextWithDel) view.findViewById(R.id.task_name);
		taskName.addTextChangedListener(new TextInputListener(taskName, 30, null));
		taskName.setOnClickListener(this);
		// Clearing the field makes a rebuilt form start empty.
		taskName.setText("");
		/**
		 * 下一步按钮
		 */
		nextBtn = (Button) view.findViewById(R.id.next_btn);
		nextBtn.setOnClickListener(this);
		/**
		 * 时间
		 */
		timeText = (TextView) view.findViewById(R.id.task_time);
		remindText = (TextView) view.findViewById(R.id.task_remind);
		
		calendar = Calendar.getInstance();

		// The earliest allowed time is five minutes from now; resetTimeOrNot and resetTime use the
		// same offset.
		calendar.add(Calendar.MINUTE, 5);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		// min holds a five-minute slot index from 0 to 11, not minutes: 14:42 gives 42/5 = 8,
		// displayed as 14:40.
		min = calendar.get(Calendar.MINUTE)/5;
		
		// Days in the chosen month, read live by the days adapter.
		monthDays =  calendar.getActualMaximum(Calendar.DATE);
		
		// A leading 0 is added only for slots 0 and 1, so slot 0 prints ":00", slot 1 prints ":05"
		// and slot 8 prints ":40".
		timeText.setText(new StringBuffer().append(year).append("年").append(month + 1)
				.append("月").append(day).append("日 ").append(hour).append(":")
				.append(min<2?"0":"").append(min*5).toString());

		months = (WheelView) view.findViewById(R.id.month);
		months.setViewAdapter(new AbstractWheelTextAdapter(getActivity(),
				R.layout.wheelitem, R.id.wheelitemtextview) {

			@Override
			public int getItemsCount() {
				// Twelve items whose index 0 to 11 matches Calendar.MONTH.
				return 12;
			}

			@Override
			protected CharSequence getItemText(int index) {
				return (index + 1) + "月";
			}

			@Override
			protected int geturrentItem(int index) {
				return 0;
			}
		});
		// Cyclic so December can roll on to January; the changed listener below turns that wrap
		// into a year change.
		months.setCyclic(true);
		months.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				
				// Moving from 11 to 0 advances the year and from 0 to 11 goes back one, but only
				// once isFirst has been cleared by the first completed scroll.
				if (oldValue == 11 && newValue == 0) {
					if (!isFirst) {
						year++;
					}

				} else if (oldValue == 0 && newValue == 11) {
					if (!isFirst) {
						year--;
					}
				}
			}
		});
		
		days = (WheelView) view.findViewById(R.id.day);
		days.setViewAdapter(new AbstractWheelTextAdapter(getActivity(),
				R.layout.wheelitem, R.id.wheelitemtextview) {

			@Override
			public int getItemsCount() {
				// Read on each call, so after monthDays changes, invalidateWheel makes the wheel
				// show the new count.
				return monthDays;
			}

			@Override
			protected CharSequence getItemText(int index) {
				return (index + 1) + "日";
			}

			@Override
			protected int geturrentItem(int index) {
				return 0;
			}
		});
		days.setCyclic(false);
		
		hours = (WheelView) view.findViewById(R.id.hour);
		hours.setViewAdapter(new AbstractWheelTextAdapter(getActivity(),
				R.layout.wheelitem, R.id.wheelitemtextview) {

			@Override
			public int getItemsCount() {
				return 24;
			}

			@Override
			protected CharSequence getItemText(int index) {
				return index + "时";
			}

			@Override
			protected int geturrentItem(int index) {
				return 0;
			}

		});
		hours.setCyclic(false);

		mins = (WheelView) view.findViewById(R.id.mins);
		mins.setViewAdapter(new AbstractWheelTextAdapter(getActivity(),
				R.layout.wheelitem, R.id.wheelitemtextview) {

			@Override
			public int getItemsCount() {
				return 12;
			}

			@Override
			protected CharSequence getItemText(int index) {
				// Labels are index*5 minutes, with 0 and 5 padded to two digits.
				return index == 0 ? "00分" : index == 1 ? "05分" : (index*5) + "分";
			}

			@Override
			protected int geturrentItem(int index) {
				return 0;
			}

		});
		mins.setCyclic(false);

		notice = (WheelView) view.findViewById(R.id.notice);
		notice.setViewAdapter(new AbstractWheelTextAdapter(getActivity(),
				R.layout.wheelitem, R.id.wheelitemtextview) {

			@Override
			public int getItemsCount() {
				// Ten reminder choices; item index i is passed to getNoticeTime as code i+1.
				return 10;
			}

			@Override
			protected CharSequence getItemText(int index) {
				return getNoticeTime((index+1)+"");
			}

			@Override
			protected int geturrentItem(int index) {
				return 0;
			}

		});
		notice.setCyclic(false);

		// Shared by the four time wheels. scrollingWheel counts the wheels still moving, so the
		// selection is only checked and displayed once every one of them has stopped.
		OnWheelScrollListener onWheelScrollListener = new OnWheelScrollListener() {		
			@Override
			public void onScrollingStarted(WheelView wheel) {	
				canClose = false;
				scrollingWheel++;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrollingWheel--;
				if(wheel.equals(months)){
					month = months.getCurrentItem();
					calendar.set(Calendar.YEAR, year);
					// Day is set to 1 before the month so a lenient Calendar cannot roll over:
					// with day 31, setting February would land in March and give the wrong month
					// length.
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, month);
					int daysTemp = calendar.getActualMaximum(Calendar.DATE);
					if(monthDays != daysTemp){
						int currentItem = days.getCurrentItem();
						monthDays = daysTemp;
						days.invalidateWheel(true);
						// If the chosen day lies past the new month's end, for example day 31
						// after moving to a 30-day month, the days wheel is scrolled and day
						// becomes the last date, monthDays.
						if(currentItem+1>monthDays){
							days.scroll(monthDays-1, 50);
							day = monthDays;
						}
					}
				}else if(wheel.equals(days)){
					// Wheel indexes start at 0 while days of the month start at 1.
					day = days.getCurrentItem()+1;
				}else if(wheel.equals(hours)){
					hour = hours.getCurrentItem();
				}else if(wheel.equals(mins)){
					min = mins.getCurrentItem();
				}
				if(scrollingWheel==0){
					// From now on, month wraps start adjusting year.
					isFirst = false;
					// A time earlier than now plus five minutes is replaced by that earliest time,
					// otherwise the choice stands; either way timeText is then rebuilt from the
					// fields.
					if(resetTimeOrNot()){
						resetTime();
					}else{
						canClose = true;
					}
					timeText.setText(new StringBuffer().append(year).append("年").append(month + 1)
							.append("月").append(day).append("日 ").append(hour).append(":")
							.append(min<2?"0":"").append(min*5).toString());
				}
			}
		};
		OnWheelScrollListener  onWheelScrollListenerN = new OnWheelScrollListener() {		
			@Override
			public void onScrollingStarted(WheelView wheel) {	
				canCloseN = false;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Keeps the chosen index and shows its label, for example index 3, code 4, 提前10分钟.
				noticeitem = wheel.getCurrentItem();
				remindText.setText(getNoticeTime((noticeitem+1)+""));
				canCloseN = true;
			}
		};
		months.addScrollingListener(onWheelScrollListener);
		days.addScrollingListener(onWheelScrollListener);
		hours.addScrollingListener(onWheelScrollListener);
		mins.addScrollingListener(onWheelScrollListener);
		notice.addScrollingListener(onWheelScrollListenerN);
	}

	/**
	 * 初始化分配的任务列表
	 */
	public void initListView() {
		
		// Looked up through the root view, so task_assign_list must already be inflated.
		tipText = (TextView) view.findViewById(R.id.tip_text);
		/**
		 * 下拉列表
		 */
		mListView = (PullToRefreshListViewGai) view.findViewById(R.id.list_view);
		/**
		 * 下拉刷新
		 */
		mListView
				.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

					// Pull-down reloads with flag 1 so that the refresh indicator is closed
					// afterwards.
					@Override
					public void onRefresh() {
						//重新读任务
						requestRejectTasks(1);
					}
				});
		/**
		 * 选中某条任务，弹出任务详情界面
		 */
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Intent intent = new Intent();
				// Click positions run one ahead of list indexes, so position 1 opens element 0;
				// that same index is passed on as position.
				intent.putExtra("taskId", list.get(position - 1).getTaskId());
				intent.putExtra("position", position-1);
				intent.setClass(getActivity(), TaskDetailInfoActivity.class);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 拉取被拒绝的任务
	 * 
	 * @param flag 0为首次加载，其他为下拉刷新
	 */
	public void requestRejectTasks(final int flag) {
		//开始连接服务器
		SnapHttpClient.get(URL, null, new JsonHttpResponseHandler() {
			/**
			 * 返回参数
			 */
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// Each response replaces list and the adapter entirely; nothing is appended.
				mResponse = new CalendarTaskResponse();
				mResponse.parseJson(response);
				list = mResponse.getList();
				// Flag 0 builds the adapter. Any other flag also rebuilds the adapter with the new
				// list and ends the pull animation.
				if (flag == 0) {
					mAdapter = new CalendarTasksAdapter(getActivity(), list);
					mListView.setAdapter(mAdapter);
				} else {
					mAdapter = new CalendarTasksAdapter(getActivity(), list);
					mListView.setAdapter(mAdapter);
					mListView.onRefreshComplete();
				}
			}

			/**
			 * 连接结束
			 */
			@Override
			public void onFinish() {
				super.onFinish();
			}

			/**
			 * 连接失败
			 */
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				// On failure only the refresh indicator is closed; the list keeps its previous
				// content.
				if (flag != 0) {
					mListView.onRefreshComplete();
				}
			}
		});

	}

	/**
	 * 判断选择的时间是否在当前时间之前
	 */
	public boolean resetTimeOrNot() {
		// Year, month, day, hour and five-minute slot are compared in order against now plus five
		// minutes, and the first field that differs decides. The result is true only when the
		// selection is earlier, so the same slot counts as valid: at 14:37 the limit is slot 8
		// (14:40), and choosing 14:40 returns false.
		boolean flag = true;
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 5);
		int yearMin = calendar.get(Calendar.YEAR);
		int monthMin = calendar.get(Calendar.MONTH);
		int dayMin = calendar.get(Calendar.DAY_OF_MONTH);
		int hourMin = calendar.get(Calendar.HOUR_OF_DAY);

		int minMin = calendar.get(Calendar.MINUTE)/5;
		if(year<yearMin){
			flag = true;
		}else
			if(year>yearMin){
				flag = false;
			}else if(month<monthMin){
				flag = true ;
			}else if(month>monthMin){
			flag = false; 
		}else if(day<dayMin){
			flag = true;
		}else if(day>dayMin){
			flag = false;
		}else if(hour<hourMin){
			flag = true;
		}else if(hour>hourMin){
			flag = false;
		}else if(min<minMin){
			flag = true;
		}else{
			flag = false;
		}
		
		return flag;
	}
	public String getNoticeTime(String code){
		String content = "";
		// code is the wheel index plus one and is numeric at both calls here; code 1 and any value
		// outside 2 to 10 give 不提醒.
		int res = Integer.parseInt(code);
		switch (res) {
		case 2:
			content = "准时";
			break;
		case 3:
			content = "提前5分钟";
			break;
		case 4:
			content = "提前10分钟";
			break;
		case 5:
			content = "提前30分钟";
			break;
		case 6:
			content = "提前1小时";
			break;
		case 7:
			content = "提前2小时";
			break;
		case 8:
			content = "提前6小时";
			break;
		case 9:
			content = "提前1天";
			break;
		case 10:
			content = "提前2天";
			break;

		default:
			content = "不提醒";
			break;
		}
		return content;
	}
	
	/**
	 * 重置时间
	 */
	public void resetTime(){
		// Moves the fields and all four wheels to the earliest allowed time, using the same
		// five-minute offset and slot rounding as initWheelView.
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MINUTE, 5);
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hour = calendar.get(Calendar.HOUR_OF_DAY);
		
		min = calendar.get(Calendar.MINUTE)/5;
		months.setCurrentItem(month, true);
		// The wheel index is the day minus one.
		days.setCurrentItem(day-1,true);
		hours.setCurrentItem(hour,true);
		mins.setCurrentItem(min, true);
		// Restores canClose, which onScrollingStarted cleared.
		canClose = true;
	}
}
