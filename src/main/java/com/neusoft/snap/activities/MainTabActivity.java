/*
 * Main tabbed screen that keeps one fragment per tab in a single container and switches tabs by
 * hiding the old fragment and showing the new one. Tabs live in tabList as TabHolder entries, and
 * each entry's list index is its tab index. The conversation and settings tabs are added in
 * onCreate, while the work and contacts tabs are appended on their first click, so their indices
 * depend on click order. setTabSelected tracks the shown tab in currentTabIndex and position,
 * which is saved and restored across recreation. A Timer supports pressing back twice to exit, and
 * onCreate also forwards conference extras from the intent and renews the IM session.
 */
package com.neusoft.snap.activities;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.utils.UpdateManager;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.ContactsFragment;
import com.neusoft.snap.fragments.FeedListFragment;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.fragments.MoreFragment;
import com.neusoft.snap.fragments.NotiMainFragment;
import com.neusoft.snap.fragments.TaskFragment;
import com.neusoft.snap.utils.SnapToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MainTabActivity extends NmafFragmentActivity {
    private List<TabHolder> tabList;
    private TaskFragment taskFragment;
    private ImFragment imFragment;
    private ContactsFragment contactsFragment;
    private FeedListFragment kFeedListFragment;
    private MoreFragment moreFragment;
    private NotiMainFragment notiMainFragment;
    private int currentTabIndex;
    private UpdateManager updateManager = null;
    private Boolean isExit = false;
    private Boolean hasTask = false;
    private Timer timer;
    String conferenceId;
    String conferenceType;
    private Dialog dialog = null;
    /**
     * Static so other code can update the tab labels; onDestroy clears them only if they still
     * point at this activity's views, leaving references set by a newer instance untouched.
     */
    public static TextView imTabTxt;
    public static TextView contactTabTxt;
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);

        imTabTxt = (TextView) findViewById(R.id.imTabTxt);
        contactTabTxt = (TextView) findViewById(R.id.contactTabTxt);

        // -1 means no tab is shown yet, so the first setTabSelected call has nothing to hide.
        currentTabIndex = -1;
        tabList = new ArrayList<TabHolder>();
        imFragment = new ImFragment();
        moreFragment = new MoreFragment();

        addOneTabItem(tabList, R.id.btn_conversation, imFragment);
        conferenceId = getIntent().getStringExtra("conferenceId");
        conferenceType = getIntent().getStringExtra("conferenceType");
        // Only a non-empty conferenceId in the launching intent triggers the conference event
        // broadcast.
        if (conferenceId != null && !conferenceId.equals(""))
            handleConferenceMsg(conferenceId, conferenceType);
        addOneTabItem(tabList, R.id.btn_setting, moreFragment);
        //默认选中第一个
        setTabSelected(position);

        initTimer();

        // 拿cookie，保持会话
        getCookie();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onCreate has already selected tab 0, and this switches to the saved tab. Only indices of
        // tabs that exist now (the two added in onCreate) pass the validity check, so a saved
        // index of a lazily added tab leaves tab 0 shown.
        position = savedInstanceState.getInt("position");
        setTabSelected(position);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("position", position);
    }

    public void getCookie() {
        // Requests session/continue on the IM server to keep the session alive; both callbacks
        // only defer to the base handler.
        String url = UrlConstant.getImUrl() + "session/continue";
        ImHelper.getImHttpClient().get(url, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
            }

            @Override
            public void onFailure(Throwable throwable, String response) {
                super.onFailure(throwable, response);
            }
        });
    }

    private void initTimer() {
        timer = new Timer();
    }

    private TimerTask getTimerTaskExit() {
        // Runs on the timer thread 2 seconds after the first back press and resets both flags,
        // closing the exit window.
        TimerTask taskExit = new TimerTask() {
            @Override
            public void run() { // 定义具体的任务
                isExit = false;
                hasTask = false;
            }
        };
        return taskExit;
    }


    private void destoryTimer() {
        Log.d("snap", "destory the timer of MainTabActivity");
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("主页面", "onResume");
    }

    public void handleConferenceMsg(String conferenceId, String conferenceType) {
        UIEvent event = new UIEvent();
        event.setType(UIEventType.ConferenceMsg);
        event.putData("conferenceId", conferenceId);
        event.putData("conferenceType", conferenceType);
        UIEventManager.getInstance().broadcast(event);
    }

    public void secondFragmentReturn() {
        Log.d("MainTabActivity", "secondFragmentReturn()");
    }

    public void secondFragmentBack() {
        Log.d("MainTabActivity", "secondFragmentBack()");
    }

    public void sendFeedCountRequest() {
        Log.d("MainTabActivity", "sendFeedCountRequest()");
    }


    //=========================Tab Def============================================//

    @Override
    public void onBackPressed() {
        // The first press arms the exit window and shows a warning toast, and hasTask keeps a
        // second reset task from being scheduled while one is pending. A press before the task
        // resets isExit finishes the activity, tells the SDK to exit locally and moves the task to
        // the background.
        if (!isExit) {
            isExit = true;
            SnapToast.showToastWarn(MainTabActivity.this, "再按一次退出平安易问");
            // 退出按钮时判断计时任务是否存在
            if (!hasTask) {
                timer.schedule(getTimerTaskExit(), 2000);
                hasTask = true;
            }
        } else {
            super.onBackPressed();
            SnapSdkMain.getInstance().doLocalExitApp();
            //将当前Task移到后台
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onDestroy() {
        destoryTimer();
        if (imTabTxt == findViewById(R.id.imTabTxt)) {
            imTabTxt = null;
        }
        if (contactTabTxt == findViewById(R.id.contactTabTxt)) {
            contactTabTxt = null;
        }
        super.onDestroy();
    }

    /**
     * Appends the tab and adds its fragment to the container already hidden, in its own
     * transaction, so only setTabSelected decides what is visible.
     */
    private void addOneTabItem(List<TabHolder> list, int tabBtnId, Fragment tabContent) {
        TabHolder th = new TabHolder();
        th.setTabBtnId(tabBtnId);
        th.setTabContent(tabContent);
        list.add(th);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_content, th.getTabContent());
        transaction.hide(th.getTabContent());
        transaction.commit();
    }

    /**
     * Linear search over tabList; returns the first index whose button id matches, or -1 when the
     * button has no tab.
     */
    private int findTabIdxByTabBtnId(int tabBtnId) {
        for (int i = 0; i < tabList.size(); i++) {
            TabHolder th = tabList.get(i);

            if (th.getTabBtnId() == tabBtnId) {
                return i;
            }
        }

        return -1;
    }

    private boolean isValidTabIdx(int tabIdx) {
        return tabIdx >= 0 && tabIdx < tabList.size();
    }

    private void setTabSelected(int tabIdx) {
        // Ignoring out-of-range indices and the tab already shown avoids an empty transaction and
        // a redundant reselect; otherwise the old tab is hidden and the new one shown in one
        // transaction.
        if (!isValidTabIdx(tabIdx) || currentTabIndex == tabIdx) {
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (isValidTabIdx(currentTabIndex)) {
            TabHolder thOld = tabList.get(currentTabIndex);
            thOld.getTabBtn().setSelected(false);
            transaction.hide(thOld.getTabContent());
        }

        TabHolder th = tabList.get(tabIdx);
        th.getTabBtn().setSelected(true);
        transaction.show(th.getTabContent());
        transaction.commit();

        currentTabIndex = tabIdx;
        // position mirrors currentTabIndex so onSaveInstanceState stores the tab on screen.
        position = tabIdx;
    }

    public void onTabClicked(View view) {
        // The first click on the work or contacts button creates its fragment and appends it, so
        // the tab gets the next free index. For example, clicking contacts before work gives
        // contacts index 2 and work index 3.
        if (view.getId() == R.id.btn_work && taskFragment == null) {
            taskFragment = new TaskFragment();
            addOneTabItem(tabList, R.id.btn_work, taskFragment);
        }
        if (view.getId() == R.id.btn_address_list && contactsFragment == null) {
            contactsFragment = new ContactsFragment();
            addOneTabItem(tabList, R.id.btn_address_list, contactsFragment);
        }
        int index = findTabIdxByTabBtnId(view.getId());
        if (isValidTabIdx(index)) {
            setTabSelected(index);
        }
    }

    private class TabHolder {
        private int tabBtnId;
        private Button tabBtn;
        private Fragment tabContent;

        public int getTabBtnId() {
            return tabBtnId;
        }

        public void setTabBtnId(int tabBtnId) {
            this.tabBtnId = tabBtnId;
        }

        /**
         * Looks up the button by id on first use and reuses it afterwards; a null result is not
         * kept, so a later call looks it up again.
         */
        public Button getTabBtn() {
            if (tabBtn == null) {
                tabBtn = (Button) MainTabActivity.this.findViewById(tabBtnId);
            }

            return tabBtn;
        }

        public Fragment getTabContent() {
            return tabContent;
        }

        public void setTabContent(Fragment tabContent) {
            this.tabContent = tabContent;
        }
    }

}
