/*
 * Hosts the task module's screens in the main_fragment container. The intent extra
 * "fragementIndex" picks one of four fragments: to-do, completed, assign or calendar. The four
 * fragment instances are created once in initView. setFragmentSelection then shows the chosen one
 * by committing a replace through changeFragment. The four header or tab layouts only show the
 * same fixed message dialog. showDialog opens a confirmation dialog whose OK button just closes
 * it.
 */
package com.neusoft.snap.activities.task;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.AssignTaskFragment;
import com.neusoft.snap.fragments.CalendarFragment;
import com.neusoft.snap.fragments.CompeletedFagment;
import com.neusoft.snap.fragments.TaskFragment;
import com.neusoft.snap.fragments.WaitToDoFragement;
import com.neusoft.snap.utils.dialog.ErrorDialog;
import com.neusoft.snap.views.slidingmenu.Util;

/**
 * @ClassName: TaskMainActivity
 * @Description: 任务模块主界面
 */
public class TaskMainActivity extends NmafFragmentActivity implements View.OnClickListener,
        Animation.AnimationListener {

    private int fragementIndex = 0;
    private int FRAGEMENT_FLAG = 1;

    /* 动画一组相关的 */
    private Animation selectAnimation;
    private Animation yellowAnimation;
    private ImageView yellowCircle5;
    private int postTime = 100;
    private int postTimeCalender = 50;
    private FrameLayout layout;
    String photoUrl;

    private WaitToDoFragement waitToDoFragement;
    private CompeletedFagment compeletedFagment;
    private AssignTaskFragment assignTaskFragment;
    private CalendarFragment calendarFragment;

    /**
     * The transaction field is assigned and committed inside setFragmentSelection. hideFragments
     * takes its transaction as a parameter rather than using this field.
     */
    private FragmentManager fragmentManager;
    private FragmentTransaction transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0: to-do, 1 completed, 2 assign, 3 calendar (setFragmentSelection).
        fragementIndex = this.getIntent().getIntExtra("fragementIndex", 0);
        setContentView(R.layout.task_main);
        Util.initImageLoader(this);
        fragmentManager = getSupportFragmentManager();
        initView();
    }

    /**
     * @Title: initView
     * @Description: 初始化组件
     * @return void
     */
    private void initView() {
        yellowCircle5 = (ImageView) findViewById(R.id.yellowCirle5);
        layout = (FrameLayout)findViewById(R.id.main_fragment);
        findViewById(R.id.notificationLayout).setOnClickListener(this);
        findViewById(R.id.contactLayout).setOnClickListener(this);
        findViewById(R.id.groupLout).setOnClickListener(this);
        findViewById(R.id.departLout).setOnClickListener(this);
        
        // Each fragment is built once here and reused every time its index is selected. The same
        // instance is replaced back into the container each time.
        compeletedFagment = new CompeletedFagment();
        assignTaskFragment = new AssignTaskFragment();
        waitToDoFragement = new WaitToDoFragement();
        calendarFragment = new CalendarFragment();
        // Runs after the four fragments exist.
        setFragmentSelection(fragementIndex);
    }

    @Override
    public void onClick(View v) {
        // Each of the four layouts shows the same fixed message through ErrorDialog. None of them
        // changes the fragment shown in main_fragment.
        switch (v.getId()) {
            case R.id.notificationLayout:
                ErrorDialog.showErrorDialog(this, "\u4efb\u52a1\u6a21\u5757\u6b63\u5728\u52aa\u529b\u5f00\u53d1\u4e2d\u3002\u3002\u3002");
                break;

            case R.id.contactLayout:
                ErrorDialog.showErrorDialog(this, "\u4efb\u52a1\u6a21\u5757\u6b63\u5728\u52aa\u529b\u5f00\u53d1\u4e2d\u3002\u3002\u3002");
                break;

            case R.id.groupLout:
                ErrorDialog.showErrorDialog(this, "\u4efb\u52a1\u6a21\u5757\u6b63\u5728\u52aa\u529b\u5f00\u53d1\u4e2d\u3002\u3002\u3002");

                break;

            case R.id.departLout:
                ErrorDialog.showErrorDialog(this, "\u4efb\u52a1\u6a21\u5757\u6b63\u5728\u52aa\u529b\u5f00\u53d1\u4e2d\u3002\u3002\u3002");

                break;

            default:
                break;
        }

    }

    // 确定Dialog
    public void showDialog() {
        // A new dialog is built on each call. Its OK listener only dismisses it and takes no other
        // action.
        final SnapConfirmDialog confirmDialog = new SnapConfirmDialog(TaskMainActivity.this);
        confirmDialog.setContent(getResources().getString(R.string.confirm_logout));
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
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

    private void changeFragment(Fragment targetFragment){
        // Replace removes whatever fragment sits in main_fragment and adds the target under the
        // tag "fragment" with a fade. Fragment commits are asynchronous, so the swap happens on a
        // later pass of the main thread.
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.main_fragment,targetFragment, "fragment").setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * For index 0 to 3, changeFragment commits a replace that shows that tab's fragment. The
     * fragments are not hidden first: a hide committed after the replace would hide the new tab.
     */
    public void setFragmentSelection(int index) {

        // This transaction gets no operations of its own. Each case commits its change through
        // changeFragment's separate transaction, and this one is then committed empty.
        transaction = fragmentManager.beginTransaction();
        switch(index) {
            case 0 :
                new TaskFragment();
            	changeFragment(waitToDoFragement);
                break;
            case 1 :
                changeFragment(compeletedFagment);
                break;
            case 2 :
                changeFragment(assignTaskFragment);
                break;
            case 3 :
                changeFragment(calendarFragment);
                break;
                
            // An index outside 0 to 3 leaves the container as it is.
            default:
            	
            	break;
        }

    	transaction.commit();
    }

    /**
     * Adds a hide to the given transaction for each of the four fragments that is not null.
     * Committing it is left to the caller.
     */
    private void hideFragments(FragmentTransaction transaction) {
        if(waitToDoFragement != null) {
        	transaction.hide(waitToDoFragement);
        }
        if(compeletedFagment != null) {
        	transaction.hide(compeletedFagment);
        }
        if(assignTaskFragment != null) {
        	transaction.hide(assignTaskFragment);
        }
        if(calendarFragment != null) {
        	transaction.hide(calendarFragment);
        }
    }

}
