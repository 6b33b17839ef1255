/*
 * Shows one task loaded from the server by the taskId in the starting Intent, lets its creator or
 * principal edit it or act on it, and posts each action back to the server. Loading runs
 * getTaskDetailInfo, whose success path parses the task, derives the user's role (idLimit) and the
 * task state, fills the fields, decides which fields and bottom buttons are live, and builds the
 * date and reminder wheels. The three bottom buttons dispatch on idLimit and state to delete,
 * reject, accept, complete, reallocate or save-then-restart requests, and most replies end in
 * showAlertDialog, whose flag decides whether to close with a result for the caller, reopen an
 * input or reload. Edits live in shared fields (year to min, noticeitem, the picked ids with their
 * Changed flags, tip) that isChanged, checkValues and saveAll read, so the wheel listeners must
 * keep them current. Back goes through doExit, which offers to save or restart when isChanged
 * reports edits.
 */
package com.neusoft.snap.activities.task;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.textclick.TextInputListener;
import com.neusoft.snap.views.wheelview.OnWheelChangedListener;
import com.neusoft.snap.views.wheelview.OnWheelScrollListener;
import com.neusoft.snap.views.wheelview.WheelView;
import com.neusoft.snap.views.wheelview.adapters.AbstractWheelTextAdapter;
import com.neusoft.snap.vo.TaskDetailInfoVO;
import com.neusoft.snap.vo.TaskParticipantVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods taking a View are also called directly with null from dialogs and other handlers, and
 * none of them reads its View argument, so any new handler must not rely on it either.
 */
public class TaskDetailInfoActivity extends NmafFragmentActivity {

    /**
     * 顶上部分
     **/

    /* 任务状态及当前用户权限的提示 */
    private TextView taskSomeInfo;

    /* 任务是什么时候创建的是谁创建的 */
    private TextView taskCreateInfo;

    /**
     * 上部分
     **/

    /* 任务名称 */
    private EditText taskNameTV;

    /**
     * Row around the name editor; setSpecialValues switches its background, click state and the
     * edit icon to show whether the name can be edited, and every RL/IV pair below follows the
     * same pattern.
     */
    private RelativeLayout taskNameRL;

    private ImageView taskNameIV;

    /* 结束时间 */
    private TextView endTimeTV;

    private RelativeLayout endTimeRL;

    private ImageView endTimeIV;

    /* 提醒时间 */
    private TextView noticeTimeTV;

    private RelativeLayout noticeTimeRL;

    private ImageView noticeTimeIV;

    /* 负责人 */
    private TextView mainPersonTV;

    private RelativeLayout mainPersonRL;

    private ImageView mainPersonIV;

    /* 参与人 */
    private TextView peopleInTaskTV;

    private RelativeLayout peopleInTaskRL;

    private ImageView peopleInTaskIV;

    /* 任务描述 */
    private EditText taskMiaoShuTV;

    /**
     * Counter view handed to the description's TextInputListener; it is hidden whenever the
     * description is made read-only.
     */
    private TextView editTextSize;

    /**
     * Used by clearName to force the keyboard up and by hideInput to drop it; hideInput checks it
     * for null.
     */
    private InputMethodManager imm;

    /**
     * 最下部分
     **/

    /* 底部显示的按钮上边的文字 */
    private TextView bottomOneTV;

    private TextView bottomTwoTV;

    private TextView bottomThreeTV;

    /* 底部显示的按钮图标 */
    private ImageView bottomOneIV;

    private ImageView bottomTwoIV;

    private ImageView bottomThreeIV;

    /* 底部显示的按钮及父布局 */
    private LinearLayout bottomOneLL;

    /**
     * Container of the third button; setSpecialValues hides it in every creator state except 5 and
     * in every principal state, so threeClick is labelled only for a creator in state 5.
     */
    private LinearLayout bottomThreeLL;

    /**
     * Whole bottom button bar; after setSpecialValues it is visible only while idLimit is 1 or 2.
     */
    private LinearLayout bottomLL;

    /**
     * Loading overlay shown when a request starts and hidden in its onFinish; every handler
     * null-checks it.
     */
    private RelativeLayout progressBar;

    /**
     * wheelView部分
     **/

    private WheelView months;

    /**
     * Date wheels: a month item index equals Calendar.MONTH (0 to 11), a day item is day minus
     * one, an hour item is the hour, and a minute item is a five-minute slot (item 7 is 35
     * minutes).
     */
    private WheelView days;

    private WheelView hours;

    private WheelView mins;

    /**
     * Null until the first initWheelView; its null state decides whether the wheels still have to
     * be built, and the month scroll handler reuses it to count the days of a month.
     */
    private Calendar calendar;

    /**
     * Date panel toggled by showDateWheelView; looked up in initWheelView, so it is null until the
     * first load succeeds.
     */
    private RelativeLayout dateWheelView;

    /**
     * Appear animation of the date panel; its end callback moves the four wheels to the
     * year-to-min fields.
     */
    private Animation datePanelAnimation;

    /**
     * One hide animation shared by the date panel and the reminder panel.
     */
    private Animation panelAnimationDisappear;

    /**
     * Appear animation of the reminder panel; its end callback moves the reminder wheel to the
     * stored remind point.
     */
    private Animation noticePanelAnimation;

    /**
     * Ten items; item i stands for remind code i + 1, so its label comes from getNoticeTime.
     */
    private WheelView notice;

    /**
     * Reminder panel toggled by showNoticeWheelView; looked up in initWheelView like the date
     * panel.
     */
    private RelativeLayout noticeWheelView;

    /**
     * Zero-based index of the chosen reminder, or -1 when nothing is chosen and the stored remind
     * point is empty; it becomes a two-digit code index + 1, so 2 is sent as "03" and 9 as "10".
     */
    private int noticeitem = -1;

    /* 画轮子时要用的变量 */
    private int year = 0, month = 0, day = 0, hour = 0, min = 0;

    /**
     * Number of date wheels still scrolling; the picked date is only checked and written to the
     * header once it drops back to 0.
     */
    private int scrollingWheel = 0;

    /**
     * Item count of the day wheel, read by its adapter, so it must change before
     * days.invalidateWheel redraws it.
     */
    private int monthDays = 0;

    /* 画轮子里的关键变量 */
    private boolean canClose = true;

    /**
     * Cleared while the reminder wheel scrolls so showNoticeWheelView does not close the panel
     * mid-scroll.
     */
    private boolean canCloseN = true;

    /**
     * True until the first date scroll finishes; while true, month wrap-arounds do not change the
     * year.
     */
    private boolean isFirst = true;

    /** 界面所得到的参数 */
    private String taskId;

    /** 存储任务详情信息的实体 */
    private TaskDetailInfoVO tdi;

    /**
     * Principal picked in ContactsActivity; saveAll and the reallocate request send it only when
     * principalIdChanged is set, otherwise the stored principal.
     */
    private String principalId;

    /**
     * Set by any principal pick, even of the same person, cleared on every load, and counted as an
     * edit by isChanged.
     */
    private boolean principalIdChanged = false;

    /**
     * Full replacement participant list from the picker; it is not merged with the stored list.
     */
    private List<String> participantIds;

    /**
     * Names matching participantIds, used only to rebuild the participant text.
     */
    private List<String> participantNames;

    /**
     * Set by any participant pick and cleared on every load; while set, saveAll sends
     * participantIds instead of the stored list.
     */
    private boolean participantIdsChanged = false;

    /**
     * Incremented by each changeStringValue, changeLongValue or changeListValue request and
     * decremented by the long and list variants on success; reset on every load.
     */
    private int numberOfChangedValues = 0;

    /**
     * Incremented on each failed or rejected per-field change request; reset on every load.
     */
    private int numberOfErr = 0;

    /** 存放权限的值 */
    private int state = -1;

    /**
     * Role of the current user: 1 creator, 2 principal, 3 participant, 4 anyone else;
     * setSpecialValues lowers 1 or 2 to 4 in states where that role has nothing to do.
     */
    private int idLimit = -1;

    /**
     * Marks that setSpecialValues lowered idLimit to 4, so the generic other-person text does not
     * overwrite the state-specific one.
     */
    private boolean changeTo4 = false;

    /**
     * Row index from the caller, -1 when absent; echoed back in every setResult so the caller
     * knows which row the result refers to.
     */
    private int position = -1;

    /** tip是提醒标志位 0:重启 1:保存 */
    private int tip = 0;

    /** 是否出错 */
    private boolean somethingIsErr = false;

    /** 错误信息 */
    private String errMsg = "";

    /**
     * Views are found before the request starts because the response handler fills them, and
     * taskId must be read before getTaskDetailInfo sends it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.taskdetail);
        initViews();
        Intent i = this.getIntent();
        // The task id is the only key sent to task/obtain and to every action request here.
        taskId = i.getStringExtra("taskId");
        position = i.getIntExtra("position", -1);
        getTaskDetailInfo();
    }

    /* 找到所有该找的view，设置所有基本的属性；TextChangedListener在这里设置就好了 */
    private void initViews() {
        // Giving the status text focus keeps the name and description editors from starting
        // focused when the screen opens.
        taskSomeInfo = (TextView) findViewById(R.id.tasksomeinfo);
        taskSomeInfo.setFocusable(true);
        taskSomeInfo.setFocusableInTouchMode(true);
        taskSomeInfo.requestFocus();
        taskCreateInfo = (TextView) findViewById(R.id.taskcreateinfo);

        taskNameTV = (EditText) findViewById(R.id.tasknametv);
        taskNameRL = (RelativeLayout) findViewById(R.id.tasknamerl);
        taskNameIV = (ImageView) findViewById(R.id.tasknameiv);

        endTimeTV = (TextView) findViewById(R.id.endtimetv);
        endTimeRL = (RelativeLayout) findViewById(R.id.endtimerl);
        endTimeIV = (ImageView) findViewById(R.id.endtimeiv);

        noticeTimeTV = (TextView) findViewById(R.id.noticetimetv);
        noticeTimeRL = (RelativeLayout) findViewById(R.id.noticetimerl);
        noticeTimeIV = (ImageView) findViewById(R.id.noticetimeiv);

        mainPersonTV = (TextView) findViewById(R.id.mainpersontv);
        mainPersonRL = (RelativeLayout) findViewById(R.id.mainpersonrl);
        mainPersonIV = (ImageView) findViewById(R.id.mainpersoniv);

        peopleInTaskTV = (TextView) findViewById(R.id.peopleintasktv);
        peopleInTaskRL = (RelativeLayout) findViewById(R.id.peopleintaskrl);
        peopleInTaskIV = (ImageView) findViewById(R.id.peopleintaskiv);

        taskMiaoShuTV = (EditText) findViewById(R.id.taskmiaoshutv);
        editTextSize = (TextView) findViewById(R.id.edittextsize);
        // Description input is tied to the counter view through TextInputListener with the value
        // 140.
        taskMiaoShuTV.addTextChangedListener(new TextInputListener(taskMiaoShuTV,
                140, editTextSize));

        // Obtained once here and kept for clearName and hideInput.
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // bottom
        bottomOneTV = (TextView) findViewById(R.id.onetv);
        bottomTwoTV = (TextView) findViewById(R.id.twotv);
        bottomThreeTV = (TextView) findViewById(R.id.threetv);

        bottomOneIV = (ImageView) findViewById(R.id.oneiv);
        bottomTwoIV = (ImageView) findViewById(R.id.twoiv);
        bottomThreeIV = (ImageView) findViewById(R.id.threeiv);

        bottomOneLL = (LinearLayout) findViewById(R.id.taskdetailinfobottomone);
        bottomThreeLL = (LinearLayout) findViewById(R.id.taskdetailinfobottomthree);
        bottomLL = (LinearLayout) findViewById(R.id.taskdetailinfobottom);

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

    }

    public void inputName(View v) {
    }

    /**
     * Also reached through showAlertDialog flag 2 after checkValues rejects an empty name: clears
     * the name, focuses it and forces the keyboard up.
     */
    public void clearName(View v) {
        taskNameTV.setText("");
        taskNameTV.setFocusable(true);
        taskNameTV.setFocusableInTouchMode(true);
        taskNameTV.requestFocus();
        // SHOW_FORCED opens the keyboard even though the focus came from code rather than a touch.
        imm.showSoftInput(taskNameTV, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Toggles the date panel: opens it when hidden and closes it when shown and no wheel is
     * scrolling.
     */
    public void endTime(View v) {
        showDateWheelView(null);
    }

    public void noticeTime(View v) {
        showNoticeWheelView(null);
    }

    /**
     * Opens ContactsActivity with mark 2 and request code 0; onActivityResult treats result code 2
     * as a single principal pick.
     */
    public void mainPerson(View v) {
        Intent i = new Intent();
        i.putExtra("mark", 2);
        i.setClass(this, ContactsActivity.class);
        startActivityForResult(i, 0);
    }

    /**
     * Opens ContactsActivity with mark 1; onActivityResult treats result code 1 as the new
     * participant list.
     */
    public void peopleInTask(View v) {
        Intent i = new Intent();
        i.putExtra("mark", 1);
        i.setClass(this, ContactsActivity.class);
        startActivityForResult(i, 0);
    }

    public void taskMiaoShu(View v) {
    }

    /**
     * Both pickers use request code 0, so the kind of pick is told apart by resultCode alone; any
     * other result code changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Principal pick: only the first id and the first name of the returned lists are used.
        if (2 == resultCode) {
            principalId = data.getStringArrayListExtra("userIds").get(0);
            mainPersonTV.setText(data.getStringArrayListExtra("userNames").get(0));
            principalIdChanged = true;
        }
        // Participant pick: the returned lists replace the current ones whole and the text is
        // rebuilt from the names.
        if (1 == resultCode) {
            participantIds = data.getStringArrayListExtra("userIds");
            participantNames = data.getStringArrayListExtra("userNames");
            peopleInTaskTV.setText(getPeopleInTaskNamesFromListString(participantNames));
            participantIdsChanged = true;
        }
    }

    /**
     * The comment screen gets only the task id.
     */
    public void comment(View v) {
        Intent intent = new Intent();
        intent.setClass(this, CommentActivity.class);
        intent.putExtra("taskId", taskId);
        startActivity(intent);
    }

    public void taskHistory(View v) {
        Intent intent = new Intent();
        intent.setClass(this, TaskHistoryActivity.class);
        intent.putExtra("taskId", taskId);
        startActivity(intent);
    }

    /* 得到任务详细信息 */
    public void getTaskDetailInfo() {
        // Offline at load time closes the screen at once, since there is nothing to show.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(this, getString(R.string.no_net), 1000).show();
            this.finish();
            return;
        }
        RequestParams params = new RequestParams();
        params.put("taskId", taskId);
        // GET task/obtain; every callback below runs on this screen's fields, so views and taskId
        // must already be set.
        SnapHttpClient.get("task/obtain", params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // A code of 0 marks success, as in every reply handled in this class.
                    if (response.getInt("code") == 0) {
                        tdi = (TaskDetailInfoVO) Reflection.getVOFromJSONObject(
                                response.getJSONObject("result").getJSONObject("task"),
                                TaskDetailInfoVO.class);

                        // Pending picks and counters are cleared before the new task is shown, so
                        // a reload through flag 10 discards unsaved principal and participant
                        // choices.
                        principalId = null;
                        principalIdChanged = false;
                        participantIds = null;
                        participantIdsChanged = false;
                        numberOfChangedValues = 0;
                        numberOfErr = 0;
                        tip = 0;
                        // Order matters: setLimits sets idLimit and state, which setSpecialValues
                        // reads, and the wheels and animations are built only after tdi is in
                        // place.
                        setLimits();
                        setNormalValues();
                        setSpecialValues();
                        initWheelView();
                        initAnimation();
                    } else {
                        // The server message is kept so checkErr can show it before closing.
                        somethingIsErr = true;
                        errMsg = response.getString("msg");
                    }
                } catch (Exception e) {
                    // Any exception while parsing or filling views becomes an error with the
                    // generic message.
                    somethingIsErr = true;
                    errMsg = getString(R.string.errintaskinfo);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // A transport failure only sets the flag, so checkErr shows errMsg if an earlier
                // error left one, otherwise the generic text.
                somethingIsErr = true;
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // onFinish runs after success and failure alike, so checkErr closes the screen
                // whenever somethingIsErr is set.
                checkErr();
            }
        });
    }

    /* for idLimit and state */
    public void setLimits() {
        // Creator is tested first, then principal, then participant, so a creator who is also
        // principal or participant gets idLimit 1.
        state = tdi.getState();
        String id = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        // The current user id comes from UserProfileManager and is compared with the ids in the
        // loaded task.
        if (id.equals(tdi.getCreatorId())) {
            idLimit = 1;
        } else if (id.equals(tdi.getPrincipalId())) {
            idLimit = 2;
        } else if (isCanYuZhe(id)) {
            idLimit = 3;
        } else {
            idLimit = 4;
        }
    }

    /**
     * Linear scan of the participant list; returns true at the first matching participant id and
     * false for an empty list.
     */
    public boolean isCanYuZhe(String id) {
        for (TaskParticipantVO vo : tdi.getTaskParticipantList()) {
            if (id.equals(vo.getParticipantId())) {
                return true;
            }
        }
        return false;
    }

    /* 根据不同的权限和状态设置一些特殊的东西 */
    public void setSpecialValues() {
        // Starts from the fully editable look so a reload under a different role or state does not
        // keep read-only settings from the previous load.
        taskNameRL.setBackgroundResource(R.drawable.info_bg);
        taskNameIV.setVisibility(View.VISIBLE);
        taskNameRL.setClickable(true);
        taskNameIV.setClickable(true);
        taskNameTV.setFocusable(true);

        endTimeRL.setBackgroundResource(R.drawable.info_bg);
        endTimeIV.setVisibility(View.VISIBLE);
        endTimeRL.setClickable(true);

        noticeTimeRL.setBackgroundResource(R.drawable.info_bg);
        noticeTimeIV.setVisibility(View.VISIBLE);
        noticeTimeRL.setClickable(true);

        mainPersonRL.setBackgroundResource(R.drawable.info_bg);
        mainPersonIV.setVisibility(View.VISIBLE);
        mainPersonRL.setClickable(true);

        peopleInTaskRL.setBackgroundResource(R.drawable.info_bg);
        peopleInTaskIV.setVisibility(View.VISIBLE);
        peopleInTaskRL.setClickable(true);

        taskMiaoShuTV.setBackgroundResource(R.drawable.info_bg);
        taskMiaoShuTV.setClickable(true);
        taskMiaoShuTV.setFocusable(true);
        editTextSize.setVisibility(View.VISIBLE);

        // Cleared on each call so only a downgrade made during this call suppresses the
        // other-person text.
        changeTo4 = false;

        // Creator branch: states 0, 1, 2, 3 and 5 are handled; any other state leaves the status
        // text and buttons as they were.
        if (idLimit == 1) {
            switch (state) {
            case 0:
                // State 0 for the creator: the task is waiting to be taken, so the bar is hidden
                // and the role drops to 4, which makes the later block read-only.
                taskSomeInfo.setText(getString(R.string.waittobeget));
                bottomLL.setVisibility(View.GONE);
                idLimit = 4;
                changeTo4 = true;
                break;
            case 1:
                // State 1 for the creator: the text is built from the principal's name and the
                // rejection reason.
                taskSomeInfo.setText(new StringBuffer().append(getString(R.string.leftyinhao))
                        .append(tdi.getPrincipalName()).append(getString(R.string.refusereason))
                        .append(tdi.getRejectionReasion())
                        .append(getString(R.string.doafterberefuse)).toString());
                // Refused task: button one deletes and button two restarts, which for state 1
                // sends task/reallocate with the edited values.
                bottomThreeLL.setVisibility(View.GONE);
                bottomOneTV.setText(getString(R.string.delete));
                bottomOneIV.setBackgroundResource(R.drawable.taskdelete);
                bottomTwoTV.setText(getString(R.string.restart));
                bottomTwoIV.setBackgroundResource(R.drawable.chongqi);
                break;
            case 2:
                taskSomeInfo.setText(getString(R.string.taskindoing));
                bottomThreeLL.setVisibility(View.GONE);
                bottomOneTV.setText(getString(R.string.delete));
                bottomOneIV.setBackgroundResource(R.drawable.taskdelete);
                bottomTwoTV.setText(getString(R.string.alreadydone));
                bottomTwoIV.setBackgroundResource(R.drawable.yiwancheng);
                break;
            case 3:
                taskSomeInfo.setText(getString(R.string.taskalreadydone));
                bottomThreeLL.setVisibility(View.GONE);
                bottomOneTV.setText(getString(R.string.delete));
                bottomOneIV.setBackgroundResource(R.drawable.taskdelete);
                bottomTwoTV.setText(getString(R.string.restart));
                bottomTwoIV.setBackgroundResource(R.drawable.chongqi);
                break;
            // State 5 is the only creator state with all three buttons: delete, done and restart
            // through threeClick.
            case 5:
                taskSomeInfo.setText(getString(R.string.taskago));
                bottomOneTV.setText(getString(R.string.delete));
                bottomOneIV.setBackgroundResource(R.drawable.taskdelete);
                bottomTwoTV.setText(getString(R.string.alreadydone));
                bottomTwoIV.setBackgroundResource(R.drawable.yiwancheng);
                bottomThreeTV.setText(getString(R.string.restart));
                bottomThreeIV.setBackgroundResource(R.drawable.chongqi);
                break;
            default:
                break;
            }
        }

        // Runs after the creator block; a creator downgraded to 4 above skips it and falls into
        // the read-only block below.
        if (idLimit == 2) {
            switch (state) {
            // State 0 for the principal: the task is offered, button one refuses and button two
            // accepts, and every field stays read-only until it is accepted.
            case 0:
                taskSomeInfo.setText(new StringBuffer().append(getString(R.string.leftyinhao))
                        .append(tdi.getCreatorName()).append(getString(R.string.taketasktome))
                        .toString());
                bottomThreeLL.setVisibility(View.GONE);
                bottomOneTV.setText(getString(R.string.refuse));
                bottomOneIV.setBackgroundResource(R.drawable.refuse);
                bottomTwoTV.setText(getString(R.string.accept));
                bottomTwoIV.setBackgroundResource(R.drawable.yiwancheng);
                // Each row is greyed by a white background, loses its icon and stops taking
                // clicks; the same steps repeat for every row below.
                taskNameRL.setBackgroundColor(Color.WHITE);
                taskNameIV.setVisibility(View.GONE);
                taskNameRL.setClickable(false);
                taskNameIV.setClickable(false);
                taskNameTV.setFocusable(false);

                endTimeRL.setBackgroundColor(Color.WHITE);
                endTimeIV.setVisibility(View.GONE);
                endTimeRL.setClickable(false);

                noticeTimeRL.setBackgroundColor(Color.WHITE);
                noticeTimeIV.setVisibility(View.GONE);
                noticeTimeRL.setClickable(false);

                mainPersonRL.setBackgroundColor(Color.WHITE);
                mainPersonIV.setVisibility(View.GONE);
                mainPersonRL.setClickable(false);

                peopleInTaskRL.setBackgroundColor(Color.WHITE);
                peopleInTaskIV.setVisibility(View.GONE);
                peopleInTaskRL.setClickable(false);

                taskMiaoShuTV.setBackgroundColor(Color.WHITE);
                taskMiaoShuTV.setClickable(false);
                taskMiaoShuTV.setFocusable(false);

                editTextSize.setVisibility(View.GONE);
                break;
            // State 1 for the principal: the task was refused, so the role drops to 4 and the bar
            // is hidden.
            case 1:
                taskSomeInfo.setText(getString(R.string.taskyourefuse));
                bottomLL.setVisibility(View.GONE);
                idLimit = 4;
                changeTo4 = true;
                break;
            // Principal in state 2 keeps only button two, which completes the task.
            case 2:
                taskSomeInfo.setText(getString(R.string.taskindoing));
                bottomTwoTV.setText(getString(R.string.alreadydone));
                bottomTwoIV.setBackgroundResource(R.drawable.yiwancheng);
                bottomOneLL.setVisibility(View.GONE);
                bottomThreeLL.setVisibility(View.GONE);
                break;
            case 3:
                taskSomeInfo.setText(getString(R.string.taskalreadydone));
                bottomTwoTV.setText(getString(R.string.restart));
                bottomTwoIV.setBackgroundResource(R.drawable.chongqi);
                bottomOneLL.setVisibility(View.GONE);
                bottomThreeLL.setVisibility(View.GONE);
                break;
            case 5:
                taskSomeInfo.setText(getString(R.string.taskago));
                bottomOneTV.setText(getString(R.string.alreadydone));
                bottomOneIV.setBackgroundResource(R.drawable.yiwancheng);
                bottomTwoTV.setText(getString(R.string.restart));
                bottomTwoIV.setBackgroundResource(R.drawable.chongqi);
                bottomThreeLL.setVisibility(View.GONE);
                break;
            default:
                break;
            }

            // The principal never edits the principal row, whatever the state.
            mainPersonRL.setBackgroundColor(Color.WHITE);
            mainPersonIV.setVisibility(View.GONE);
            mainPersonRL.setClickable(false);
        }

        // Roles 1 and 2 keep the bar; roles 3 and 4 get every row read-only.
        if (idLimit == 1 || idLimit == 2) {
            bottomLL.setVisibility(View.VISIBLE);
        } else {
            // Participants and others see every row greyed and not clickable; only the reminder
            // row may be reopened below.
            bottomLL.setVisibility(View.GONE);
            taskNameRL.setBackgroundColor(Color.WHITE);
            taskNameIV.setVisibility(View.GONE);
            taskNameRL.setClickable(false);
            taskNameIV.setClickable(false);
            taskNameTV.setFocusable(false);

            endTimeRL.setBackgroundColor(Color.WHITE);
            endTimeIV.setVisibility(View.GONE);
            endTimeRL.setClickable(false);

            noticeTimeRL.setBackgroundColor(Color.WHITE);
            noticeTimeIV.setVisibility(View.GONE);
            noticeTimeRL.setClickable(false);

            mainPersonRL.setBackgroundColor(Color.WHITE);
            mainPersonIV.setVisibility(View.GONE);
            mainPersonRL.setClickable(false);

            peopleInTaskRL.setBackgroundColor(Color.WHITE);
            peopleInTaskIV.setVisibility(View.GONE);
            peopleInTaskRL.setClickable(false);

            taskMiaoShuTV.setBackgroundColor(Color.WHITE);
            taskMiaoShuTV.setClickable(false);
            taskMiaoShuTV.setFocusable(false);

            editTextSize.setVisibility(View.GONE);

            // The other-person text is skipped when the role came from a downgrade, which already
            // wrote a state-specific text.
            if (idLimit == 4) {
                if (!changeTo4) {
                    taskSomeInfo.setText(getString(R.string.otherpersontask));
                }
                bottomLL.setVisibility(View.GONE);
            }
            // Participant text by state; states 0 and 1 leave the text unchanged.
            if (idLimit == 3) {
                switch (state) {
                case 2:
                    taskSomeInfo.setText(getString(R.string.taskindoing));
                    break;
                case 3:
                    taskSomeInfo.setText(getString(R.string.taskalreadydone));
                    break;
                case 5:
                    taskSomeInfo.setText(getString(R.string.taskagoonly));
                    break;
                default:
                    break;
                }
                // Participants may still set their own reminder unless the state is 5; the
                // reminder scroll listener saves it at once for idLimit 3.
                if (state != 5) {
                    noticeTimeRL.setBackgroundResource(R.drawable.info_bg);
                    noticeTimeIV.setVisibility(View.VISIBLE);
                    noticeTimeRL.setClickable(true);
                }
            }
        }
    }

    /* 处理底部三个按钮的事件 */
    public void oneClick(View v) {
        // Each bottom button first checks the network and only shows a toast when offline.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, 1000).show();
        } else {
            // For the creator button one always deletes: every creator state with a visible bar
            // labels it delete.
            if (idLimit == 1) {
                Release release = new Release();
                release.createUrl("task/delete");
                release.putItem("taskId", taskId);
                // On code 0 flag 5 sets the delete result and closes; any other code shows the
                // message and flag 10 reloads; a transport failure only hides the overlay.
                release.release(new JsonHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSuccess(int statusCode, JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                showAlertDialog(getString(R.string.deletetask),
                                        getString(R.string.deletetasksuccess), 5);
                            } else {
                                showAlertDialog(getString(R.string.deletetask),
                                        response.getString("msg"), 10);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {

                    }

                    @Override
                    public void onFinish() {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            } else {
                // Principal in state 0: button one opens the refusal dialog, which needs a
                // non-blank reason.
                if (idLimit == 2 && state == 0) {
                    final Dialog dialog = new Dialog(this, R.style.TipDialog);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.refuse_dialog);
                    Button btSubmit = (Button) dialog.findViewById(R.id.bt_submit);
                    final EditText edtContent = (EditText) dialog.findViewById(R.id.et_refuse);
                    btSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The reason is trimmed, so a reason of only spaces is refused with a
                            // toast and the dialog stays open.
                            String reason = edtContent.getEditableText().toString().trim();
                            if ("".equals(reason)) {
                                Toast.makeText(TaskDetailInfoActivity.this,
                                        getString(R.string.reasoncannotbenull), 1000)
                                        .show();
                            } else {
                                // Editing is disabled and the keyboard hidden before the reject
                                // request is sent.
                                edtContent.setEnabled(false);
                                hideInput();
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.VISIBLE);
                                }
                                Release release = new Release();
                                release.createUrl("task/reject");
                                release.putItem("taskId", taskId);
                                release.putItem("rejectionReasion", reason);
                                release.release(new JsonHttpResponseHandler() {

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, JSONObject response) {
                                        try {
                                            // On code 0 flag 7 returns taskFlag 2 to the caller
                                            // and closes; another code shows the message and flag
                                            // 10 reloads.
                                            if (response.getInt("code") == 0) {
                                                dialog.dismiss();
                                                showAlertDialog(getString(R.string.refusetask),
                                                        getString(R.string.refusetasksuccess), 7);
                                            } else {
                                                showAlertDialog(getString(R.string.refusetask),
                                                        response.getString("msg"), 10);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onFailure(Throwable error, String content) {
                                    }

                                    @Override
                                    public void onFinish() {
                                        if (progressBar != null) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                                // Dismissed right after the request is handed to release for every
                                // non-blank reason, whatever the reply.
                                dialog.dismiss();
                            }
                        }
                    });

                    Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
                    btCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else {
                    // Principal in state 5: button one completes the task.
                    if (idLimit == 2 && state == 5) {
                        // With edits the first dialog offers saving (ok 1) and its cancel leads to
                        // the plain completion confirmation (cancel 1); without edits that
                        // confirmation opens at once and its ok calls finishTask.
                        if (isChanged()) {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.taskhasbeenchange), 1, 1);
                        } else {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.makesuretodonetask), 2, 2);
                        }
                    }
                }
            }
        }
    }

    public void twoClick(View v) {
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, 1000).show();
        } else {
            // Creator button two depends on state: 1 reallocates, 2 and 5 complete, 3 restarts.
            if (idLimit == 1) {
                // A refused task is restarted with one task/reallocate request carrying the whole
                // edited task, unlike state 3, which saves through task/edit and then calls
                // task/restart.
                if (state == 1) {
                    if (checkValues(getString(R.string.restarttask))) {
                        hideInput();
                        if (progressBar != null) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        Release release = new Release();
                        release.createUrl("task/reallocate");
                        release.putItem("taskId", taskId);
                        release.putItem("taskName", taskNameTV.getEditableText().toString());
                        // End time comes from the wheel fields through getLongTime, which zeroes
                        // seconds and milliseconds.
                        release.putItem("planFinishTime", getLongTime());
                        release.putItem("principalId", principalIdChanged ? principalId : tdi
                                .getPrincipalId());
                        release.putItem("participantIdList", getInTaskIds());
                        // Remind point: the stored value when nothing was chosen, else the
                        // two-digit code, so item 0 becomes "01" and item 9 becomes "10".
                        release.putItem(
                                "creatorRemindPoint",
                                noticeitem == -1 ? tdi.getRemindPoint()
                                        : (noticeitem == 9 ? "10" : ("0" + (noticeitem + 1))));
                        release.putItem("description", taskMiaoShuTV.getEditableText().toString());
                        release.release(new JsonHttpResponseHandler() {

                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onSuccess(int statusCode, JSONObject response) {
                                try {
                                    // Both outcomes use flag 1, so the screen closes with complete
                                    // set after either reply.
                                    if (response.getInt("code") == 0) {
                                        showAlertDialog(getString(R.string.taskrestart),
                                                getString(R.string.restartsuccess), 1);
                                    } else {
                                        showAlertDialog(getString(R.string.taskrestart),
                                                response.getString("msg"), 1);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(Throwable error, String content) {
                            }

                            @Override
                            public void onFinish() {
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                } else {
                    // Creator in state 2 or 5: button two completes, with the same edit check as
                    // oneClick.
                    if (state == 2 || state == 5) {
                        if (isChanged()) {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.taskhasbeenchange), 1, 1);
                        } else {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.makesuretodonetask), 2, 2);
                        }
                    } else {
                        // Creator in state 3: tip 0 routes the save through doAfterChangeValues
                        // into restartTask.
                        if (state == 3) {
                            if (checkValues(getString(R.string.restarttask))) {
                                tip = 0;
                                changeValues();
                            }
                        }
                    }
                }
            } else {
                // Principal button two: state 0 accepts, 2 completes, 3 and 5 save and then
                // restart.
                if (idLimit == 2) {
                    switch (state) {
                    case 0:
                        acceptTask();
                        break;
                    case 2:
                        if (isChanged()) {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.taskhasbeenchange), 1, 1);
                        } else {
                            showTwoBtnAlertDialog(getString(R.string.donetask),
                                    getString(R.string.makesuretodonetask), 2, 2);
                        }
                        break;
                    case 3:
                        if (checkValues(getString(R.string.restarttask))) {
                            tip = 0;
                            changeValues();
                        }
                        break;
                    case 5:
                        if (checkValues(getString(R.string.restarttask))) {
                            tip = 0;
                            changeValues();
                        }
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Labelled restart only in the creator's state 5 branch; it follows the same save-then-restart
     * path as twoClick for state 3.
     */
    public void threeClick(View v) {
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(this, R.string.no_net, 1000).show();
        } else {
            if (checkValues(getString(R.string.restarttask))) {
                tip = 0;
                changeValues();
            }
        }
    }

    /**
     * Uses the picked list only when a pick happened and returned a list; otherwise the ids are
     * rebuilt from the loaded participants, in their stored order.
     */
    public List<String> getInTaskIds() {
        List<String> list;
        if (participantIdsChanged && participantIds != null) {
            list = participantIds;
        } else {
            list = new ArrayList<String>();
            for (TaskParticipantVO vo : tdi.getTaskParticipantList()) {
                list.add(vo.getParticipantId());
            }
        }
        return list;
    }

    /**
     * Sends task/complete; both outcomes use flag 1, so the caller gets complete=true and the
     * screen closes.
     */
    public void finishTask() {
        hideInput();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Release release = new Release();
        release.createUrl("task/complete");
        release.putItem("taskId", taskId);
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // The server message replaces the success text when the code is not 0, but the
                    // flag stays 1.
                    if (response.getInt("code") == 0) {
                        showAlertDialog(getString(R.string.donetask),
                                getString(R.string.donetasksuccess), 1);
                    } else {
                        showAlertDialog(getString(R.string.donetask), response.getString("msg"), 1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Reached only from doAfterChangeValues after a successful save with tip 0; both outcomes
     * close the screen with flag 1.
     */
    public void restartTask() {
        hideInput();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Release release = new Release();
        release.createUrl("task/restart");
        release.putItem("taskId", taskId);
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        showAlertDialog(getString(R.string.restarttask),
                                getString(R.string.restartsuccess), 1);
                    } else {
                        showAlertDialog(getString(R.string.restarttask), response.getString("msg"),
                                1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Sends task/accept for a principal in state 0.
     */
    public void acceptTask() {
        hideInput();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Release release = new Release();
        release.createUrl("task/accept");
        release.putItem("taskId", taskId);
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // On code 0 flag 6 returns taskFlag 1 and closes; otherwise flag 10 reloads so
                    // the screen shows the server's current state.
                    if (response.getInt("code") == 0) {
                        showAlertDialog(getString(R.string.accepttask),
                                getString(R.string.accepttasksuccess), 6);
                    } else {
                        showAlertDialog(getString(R.string.accepttask), response.getString("msg"),
                                10);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /* 初始化普通的内容 */
    public void setNormalValues() {
        // Does nothing when tdi is null; otherwise copies the loaded task into the views.
        if (tdi != null) {
            // Creation line is built from string resources around the creation time in the slash
            // format (type 2) and the creator's name.
            taskCreateInfo.setText(new StringBuffer().append(getString(R.string.thistask))
                    .append(longToString(tdi.getCreateTime(), 2)).append(getString(R.string.by))
                    .append(tdi.getCreatorName()).append(getString(R.string.create)).toString());
            taskNameTV.setText(tdi.getTaskName());
            // End time uses the suffix format (any type other than 2).
            endTimeTV.setText(longToString(tdi.getPlanFinishTime(), 1));
            noticeTimeTV.setText(getNoticeTime(tdi.getRemindPoint()));
            mainPersonTV.setText(tdi.getPrincipalName());
            peopleInTaskTV.setText(getPeopleInTaskNames(tdi.getTaskParticipantList()));
            taskMiaoShuTV.setText(tdi.getDescription());
            // Stored codes map to wheel indexes: "03" becomes 2, null or empty becomes -1, and an
            // unparsable code leaves noticeitem unchanged.
            String rp = tdi.getRemindPoint();
            if (rp == null || "".equals(rp)) {
                noticeitem = -1;
            } else {
                try {
                    noticeitem = Integer.parseInt(rp) - 1;
                } catch (Exception e) {

                }
            }
        }
    }

    /* 把long时间转换成String */
    public String longToString(long time, int type) {
        // Formats in the device's default time zone; the month gets +1 because Calendar.MONTH
        // starts at 0, and only the minute is zero-padded, so 9:05 stays "9:05".
        StringBuffer sb = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // Type 2 gives year/month/day hour:minute; every other type uses the year, month and day
        // string resources as separators.
        if (type == 2) {
            sb.append(calendar.get(Calendar.YEAR)).append("/")
                    .append(calendar.get(Calendar.MONTH) + 1).append("/")
                    .append(calendar.get(Calendar.DAY_OF_MONTH)).append(" ")
                    .append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
                    .append(calendar.get(Calendar.MINUTE));
        } else {
            sb.append(calendar.get(Calendar.YEAR)).append(getString(R.string.year))
                    .append(calendar.get(Calendar.MONTH) + 1).append(getString(R.string.month))
                    .append(calendar.get(Calendar.DAY_OF_MONTH)).append(getString(R.string.day))
                    .append(calendar.get(Calendar.HOUR_OF_DAY)).append(":")
                    .append(calendar.get(Calendar.MINUTE) < 10 ? "0" : "")
                    .append(calendar.get(Calendar.MINUTE));
        }
        return sb.toString();
    }

    /**
     * A null or empty code counts as 1, and an unparsable one leaves i at 0 and falls to the
     * default, so anything outside 1 to 10 shows the no-notice text.
     */
    public String getNoticeTime(String code) {
        String temp = "";
        int i = 0;
        // parseInt accepts a leading zero, so "03" and "3" both select case 3.
        if (code == null || "".equals(code)) {
            i = 1;
        } else {
            try {
                i = Integer.parseInt(code);
            } catch (Exception e) {

            }
        }
        // Codes 1 to 10 map in order to the ten reminder labels; the reminder wheel relies on this
        // by asking for index + 1.
        switch (i) {
        case 1:
            temp = getString(R.string.nonotice);
            break;
        case 2:
            temp = getString(R.string.ontime);
            break;
        case 3:
            temp = getString(R.string.fivemins);
            break;
        case 4:
            temp = getString(R.string.tenmins);
            break;
        case 5:
            temp = getString(R.string.thirtymins);
            break;
        case 6:
            temp = getString(R.string.onehour);
            break;
        case 7:
            temp = getString(R.string.twohours);
            break;
        case 8:
            temp = getString(R.string.sixhours);
            break;
        case 9:
            temp = getString(R.string.oneday);
            break;
        case 10:
            temp = getString(R.string.twodays);
            break;
        default:
            temp = getString(R.string.nonotice);
            break;
        }
        return temp;
    }

    /**
     * Names are joined with single spaces and the trailing space is trimmed; an empty list yields
     * "".
     */
    public String getPeopleInTaskNames(List<TaskParticipantVO> tps) {
        StringBuffer sb = new StringBuffer();
        for (TaskParticipantVO tp : tps) {
            sb.append(tp.getParticipantName()).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Same joining as getPeopleInTaskNames, but for the plain name list returned by the
     * participant picker.
     */
    public String getPeopleInTaskNamesFromListString(List<String> ss) {
        StringBuffer sb = new StringBuffer();
        for (String str : ss) {
            sb.append(str).append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Starts from now and overwrites every field, so the result depends only on year to min; min
     * is a slot, so slot 7 gives 35 minutes.
     */
    public long getLongTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        // Seconds and milliseconds are zeroed so the value can be compared exactly with
        // planFinishTime.
        calendar.set(Calendar.MINUTE, min * 5);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /* 判断是不是发生过改变 */
    public boolean isChanged() {
        // Participants and failed loads never count as changed, so doExit closes them without a
        // dialog.
        if (idLimit == 3 || somethingIsErr) {
            return false;
        }
        // Exact text comparison, so added whitespace counts as an edit.
        if (!taskNameTV.getEditableText().toString().equals(tdi.getTaskName())) {
            return true;
        }
        // Compared to the millisecond: a stored 10:07 seeds slot 1, getLongTime then gives 10:05,
        // and the end time counts as changed.
        if (getLongTime() != tdi.getPlanFinishTime()) {
            return true;
        }
        // Reminder counts only when a choice exists and the stored value parses: stored "03"
        // (index 2) with item 4 chosen is a change, while a choice over an empty stored value is
        // not.
        if (noticeitem != -1) {
            int in = -1;
            try {
                if (tdi.getRemindPoint() != null && !"".equals(tdi.getRemindPoint())) {
                    in = Integer.parseInt(tdi.getRemindPoint()) - 1;
                }
                if (in != -1) {
                    if (noticeitem != in) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }
        // Any pick counts as an edit even if the same people were chosen again.
        if (principalIdChanged) {
            return true;
        }
        if (participantIdsChanged) {
            return true;
        }
        // Exact comparison with the stored description.
        if (!taskMiaoShuTV.getEditableText().toString().equals(tdi.getDescription())) {
            return true;
        }
        return false;
    }

    /* 改变值 */
    public void changeValues() {
        // tip decides the dialog title: 1 is a save, anything else a restart; validation must pass
        // before saveAll runs.
        hideInput();
        if (checkValues(tip == 1 ? getString(R.string.savetask) : getString(R.string.restarttask))) {
            saveAll();
        }
    }

    /**
     * Same id extraction as the fallback in getInTaskIds, kept in the stored order.
     */
    public List<String> getIds(List<TaskParticipantVO> list) {
        List<String> ids = new ArrayList<String>();
        for (TaskParticipantVO vo : list) {
            ids.add(vo.getParticipantId());
        }
        return ids;
    }

    /**
     * Sends the whole task to task/edit; values the user did not touch are filled from tdi so the
     * server receives a complete record.
     */
    public void saveAll() {
        Release release = new Release();
        release.createUrl("task/edit");
        release.putItem("taskId", taskId);
        // The picked principal replaces the stored one only after a pick.
        if (principalIdChanged) {
            release.putItem("principalId", principalId);
        } else {
            release.putItem("principalId", tdi.getPrincipalId());
        }
        if (participantIdsChanged) {
            release.putItem("participantIdList", participantIds);
        } else {
            release.putItem("participantIdList", getIds(tdi.getTaskParticipantList()));
        }
        release.putItem("taskName", taskNameTV.getEditableText().toString());
        release.putItem("description", taskMiaoShuTV.getEditableText().toString());
        release.putItem("planFinishTime", getLongTime());
        // A new code is sent only when the choice differs from the stored one: stored "05" with
        // item 4 resends "05", item 9 sends "10".
        if (noticeitem != -1) {
            if (tdi.getRemindPoint() == null || "".equals(tdi.getRemindPoint())
                    || noticeitem != (Integer.parseInt(tdi.getRemindPoint()) - 1)) {
                release.putItem("remindPoint", (noticeitem == 9 ? "10" : ("0" + (noticeitem + 1))));
            } else {
                release.putItem("remindPoint", tdi.getRemindPoint());
            }
        } else {
            release.putItem("remindPoint", tdi.getRemindPoint());
        }

        release.release(new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // Both outcomes go through doAfterChangeValues, which by tip shows the save
                    // result or goes on to restartTask; a JSONException calls neither.
                    if (response.getInt("code") == 0) {
                        doAfterChangeValues(true);
                    } else {
                        doAfterChangeValues(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                doAfterChangeValues(false);
            }

            @Override
            public void onFinish() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Posts one value to task/edit/ followed by url (the reminder wheel passes remindpoint); with
     * flag 2 the overlay is simply hidden afterwards, any other flag runs
     * doAfterChangeValues(true) whatever the reply.
     */
    public void changeStringValue(String url, String value, final int flag) {
        numberOfChangedValues++;
        Release release = new Release();
        release.createUrl("task/edit/").append(url);
        release.putItem("taskId", taskId);
        release.putItem("value", value);
        release.release(new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // A non-zero code counts an error and shows the server message with flag 10,
                    // which reloads the task.
                    if (response.getInt("code") != 0) {
                        numberOfErr++;
                        showAlertDialog(getString(R.string.savetask), response.getString("msg"), 10);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                numberOfErr++;
            }

            @Override
            public void onFinish() {
                // onFinish follows success and failure alike, so the flag, not the reply, chooses
                // the follow-up.
                if (flag != 2) {
                    doAfterChangeValues(true);
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Same request shape as changeStringValue with a long value; the counter rises on send and
     * falls again on a code of 0.
     */
    public void changeLongValue(String url, long value) {
        numberOfChangedValues++;
        Release release = new Release();
        release.createUrl("task/edit/").append(url);
        release.putItem("taskId", taskId);
        release.putItem("value", value);
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // Only a code of 0 undoes the increment made when the request was sent.
                    if (response.getInt("code") == 0) {
                        numberOfChangedValues--;
                    } else {
                        numberOfErr++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                numberOfErr++;
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Same request shape with a list value; the counter bookkeeping matches changeLongValue.
     */
    public void changeListValue(String url, List<String> value) {
        numberOfChangedValues++;
        Release release = new Release();
        release.createUrl("task/edit/").append(url);
        release.putItem("taskId", taskId);
        release.putItem("value", value);
        release.release(new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        numberOfChangedValues--;
                    } else {
                        numberOfErr++;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                numberOfErr++;
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * tip 1 (save) shows success or failure with flag 10, which reloads; tip 0 (restart) continues
     * to restartTask on success or shows the restart failure with flag 10.
     */
    public void doAfterChangeValues(boolean successOrNot) {
        if (successOrNot) {
            if (tip == 1) {
                showAlertDialog(getString(R.string.savetask), getString(R.string.savetasksuccess),
                        10);
            } else {
                if (tip == 0) {
                    restartTask();
                }
            }
            // tip returns to 0 so the next action defaults to the restart path unless a caller
            // sets 1 again.
            tip = 0;
        } else {
            if (tip == 1) {
                showAlertDialog(getString(R.string.savetask), getString(R.string.savetaskunsuccess),
                        10);
            } else {
                if (tip == 0) {
                    showAlertDialog(getString(R.string.taskrestart),
                            getString(R.string.restartunsuccess), 10);
                }
            }
            tip = 0;
        }
    }

    /* check值的合法性 */
    public boolean checkValues(String title) {
        // Returns true only when the name is not blank and, outside saves, the end time is late
        // enough; each failure opens a dialog whose flag leads back to the field.
        boolean ok = false;
        if (taskNameTV.getEditableText().toString().trim().equals("")) {
            showAlertDialog(title, getString(R.string.tasknamecannotbenull), 2);
        } else {
            if (tip != 1) {
                // Restart paths require the end time to be at least five minutes ahead; a save
                // (tip 1) skips the time check, and a failure uses flag 3 to reopen the date
                // wheel.
                if (resetTimeOrNot()) {
                    showAlertDialog(title, getString(R.string.choosetimeplease), 3);
                } else {
                    ok = true;
                }
            } else {
                ok = true;
            }
        }
        return ok;
    }

    /* 画轮子 */
    private void initWheelView() {
        // A non-null calendar means the wheels already exist; a reload only moves calendar,
        // leaving the year-to-min fields and the wheel positions as the user last set them.
        if (calendar != null) {
            calendar.setTimeInMillis(tdi.getPlanFinishTime());
        } else {
            calendar = Calendar.getInstance();
            calendar.setTimeInMillis(tdi.getPlanFinishTime());
            // Fields are seeded from the stored end time; the minute becomes a slot, so minute 37
            // becomes slot 7 (35).
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            min = calendar.get(Calendar.MINUTE) / 5;
            // Day count of the stored month, so the day wheel starts with the right number of
            // items.
            monthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

            dateWheelView = (RelativeLayout) findViewById(R.id.datewheelview);
            noticeWheelView = (RelativeLayout) findViewById(R.id.noticewheelview);

            // 画月
            months = (WheelView) findViewById(R.id.month);
            // Twelve items labelled 1 to 12 plus the month suffix; the index equals
            // Calendar.MONTH.
            months.setViewAdapter(new AbstractWheelTextAdapter(this, R.layout.wheelitem,
                    R.id.wheelitemtextview) {

                @Override
                public int getItemsCount() {
                    return 12;
                }

                @Override
                protected CharSequence getItemText(int index) {
                    return (index + 1) + getString(R.string.month);
                }

                @Override
                protected int geturrentItem(int index) {
                    return 0;
                }
            });
            // The month wheel wraps around; the changing listener turns each wrap into a year
            // change.
            months.setCyclic(true);
            months.addChangingListener(new OnWheelChangedListener() {

                @Override
                public void onChanged(WheelView wheel, int oldValue, int newValue) {
                    // A wrap from 11 to 0 adds a year and one from 0 to 11 takes one away, but
                    // only after the first date scroll has finished.
                    if (oldValue == 11 && newValue == 0) {
                        if (!isFirst) {
                            year++;
                        }
                    } else {
                        if (oldValue == 0 && newValue == 11) {
                            if (!isFirst) {
                                year--;
                            }
                        }
                    }
                }
            });

            // 画天
            days = (WheelView) findViewById(R.id.day);
            // The item count is read from monthDays each time, so changing monthDays and
            // invalidating the wheel resizes it.
            days.setViewAdapter(new AbstractWheelTextAdapter(this, R.layout.wheelitem,
                    R.id.wheelitemtextview) {

                @Override
                public int getItemsCount() {
                    return monthDays;
                }

                @Override
                protected CharSequence getItemText(int index) {
                    return (index + 1) + getString(R.string.day);
                }

                @Override
                protected int geturrentItem(int index) {
                    return 0;
                }
            });
            days.setCyclic(false);

            // 画小时
            hours = (WheelView) findViewById(R.id.hour);
            // Twenty-four items, one per hour from 0 to 23.
            hours.setViewAdapter(new AbstractWheelTextAdapter(this, R.layout.wheelitem,
                    R.id.wheelitemtextview) {

                @Override
                public int getItemsCount() {
                    return 24;
                }

                @Override
                protected CharSequence getItemText(int index) {
                    return index + getString(R.string.hour);
                }

                @Override
                protected int geturrentItem(int index) {
                    return 0;
                }
            });
            hours.setCyclic(false);

            // 画分钟
            mins = (WheelView) findViewById(R.id.mins);
            // Twelve five-minute slots labelled 00, 05, 10 up to 55.
            mins.setViewAdapter(new AbstractWheelTextAdapter(this, R.layout.wheelitem,
                    R.id.wheelitemtextview) {

                @Override
                public int getItemsCount() {
                    return 12;
                }

                @Override
                protected CharSequence getItemText(int index) {
                    String tmp = "";
                    // Slots 0 and 1 are written out so they keep two digits; index * 5 already
                    // gives two digits from slot 2 on.
                    if (index == 0) {
                        tmp = "00" + getString(R.string.min);
                    } else {
                        if (index == 1) {
                            tmp = "05" + getString(R.string.min);
                        } else {
                            tmp = (index * 5) + getString(R.string.min);
                        }
                    }
                    return tmp;
                }

                @Override
                protected int geturrentItem(int index) {
                    return 0;
                }
            });
            mins.setCyclic(false);

            // 画提醒
            notice = (WheelView) findViewById(R.id.notice);
            // Item 0 is code 1 and item 9 is code 10, matching the mapping in getNoticeTime.
            notice.setViewAdapter(new AbstractWheelTextAdapter(this, R.layout.wheelitem,
                    R.id.wheelitemtextview) {

                @Override
                public int getItemsCount() {
                    return 10;
                }

                @Override
                protected CharSequence getItemText(int index) {
                    return getNoticeTime("" + (index + 1));
                }

                @Override
                protected int geturrentItem(int index) {
                    return 0;
                }
            });
            notice.setCyclic(false);

            // Shared by all four date wheels, so scrollingWheel counts across them and the date is
            // committed only when the last one stops.
            OnWheelScrollListener onWheelScrollListener = new OnWheelScrollListener() {

                @Override
                public void onScrollingStarted(WheelView wheel) {
                    // canClose stays false while any wheel moves, so the panel cannot be closed on
                    // a half-picked date.
                    canClose = false;
                    scrollingWheel++;
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    // Only the wheel that stopped updates its own field.
                    scrollingWheel--;
                    // A month change also sets the day count of that month and may pull the day
                    // back.
                    if (wheel.equals(months)) {
                        month = months.getCurrentItem();

                        // 判断月份相应的天数
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        // Day was set to 1 just above, before year and month, so asking for the
                        // maximum of a short month from the 31st does not roll the date into the
                        // next month.
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, month);
                        int daysTemp = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                        // If the day count changed the day wheel is redrawn; with day 31 picked
                        // and a 30-day month chosen, item 30 + 1 exceeds 30, so the wheel is
                        // scrolled and day becomes 30.
                        if (monthDays != daysTemp) {
                            int currentItem = days.getCurrentItem();
                            monthDays = daysTemp;
                            days.invalidateWheel(true);
                            if ((currentItem + 1) > monthDays) {
                                days.scroll(monthDays - 1, 50);
                                day = monthDays;
                            }
                        }
                    } else {
                        if (wheel.equals(days)) {
                            // Wheel items are zero-based, so item 0 is day 1.
                            day = days.getCurrentItem() + 1;
                        } else {
                            if (wheel.equals(hours)) {
                                hour = hours.getCurrentItem();
                            } else {
                                if (wheel.equals(mins)) {
                                    min = mins.getCurrentItem();
                                }
                            }
                        }
                    }
                    // When the last wheel stops: a date earlier than now plus five minutes snaps
                    // to that time, and the header is rewritten with "0" before slots 0 and 1
                    // only, so slot 0 shows "00", slot 1 "05" and slot 2 "10".
                    if (scrollingWheel == 0) {
                        isFirst = false;
                        if (resetTimeOrNot()) {
                            resetTime();
                        } else {
                            canClose = true;
                        }

                        // 赋值给顶上的时间
                        endTimeTV.setText(new StringBuffer().append(year)
                                .append(getString(R.string.year)).append(month + 1)
                                .append(getString(R.string.month)).append(day)
                                .append(getString(R.string.day)).append(" ").append(hour)
                                .append(":").append(min < 2 ? "0" : "").append(min * 5).toString());
                    }

                }
            };

            // Reminder wheel listener; it keeps its own close flag because it scrolls
            // independently of the date wheels.
            OnWheelScrollListener onWheelScrollListenerN = new OnWheelScrollListener() {

                @Override
                public void onScrollingStarted(WheelView wheel) {
                    // Blocks closing the reminder panel while it scrolls.
                    canCloseN = false;
                }

                @Override
                public void onScrollingFinished(WheelView wheel) {
                    // The stopped item becomes noticeitem and the row text is rebuilt from code
                    // item + 1.
                    noticeitem = wheel.getCurrentItem();
                    noticeTimeTV.setText(getNoticeTime("" + (noticeitem + 1)));
                    canCloseN = true;
                    // Participants have no save button, so their reminder is posted at once with
                    // flag 2, which triggers no follow-up; other roles wait for saveAll.
                    if (idLimit == 3) {
                        if (CheckNetUtil.isNetworkAvailable()) {
                            changeStringValue("remindpoint",
                                    noticeitem == 9 ? "10" : "0" + (noticeitem + 1), 2);
                        } else {
                            Toast.makeText(TaskDetailInfoActivity.this, R.string.no_net,
                                    1000).show();
                        }
                        // The local task is updated whether or not the request was sent, so
                        // isChanged and the reminder panel treat this value as stored.
                        tdi.setRemindPoint(noticeitem == 9 ? "10" : "0" + (noticeitem + 1));
                    }

                }
            };

            // The four date wheels share one listener and the reminder wheel gets its own.
            months.addScrollingListener(onWheelScrollListener);
            days.addScrollingListener(onWheelScrollListener);
            hours.addScrollingListener(onWheelScrollListener);
            mins.addScrollingListener(onWheelScrollListener);
            notice.addScrollingListener(onWheelScrollListenerN);
        }
    }

    /* 选中的时间是否早于当前时间加5分钟 */
    public boolean resetTimeOrNot() {

        // Compares the picked fields from year down to minute against now plus five minutes and
        // returns true when the pick is earlier; equal fields all the way down return false.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        int yearMin = calendar.get(Calendar.YEAR);
        int monthMin = calendar.get(Calendar.MONTH);
        int dayMin = calendar.get(Calendar.DAY_OF_MONTH);
        int hourMin = calendar.get(Calendar.HOUR_OF_DAY);
        // Minutes are compared as slots: with now plus five at 14:22 the limit is slot 4, so 14:20
        // passes and 14:15 fails.
        int minMin = calendar.get(Calendar.MINUTE) / 5;

        if (year < yearMin) {
            return true;
        }
        if (year > yearMin) {
            return false;
        }
        if (month < monthMin) {
            return true;
        }
        if (month > monthMin) {
            return false;
        }
        if (day < dayMin) {
            return true;
        }
        if (day > dayMin) {
            return false;
        }
        if (hour < hourMin) {
            return true;
        }
        if (hour > hourMin) {
            return false;
        }
        if (min < minMin) {
            return true;
        }
        return false;
    }

    /**
     * Moves the pick to now plus five minutes with the minute floored to a slot, animates all four
     * wheels there and re-enables closing.
     */
    public void resetTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MINUTE, 5);
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
        hour = calendar.get(Calendar.HOUR_OF_DAY);
        min = calendar.get(Calendar.MINUTE) / 5;
        // Wheel positions are indexes, so the day wheel takes day - 1.
        months.setCurrentItem(month, true);
        days.setCurrentItem(day - 1, true);
        hours.setCurrentItem(hour, true);
        mins.setCurrentItem(min, true);
        canClose = true;
    }

    /**
     * Toggles the date panel and hides the keyboard first so the panel is not covered.
     */
    public void showDateWheelView(View v) {
        hideInput();
        // Opening plays datePanelAnimation, whose end callback moves the wheels to the current
        // fields.
        if (!dateWheelView.isShown()) {
            dateWheelView.setVisibility(View.VISIBLE);
            dateWheelView.startAnimation(datePanelAnimation);
        } else {
            // Closing is ignored while canClose is false, that is while a date wheel scrolls or a
            // too-early pick is being reset.
            if (canClose) {
                dateWheelView.setVisibility(View.GONE);
                dateWheelView.startAnimation(panelAnimationDisappear);
            }
        }
    }

    /**
     * Same toggle for the reminder panel, guarded by canCloseN.
     */
    public void showNoticeWheelView(View v) {
        hideInput();
        if (!noticeWheelView.isShown()) {
            noticeWheelView.setVisibility(View.VISIBLE);
            noticeWheelView.startAnimation(noticePanelAnimation);
        } else {
            if (canCloseN) {
                noticeWheelView.setVisibility(View.GONE);
                noticeWheelView.startAnimation(panelAnimationDisappear);
            }
        }
    }

    /**
     * Loads the animations once; a reload finds them all set and reuses them.
     */
    private void initAnimation() {
        if ((datePanelAnimation == null) || (noticePanelAnimation == null)
                || (panelAnimationDisappear == null)) {
            datePanelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
            datePanelAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After the panel appears the wheels are moved to the current fields, with day
                    // - 1 because wheel items start at 0.
                    months.setCurrentItem(month, true);
                    days.setCurrentItem(day - 1, true);
                    hours.setCurrentItem(hour, true);
                    mins.setCurrentItem(min, true);
                }
            });
            noticePanelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
            noticePanelAnimation.setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The wheel opens on the stored remind point, so "03" shows item 2. A missing
                    // or empty value opens on item 0.
                    String rp = tdi.getRemindPoint();
                    notice.setCurrentItem((rp == null || "".equals(rp)) ? 0
                            : Integer.parseInt(rp) - 1, true);
                }
            });
            panelAnimationDisappear = AnimationUtils.loadAnimation(this,
                    R.anim.anim_feed_panel_disapear);
        }
    }

    /**
     * Goes through the same toggle, so it closes only when the panel is shown and no wheel is
     * scrolling.
     */
    public void closeDatePanel(View v) {
        endTime(null);
    }

    /**
     * Goes through the reminder toggle with the same canCloseN guard.
     */
    public void closeNoticePanel(View v) {
        noticeTime(null);
    }

    /**
     * Uses the window's decor view token so the keyboard hides whichever field has focus.
     */
    public void hideInput() {
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /* 处理返回上一个界面时的逻辑 */
    public void exit(View v) {
        // With the window's softInputMode at 0 back only hides the keyboard and stays; any other
        // mode also runs doExit.
        if (getWindow().getAttributes().softInputMode == 0) {
            hideInput();
        } else {
            hideInput();
            doExit();
        }
    }

    /**
     * Without edits the screen closes at once; with edits the dialog's ok value picks the action
     * and its no button closes without saving.
     */
    public void doExit() {
        if (isChanged()) {
            if (idLimit == 1) {
                // Creator: states 1, 3 and 5 leave through restart (ok equals the state: 1 and 3
                // run twoClick, 5 runs threeClick); every other state offers a save (ok 18).
                if ((state != 1 && state != 3) && state != 5) {
                    showTwoBtnDialog(getString(R.string.tishi),
                            getString(R.string.contentchangedsave), 18, 3);
                } else {
                    showTwoBtnDialog(getString(R.string.tishi),
                            getString(R.string.contentchangedrestart), state, 6);
                }
            } else {
                // Principal: states 3 and 5 pass state + 5, that is 8 or 10, which run twoClick,
                // the restart button in those states; other states offer a save.
                if (idLimit == 2) {
                    if ((state != 3) && state != 5) {
                        showTwoBtnDialog(getString(R.string.tishi),
                                getString(R.string.contentchangedsave), 18, 3);
                    } else {
                        showTwoBtnDialog(getString(R.string.tishi),
                                getString(R.string.contentchangedrestart), state + 5, 6);
                    }
                }
            }
        } else {
            // Only idLimit 1 and 2 get a dialog; with no edits the screen closes.
            finish();
        }
    }

    /**
     * One-button dialog; after dismissing it the flag picks the follow-up, and a flag not handled
     * below only closes the dialog.
     */
    public void showAlertDialog(String title, String content, final int flag) {
        final Dialog alertDialog = new Dialog(this, R.style.TipDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.confirm_dialog);
        TextView t = (TextView) alertDialog.findViewById(R.id.dialog_title);
        t.setText(title);
        TextView c = (TextView) alertDialog.findViewById(R.id.dialog_content);
        c.setText(content);
        Button b = (Button) alertDialog.findViewById(R.id.okBtn);
        b.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // 0退出 1完成后返回 2重新输入名称 3重新选择时间 5删除后返回 6接受后返回 7拒绝后返回 10刷新数据
                if (flag == 0) {
                    TaskDetailInfoActivity.this.finish();
                } else {
                    if (flag == 1) {
                        // Result code 3 carries the row position and one marker key (complete,
                        // delete or taskFlag) so the caller can update that row.
                        setResult(3,
                                new Intent().putExtra("position", position).putExtra("complete",
                                        true));
                        TaskDetailInfoActivity.this.finish();
                    } else {
                        if (flag == 2) {
                            clearName(null);
                        } else {
                            if (flag == 3) {
                                showDateWheelView(null);
                            } else {
                                if (flag == 5) {
                                    setResult(3,
                                            new Intent().putExtra("position", position).putExtra(
                                                    "delete", true));
                                    TaskDetailInfoActivity.this.finish();
                                } else {
                                    if (flag == 6) {
                                        setResult(3,
                                                new Intent().putExtra("position", position)
                                                        .putExtra("taskFlag", 1));
                                        TaskDetailInfoActivity.this.finish();
                                    } else {
                                        if (flag == 7) {
                                            setResult(3,
                                                    new Intent().putExtra("position", position)
                                                            .putExtra("taskFlag", 2));
                                            TaskDetailInfoActivity.this.finish();
                                        } else {
                                            // Flag 10 reloads the task from the server, which also
                                            // resets pending picks.
                                            if (flag == 10) {
                                                getTaskDetailInfo();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Two-button dialog for completion: ok 1 saves, 2 completes, 5 closes; cancel 1 reopens the
     * plain completion confirmation, other cancel values only dismiss.
     */
    public void showTwoBtnAlertDialog(String title, String content, final int ok, final int cancel) {
        final Dialog alertDialog = new Dialog(this, R.style.TipDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.task_confirm_dialog_new);

        TextView t = (TextView) alertDialog.findViewById(R.id.dialog_title);
        t.setText(title);

        TextView c = (TextView) alertDialog.findViewById(R.id.dialog_content);
        c.setText(content);

        Button b = (Button) alertDialog.findViewById(R.id.okBtn);
        b.setText(getString(R.string.makesure));
        b.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // 1保存修改 2完成任务 5退出
                if (ok == 1) {
                    // tip 1 makes checkValues skip the time rule and makes doAfterChangeValues
                    // report a save instead of restarting.
                    tip = 1;
                    changeValues();
                } else {
                    if (ok == 2) {
                        finishTask();
                    } else {
                        if (ok == 5) {
                            finish();
                        }
                    }
                }
            }
        });

        Button bc = (Button) alertDialog.findViewById(R.id.cancelBtn);
        bc.setText(getString(R.string.cancel_button));
        bc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // After declining to save, the user is still asked whether to complete the task.
                if (cancel == 1) {
                    showTwoBtnAlertDialog(getString(R.string.donetask),
                            getString(R.string.makesuretodonetask), 2, 2);
                }
            }
        });

        LinearLayout bl = (LinearLayout) alertDialog.findViewById(R.id.continuell);
        bl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        // The plain completion confirmation has no continue link.
        if (ok == 2) {
            bl.setVisibility(View.GONE);
        }
        alertDialog.show();
    }

    /**
     * Exit dialog: yes runs the action chosen by ok, no closes the screen and drops the edits, and
     * the continue link is always hidden.
     */
    public void showTwoBtnDialog(String title, String content, final int ok, final int cancel) {
        final Dialog alertDialog = new Dialog(this, R.style.TipDialog);
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.task_confirm_dialog_new);

        TextView t = (TextView) alertDialog.findViewById(R.id.dialog_title);
        t.setText(title);

        TextView c = (TextView) alertDialog.findViewById(R.id.dialog_content);
        c.setText(content);

        Button b = (Button) alertDialog.findViewById(R.id.okBtn);
        b.setText(getString(R.string.yes));
        b.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // 1、3、8、10 执行第二个按钮的动作 5 执行第三个按钮的动作 18 保存修改
                switch (ok) {
                // Values 1, 3, 8 and 10 all mean the restart behind button two for the current
                // role and state.
                case 1:
                    twoClick(null);
                    break;
                case 3:
                    twoClick(null);
                    break;
                case 5:
                    threeClick(null);
                    break;
                case 8:
                    twoClick(null);
                    break;
                case 10:
                    twoClick(null);
                    break;
                case 18:
                    // Save path: tip 1 skips the time check and leads to the save result dialog.
                    tip = 1;
                    changeValues();
                    break;
                default:
                    break;
                }
            }
        });

        Button bc = (Button) alertDialog.findViewById(R.id.cancelBtn);
        bc.setText(getString(R.string.no));
        bc.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // Closing here drops all unsaved edits.
                finish();
            }
        });

        LinearLayout bl = (LinearLayout) alertDialog.findViewById(R.id.continuell);
        bl.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
            }
        });
        // Hidden for every exit dialog, so the user must answer yes or no.
        bl.setVisibility(View.GONE);
        alertDialog.show();
    }

    /**
     * Back never reaches the default handling; leaving goes through exit and doExit.
     */
    @Override
    public void onBackPressed() {
        exit(null);
    }

    /**
     * On a failed load shows the error with flag 0 and closes the screen right after.
     */
    public void checkErr() {
        if (somethingIsErr) {
            showAlertDialog(getString(R.string.taskdetailinfo), (errMsg != null && !""
                    .equals(errMsg)) ? errMsg : getString(R.string.errintaskinfo), 0);
            // finish is called right after show, so the screen closes even if the dialog is never
            // dismissed.
            finish();
        }
    }

}
