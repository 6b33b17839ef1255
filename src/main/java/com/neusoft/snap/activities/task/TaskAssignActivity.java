/*
 * Drives the task assignment screen: the title text and the title layout both toggle a drop-down
 * panel, with transImg as a tap-to-close overlay, and panelIsShow records which state is showing.
 * The panel's two entries reset the title and swap what contentLayout holds; the reject entry
 * inflates a list layout and fades its tip out after two seconds. The time and remind entries open
 * one of two wheel panels, using timePanelShow and remindPanelShow to close the other first. The
 * next button forwards the task name with the time and remind texts through
 * startActivityForResult, but only for a name that is not blank.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.CalendarTasksAdapter;
import com.neusoft.snap.fragments.WaitToDoFragement;
import com.neusoft.snap.reponse.CalendarTaskResponse;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.views.EditTextWithDel;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.Util;
import com.neusoft.snap.views.wheelview.WheelView;
import com.neusoft.snap.vo.CalendarTaskVO;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Panel and wheel visibility is tracked in plain boolean fields, so every click case that shows or
 * hides a panel must update its flag in step with the view.
 */
public class TaskAssignActivity extends NmafFragmentActivity implements View.OnClickListener, Animation.AnimationListener {

    // 布局主体
    RelativeLayout headLeftLayout;
    private RelativeLayout headRightLayout;
    private Button headLeftBtn;
    private RelativeLayout headMidLayout;
    private TextView headMidTxt;
    /**
     * 侧滑项view
     */
    private ImageView transImg;
    private LinearLayout panelLayout;
    private TextView assignTaskTxt;
    private TextView rejectTaskTxt;
    private FrameLayout contentLayout;

    private TextView tipText;

    private WaitToDoFragement waitToDoFragement;

    private Animation panelAnimation;
    private Animation panelAnimationDisappear;
    private Animation tipDisapearAnim;
    /**
     * True while panelLayout is open; the two title cases read it to choose between opening and
     * closing, and the overlay and panel entries reset it to false.
     */
    private boolean panelIsShow = false;

    private String URL = "task/obtain/rejected";

    /**
     * 时间、提醒布局详细
     */
    private RelativeLayout timeLayout;
    private RelativeLayout remindLayout;
    private TextView timeText;
    private TextView remindText;

    private RelativeLayout fourWheel;
    private RelativeLayout oneWheel;

    /**
     * After a time or remind click at most one of these is true, because each of those clicks
     * hides the other panel and clears its flag first.
     */
    private boolean timePanelShow = false;
    private boolean remindPanelShow = false;
    private Button nextBtn;
    private ArrayList<CalendarTaskVO> list;
    private CalendarTasksAdapter mAdapter;
    private PullToRefreshListViewGai mListView;
    private CalendarTaskResponse mResponse;

    private InputMethodManager imm;

    private WheelView notice;
    private WheelView hours;
    private WheelView mins;
    private WheelView months;
    private WheelView days;


    private Calendar calendar;
    private int noticeitem = 0;
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int min = 0;
    private int scrollingWheel = 0;
    private int monthDays = 0;
    private boolean canClose = true;
    private boolean canCloseN = true;
    private boolean isFirst = true;

    private EditTextWithDel taskName;

    private CustomDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_assign_main);
        Util.initImageLoader(TaskAssignActivity.this);
        initView();
        // The dialog is built in onCreate, before any click can reach asign_task_txt, which shows
        // it and then dismisses it.
        mDialog = new CustomDialog(this, R.style.CustomDialog);
        // Loaded after initView but before any click, since the click cases are the first to start
        // these animations.
        panelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_task_panel);
        panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
        tipDisapearAnim = AnimationUtils.loadAnimation(this, R.anim.anim_task_panel_disapear);
    }

    /**
     * Binds the header and panel views and registers this activity as click listener on each; the
     * right header part is hidden for this screen.
     */
    private void initView() {
        headLeftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout);
        headLeftLayout.setOnClickListener(this);
        headLeftBtn = (Button) findViewById(R.id.headLeftBtn);
        headLeftBtn.setOnClickListener(this);

        headRightLayout = (RelativeLayout) findViewById(R.id.headRightLout);
        headRightLayout.setVisibility(View.GONE);

        headMidLayout = (RelativeLayout) findViewById(R.id.headMidLayout);
        headMidLayout.setOnClickListener(this);
        headMidTxt = (TextView) findViewById(R.id.headMidTxt);
        headMidTxt.setText(R.string.asign_task);
        headMidTxt.setOnClickListener(this);


        transImg = (ImageView) findViewById(R.id.transImg);
        transImg.setOnClickListener(this);
        panelLayout = (LinearLayout) findViewById(R.id.panelLayout);
        assignTaskTxt = (TextView) findViewById(R.id.asign_task_txt);
        assignTaskTxt.setOnClickListener(this);
        rejectTaskTxt = (TextView) findViewById(R.id.reject_task_txt);
        rejectTaskTxt.setOnClickListener(this);
        contentLayout = (FrameLayout) findViewById(R.id.content_layout);
    }


    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back button hides the keyboard before finish closes the screen.
            case R.id.headLeftBtn:/*返回*/

                hideInput();
                finish();
                break;
            case R.id.headLeftLayout:
                hideInput();
                break;
            case R.id.transImg:/*隐藏弹出窗*/
                // Setting INVISIBLE before starting the animation still lets it play, because a
                // parent draws a child while it has a running animation; after the animation the
                // panel stays hidden.
                transImg.setVisibility(View.INVISIBLE);
                panelLayout.setVisibility(View.INVISIBLE);
                panelIsShow = false;
                panelLayout.startAnimation(panelAnimationDisappear);
                break;
            case R.id.headMidLayout:/*标题主体，显示/隐藏弹出窗*/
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
                break;
            case R.id.reject_task_txt:/*侧边栏---拒绝任务*/
                hideInput();
                headMidTxt.setText(R.string.refuse_task);

                // Old content is removed first, so repeated reject clicks leave one list layout
                // rather than stacking copies.
                contentLayout.removeAllViews();
                // Inflating with a null parent means the list layout's own root layout params are
                // dropped and addView applies defaults.
                contentLayout.addView(getLayoutInflater().inflate(R.layout.task_assign_list, null));
                // The lookup must follow addView, since tip_text only exists in the activity's
                // view tree once the inflated layout is attached.
                tipText = (TextView) findViewById(R.id.tip_text);
                panelLayout.setVisibility(View.INVISIBLE);
                panelLayout.startAnimation(panelAnimationDisappear);
                panelIsShow = false;
                transImg.setVisibility(View.INVISIBLE);

                // After 2000 ms the tip is set INVISIBLE and its fade plays over it; tipText is
                // read when the Runnable runs, so it refers to the view from the latest reject
                // click.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tipText.setVisibility(View.INVISIBLE);
                        tipText.startAnimation(tipDisapearAnim);
                    }
                }, 2000);
                break;
            case R.id.asign_task_txt:/*侧边栏---分配任务*/
                hideInput();
                // Shown and dismissed within this one call, so the dialog only spans the
                // synchronous work between the two lines.
                mDialog.show();
                headMidTxt.setText(R.string.asign_task);
                contentLayout.removeAllViews();
                panelLayout.setVisibility(View.INVISIBLE);
                panelLayout.startAnimation(panelAnimationDisappear);
                panelIsShow = false;
                transImg.setVisibility(View.INVISIBLE);
                mDialog.dismiss();
                break;


            // Opening the remind wheel first closes the time wheel if it is showing, so only one
            // panel is open at a time.
            case R.id.task_remind_layout:

                hideInput();
                if (timePanelShow) {
                    fourWheel.setVisibility(View.GONE);
                    timePanelShow = false;
                }
                oneWheel.setVisibility(View.VISIBLE);
                remindPanelShow = true;
                break;
            case R.id.task_time_layout:
                hideInput();
                if (remindPanelShow) {
                    oneWheel.setVisibility(View.GONE);
                    remindPanelShow = false;
                }
                fourWheel.setVisibility(View.VISIBLE);
                timePanelShow = true;
                break;


            case R.id.headMidTxt:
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
                break;
            case R.id.next_btn:
                hideInput();
                String nameStr = taskName.getText().toString().trim();
                // A name that is empty or only whitespace does nothing; for a valid name the extra
                // carries the untrimmed text, e.g. "  Report " is checked as "Report" but sent as
                // typed.
                if (!"".equals(nameStr)) {
                    Intent intent = new Intent();
                    intent.putExtra("taskName", taskName.getText().toString());
                    intent.putExtra("taskTime", timeText.getText().toString());
                    intent.putExtra("taskRemind", remindText.getText().toString());
                    startActivityForResult(intent, 0);
                }
                break;
            // Tapping the name field closes whichever wheel panel is open and clears its flag.
            case R.id.task_name:

                if (remindPanelShow) {
                    oneWheel.setVisibility(View.GONE);
                    remindPanelShow = false;
                }
                if (timePanelShow) {
                    fourWheel.setVisibility(View.GONE);
                    timePanelShow = false;
                }
                break;
        }
    }

    /**
     * Called first by the back, header, panel, wheel and next click cases, before they change any
     * view.
     */
    public void hideInput() {
    }


}
