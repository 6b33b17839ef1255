/*
 * Shows another user's task calendar: a one-month calendar in a sliding drawer above a task list,
 * and a three-month calendar that slides in over the list when the header's right button is
 * tapped. Startup shows a loading dialog and, 100 ms later, sends two GETs to the same
 * "task/schedule" endpoint: one for the days that have tasks in a three-month window, which become
 * the selected days of both calendars, and one for today's tasks. mHandler waits until both of
 * these first requests have finished, then fills the list, dismisses the dialog and opens the
 * drawer. Tapping a marked day reloads the list for that day, and the arrow buttons move the month
 * window and reload the marked days. The fields minMonth/maxMonth and zeroHour/endHour carry the
 * request ranges between the methods that set them and the methods that send them.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.CalendarTasksAdapter;
import com.neusoft.snap.reponse.CalendarTaskResponse;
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
 * 同事的日历信息
 */
public class ColleagueCalendarActivity extends NmafFragmentActivity implements View.OnClickListener {

    // 关闭按钮
    private RelativeLayout headLeftLayout;
    private Button headLeftBtn;
    // 切换按钮
    private RelativeLayout headRightLayout;
    private Button headRightBtn;
    public TextView headMidTxt;
    /**
     * Read from the "userName" intent extra and placed in front of the title string.
     */
    private String userName;
    //左右切换按钮
    private ImageView leftBtn;
    private ImageView rightBtn;
    // 日历布局
    private FrameLayout contentLayout;
    // 抽屉对象
    private MultiDirectionSlidingDrawer mDrawer;
    // 日历对象容器
    private RelativeLayout calendarContent;
    // 列表布局本身（不含切屏动画）
    private FrameLayout listLayout;
    // 日历容器
    private CalendarPickerView calendarView;
    /**
     * The three-month calendar, shown only while BTN_FLAG is false.
     */
    private CalendarPickerView monthView;
    // 列表对象
    private ListView listView;
    // 自定义切换屏幕动画
    private Animation leftInAnim, leftOutAnim, rightInAnim, rightOutAnim;
    // 日历可选的最大日期（当前日期加十年）
    final Calendar MAX_YEAR = Calendar.getInstance();
    // 自定义参数，单月日历的起始日期
    private Calendar FIRST_DAY;
    // 自定义参数，多月日历的起始日期
    private Calendar monthDate;
    // 自定义参数，屏幕标识
    private boolean BTN_FLAG = true;
    // 自定义参数，日历容器中的数据
    private ArrayList<Date> dates = new ArrayList<Date>();
    // 当前年份
    private int CUR_YEAR = MAX_YEAR.get(Calendar.YEAR);
    // 自定义参数，抽屉状态
    private boolean DRAWER_STATE = true;
    // 请求地址
    private String TASK_URL = "task/schedule";
    // 自定义参数，网络请求参数
    private RequestParams mParams;
    // 自定义参数，网络请求返回内容
    private CalendarTaskResponse mResponse;
    // 自定义参数，当前日期
    private Calendar CURRENT = Calendar.getInstance();
    // 随日期切换自定义参数，设定日历数据可见范围
    private Calendar minMonth, maxMonth;
    // 随点击事件自定义参数，设定列表数据可见范围
    private Calendar zeroHour = Calendar.getInstance(); // 起始
    /**
     * zeroHour and endHour are filled by setStartTimeParams and setEndTimeParams and sent as epoch
     * milliseconds by requestTasksList.
     */
    private Calendar endHour = Calendar.getInstance(); // 终止
    // 列表数据
    private ArrayList<CalendarTaskVO> list;
    // 自定义适配器
    private CalendarTasksAdapter mAdapter;
    //加载对话框
    private CustomDialog mDialog;
    //数据加载状态
    private boolean dateRequestOk = false;
    /**
     * Set in the onFinish callbacks and read together by mHandler. Only the first list request
     * (LIST_FLAG 0) sets listRequestOk.
     */
    private boolean listRequestOk = false;

    Date date;

    /**
     * Read from the "userId" intent extra and sent as the userId parameter of every request.
     */
    private String currentUserId;

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_colleague_calendar);
        mDialog = new CustomDialog(this, R.style.CustomDialog);
        // Shown before the layout is filled, and dismissed by mHandler once both first requests
        // have finished.
        mDialog.show();
        initViews();
        // Must run before requestTasksDates, which reads minMonth and maxMonth.
        setParams();
        // Each call gets its own Date, because both setters change the time of day of the Date
        // they are given.
        setStartTimeParams(new Date());
        setEndTimeParams(new Date());
        // Requests, animations and drawer listeners start 100 ms later on the main thread. The
        // calendars stay uninitialised until the date response reaches setCalendarView.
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
     * View初始化布局
     */
    private void initViews() {
        Intent intent = getIntent();
        currentUserId = intent.getStringExtra("userId");
        userName = intent.getStringExtra("userName");

        headLeftLayout = (RelativeLayout)findViewById(R.id.headLeftLayout);
        headLeftLayout.setOnClickListener(this);
        headLeftBtn = (Button)findViewById(R.id.headLeftBtn);
        headLeftBtn.setOnClickListener(this);
        // 头设置
        headRightLayout = (RelativeLayout)findViewById(R.id.headRightLout);
        headRightLayout.setOnClickListener(this);
        headRightBtn = (Button)findViewById(R.id.headRightBtn);
        headRightBtn.setBackgroundResource(R.drawable.calendar_b);
        headRightBtn.setOnClickListener(this);
        // 左右切换
        leftBtn = (ImageView)findViewById(R.id.left_btn);
        leftBtn.setOnClickListener(this);
        rightBtn = (ImageView)findViewById(R.id.right_btn);
        rightBtn.setOnClickListener(this);

        headMidTxt = (TextView)findViewById(R.id.headMidTxt);
        headMidTxt.setText(userName +  getResources().getString(R.string.x_calendar));
        // 抽屉
        contentLayout = (FrameLayout)findViewById(R.id.content_layout);
        mDrawer = (MultiDirectionSlidingDrawer)findViewById(R.id.sliding_drawer);
        calendarContent = (RelativeLayout)findViewById(R.id.content);
        listLayout = (FrameLayout)findViewById(R.id.list_layout);
        // 日历
        calendarView = (CalendarPickerView)findViewById(R.id.calendar_view);
        monthView = (CalendarPickerView)findViewById(R.id.calendar_months_view);
        // 列表
        listView = (ListView)findViewById(R.id.list_view);
        setListViewListener();
        // Sets the day to 1 before adding a month, so on 15 Mar FIRST_DAY becomes 1 Apr, while
        // monthDate becomes 1 Mar.
        FIRST_DAY = Calendar.getInstance();
        FIRST_DAY.set(Calendar.DAY_OF_MONTH, 1);
        FIRST_DAY.add(Calendar.MONTH, 1);
        monthDate = Calendar.getInstance();
        monthDate.set(Calendar.DAY_OF_MONTH, 1);
        // CUR_YEAR was read from MAX_YEAR when the fields were initialised, so it keeps the
        // current year, while MAX_YEAR now lies ten years ahead as the last date for both
        // calendars.
        MAX_YEAR.add(Calendar.YEAR, 10);
    }

    /**
     * 定义ListView监听事件
     */
    public void setListViewListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                Intent intent = new Intent();
                // The position indexes list, and it is also sent to the detail screen so that
                // onActivityResult can remove the same row.
                intent.putExtra("taskId", list.get(position).getTaskId());
                intent.putExtra("position", position);
                intent.setClass(ColleagueCalendarActivity.this, TaskDetailInfoActivity.class);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rows change only when the result carries "delete" set to true. The row removed is the
        // returned "position", or 0 if that extra is absent.
        if (data != null && data.hasExtra("delete")) {
            if (data.getBooleanExtra("delete", false)) {
                list.remove(data.getIntExtra("position", 0));
                mAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * 初始化日历
     */
    public void setCalendarView() {
        // Both calendars use MULTIPLE mode with the task dates preselected, so selection marks the
        // days that have tasks instead of recording what the user picked.
        calendarView.setMonthNum(1);
        // Initialize the calendar
        calendarView.init(FIRST_DAY.getTime(), MAX_YEAR.getTime()).inMode(
                CalendarPickerView.SelectionMode.MULTIPLE).withSelectedDates(dates);
        monthView.setMonthNum(3);
        // Initialize the calendar
        monthView.init(monthDate.getTime(), MAX_YEAR.getTime()).inMode(CalendarPickerView.SelectionMode.MULTIPLE)
                .withSelectedDates(dates);

        calendarView.setListener(new MonthView.Listener() {
            @Override
            public void handleClick(final MonthCellDescriptor cell, View v) {
                // Only marked days react. The drawer closes and the list loads with LIST_FLAG 1,
                // so onSuccess sets the adapter itself and mHandler is not involved.
                if (cell.isSelected()) {
                    mDrawer.close();


                    // The start must be set before the end. Both setters change the cell's Date in
                    // place, and zeroHour keeps midnight only because setTime has already copied
                    // the millisecond value.
                    setStartTimeParams(cell.getDate());
                    setEndTimeParams(cell.getDate());

                    requestTasksList(1, currentUserId);

                }
            }
        });

        monthView.setListener(new MonthView.Listener() {
            @Override
            public void handleClick(final MonthCellDescriptor cell, View v) {
                if (cell.isSelected()) {
                    // The list request runs 500 ms later, while headRightButtonClick switches
                    // screens at once. With monthView showing, BTN_FLAG is false, so that call
                    // slides the list back in.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setStartTimeParams(cell.getDate());
                            setEndTimeParams(cell.getDate());

                            requestTasksList(1, currentUserId);
                        }
                    }, 500);

                    headRightButtonClick();
                }
            }
        });
    }

    /**
     * 月份控制
     */
    public void monthAddSub(int addSub) {
        // addSub is a number of months, so -1 shows the month before, and calendarView is rebuilt
        // with the same marked dates.
        FIRST_DAY.add(Calendar.MONTH, addSub);
        calendarView.init(FIRST_DAY.getTime(), MAX_YEAR.getTime()).inMode(
                CalendarPickerView.SelectionMode.MULTIPLE).withSelectedDates(dates);
    }

    /**
     * 动画的设定
     */
    public void initAnimation() {
        leftOutAnim = AnimationUtils.loadAnimation(ColleagueCalendarActivity.this, R.anim.out_from_left);
        leftInAnim = AnimationUtils.loadAnimation(ColleagueCalendarActivity.this, R.anim.in_from_left);
        rightInAnim = AnimationUtils.loadAnimation(ColleagueCalendarActivity.this, R.anim.in_from_right);
        rightOutAnim = AnimationUtils.loadAnimation(ColleagueCalendarActivity.this, R.anim.out_from_right);
    }

    /**
     * 对抽屉的开关设定监听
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
     * 初始化参数
     */
    public void setParams() {
        minMonth = Calendar.getInstance();
        maxMonth = Calendar.getInstance();
        minMonth.add(Calendar.MONTH, -1);
        maxMonth.add(Calendar.MONTH, 1);
        // The window runs from the 1st of last month, at today's time of day, to the last moment
        // of the last day of next month. For example, from 15 Mar it is 1 Feb to 30 Apr.
        minMonth.set(Calendar.DAY_OF_MONTH, 1);
        // getActualMaximum is read after the month shift, so the end falls on the real last day,
        // such as 28 or 29 in February.
        maxMonth.set(Calendar.DAY_OF_MONTH, maxMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
        maxMonth.set(Calendar.HOUR_OF_DAY, 23);
        maxMonth.set(Calendar.MINUTE, 59);
        maxMonth.set(Calendar.SECOND, 59);
        maxMonth.set(Calendar.MILLISECOND, 999);
    }

    /**
     * 参数变换
     */
    public void changeParams(int number) {
        // All four calendars move together, so both views and the request window stay aligned by
        // month.
        FIRST_DAY.add(Calendar.MONTH, number);
        monthDate.add(Calendar.MONTH, number);
        minMonth.add(Calendar.MONTH, number);
        maxMonth.add(Calendar.MONTH, number);
        // The day bounds are set again because a moved month end can fall short. For example, 30
        // Apr plus one month gives 30 May, which is then set to 31 May. The time of day is kept
        // from setParams.
        minMonth.set(Calendar.DAY_OF_MONTH, 1);
        maxMonth.set(Calendar.DAY_OF_MONTH, maxMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * Sets hours, minutes and seconds of the given Date to zero and copies it into zeroHour. Date
     * has no millisecond setter, so the milliseconds stay as they were.
     */
    public void setStartTimeParams(Date date) {
        date.setYear(date.getYear());
        date.setMonth(date.getMonth());
        date.setDate(date.getDate());
        date.setHours(0);
        date.setMinutes(0);
        date.setSeconds(0);
        zeroHour.setTime(date);
    }

    /**
     * Sets the given Date to 23:59:59 of its own day and copies it into endHour, the inclusive end
     * of the list query.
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
        switch (v.getId()) {
            // The header layouts and the buttons inside them give the same action, so a tap
            // anywhere in either header area works.
            case R.id.headLeftBtn:
                this.finish();
                break;
            case R.id.headLeftLayout:
                this.finish();
                break;
            case R.id.headRightLout:
                headRightButtonClick();
                break;
            case R.id.headRightBtn:
                headRightButtonClick();
                break;
            case R.id.left_btn:
                // The arrows shift the window and reload only the marked days. On success
                // setCalendarView rebuilds both calendars from the moved start dates, and the list
                // is left unchanged.
                changeParams(-1);

                requestTasksDates(currentUserId);

                break;
            case R.id.right_btn:
                changeParams(1);

                requestTasksDates(currentUserId);

                break;
            default:
                break;
        }
    }

    public void headRightButtonClick() {
        // 向左切换屏幕
        if (BTN_FLAG) {
            // BTN_FLAG true means the list is showing. This branch slides it out to the left,
            // brings monthView in from the right and sets the calendar_a icon.
            BTN_FLAG = false;
            headRightBtn.setBackgroundResource(R.drawable.calendar_a);
            listLayout.startAnimation(leftOutAnim);
            monthView.setVisibility(View.VISIBLE);
            monthView.startAnimation(rightInAnim);
        }
        // 向右切换屏幕
        else {
            BTN_FLAG = true;
            headRightBtn.setBackgroundResource(R.drawable.calendar_b);
            monthView.startAnimation(rightOutAnim);
            // Visibility turns INVISIBLE right after the out animation starts, so monthView stops
            // taking taps at once.
            monthView.setVisibility(View.INVISIBLE);
            // DRAWER_STATE is kept by the listeners from setDrawerState, so the drawer is closed
            // only when it is open.
            if (DRAWER_STATE) {
                mDrawer.close();
            }
            listLayout.startAnimation(leftInAnim);
        }
    }

    public void requestTasksDates(String userId) {
        // A new RequestParams is built each time, with start and end as epoch-millisecond strings
        // of the month window.
        mParams = new RequestParams();
        mParams.put("userId",userId);
        mParams.put("start", String.valueOf(minMonth.getTimeInMillis()));
        mParams.put("end", String.valueOf(maxMonth.getTimeInMillis()));
        SnapHttpClient.get(TASK_URL, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                mResponse = new CalendarTaskResponse();
                mResponse.parseJson(response);
                // Replaces the marked dates, then setCalendarView rebuilds both calendars and
                // their click listeners.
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
                // The flag is set in onFinish, not onSuccess. mHandler does not read the message's
                // what value.
                dateRequestOk = true;
                mHandler.sendEmptyMessage(1);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }
        });
    }

    /**
     * LIST_FLAG 0 is the first load, whose adapter mHandler sets. LIST_FLAG 1 is a load from a day
     * tap, whose adapter onSuccess sets directly.
     */
    public void requestTasksList(final int LIST_FLAG, String userId) {
        mParams = new RequestParams();
        mParams.put("userId",userId);
        mParams.put("start", String.valueOf(zeroHour.getTimeInMillis()));
        mParams.put("end", String.valueOf(endHour.getTimeInMillis()));
        SnapHttpClient.get(TASK_URL, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                mResponse = new CalendarTaskResponse();
                mResponse.parseJson(response);
                list = mResponse.getList();
                if (1 == LIST_FLAG) {
                    mAdapter = new CalendarTasksAdapter(ColleagueCalendarActivity.this, list);
                    listView.setAdapter(mAdapter);
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
                // Only the first load reports to mHandler, so later day loads never reopen the
                // drawer or touch the dialog.
                if (LIST_FLAG == 0) {
                    listRequestOk = true;
                    mHandler.sendEmptyMessage(2);
                }
            }
        });
    }

    /**
     * Created when the fields are initialised on the main thread, so handleMessage runs there and
     * may touch views.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The request that finishes second passes this check. Both flags are then cleared, and
            // later date reloads from the arrows find listRequestOk false and do nothing here.
            if (dateRequestOk && listRequestOk) {
                mAdapter = new CalendarTasksAdapter(ColleagueCalendarActivity.this, list);
                listView.setAdapter(mAdapter);
                mDialog.dismiss();
                dateRequestOk = false;
                listRequestOk = false;
                // Opening the drawer shows the one-month calendar once the data is ready.
                mDrawer.open();
            }
        }
    };
}
