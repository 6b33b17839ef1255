/*
 * Shows the user's groups in three sectioned lists (admin, member, other) with pull-to-refresh and
 * a live search box. On the first launch, or while the "group" preference is still true, onCreate
 * loads from the server; after one successful server load it sets that preference to false, so
 * later launches read the local database first and only go to the server if the database is empty.
 * Server results are copied into the shared list fields, and a background thread saves them to the
 * database. Worker threads report back through mHandler. Search filtering runs on a worker thread
 * and uses a generation counter, so only the newest query updates the adapter.
 */
package com.neusoft.snap.activities.group;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.AllGroupsAdapter;
import com.neusoft.snap.db.dao.GroupsDao;
import com.neusoft.snap.reponse.GroupsResponse;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.ptr.PtrDefaultHandler;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.views.ptr.PullToRefreshHeader;
import com.neusoft.snap.vo.GroupsInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends NmafFragmentActivity implements View.OnClickListener {

    private PinnedHeaderListView mPinnedHeaderListView;
    private PullToRefreshHeader header;
    private PtrFrameLayout mPtrFrame;
    private SearchEditText mSearchEditText;
    private LinearLayout backLayout;
    private Button backBtn;
    private TextView headText;
    private Button addBtn;
    private TextView tvNoGroups;
    private AllGroupsAdapter mGroupsAdapter;
    private RelativeLayout progressBar;

    /**
     * Generation counter for filterData: each call increments it, and a result is applied only if
     * its own number still equals this value.
     */
    private int lastest = 0;
    private String groupUrl = "group/all";
    private List<GroupsInfoVO> mGroups = new ArrayList<GroupsInfoVO>();
    /**
     * Holds the snapshot handed to the background database save.
     */
    private List<GroupsInfoVO> mTempGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mAdminGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mMemberGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mOtherGroups = new ArrayList<GroupsInfoVO>();
    private GroupsResponse mGroupsResponse;
    private GroupsDao mGroupsDao;
    /**
     * The code and msg fields keep the last server response's "code" and "msg" strings; msg is
     * what the error toast shows.
     */
    private String code = "";
    private String msg = "";
    /**
     * True while no database-save thread is running; the save thread sets it false while it works
     * so that a refresh finishing meanwhile does not start a second save.
     */
    private boolean isRefresh = true;
    private Button btnCreateGroup;
    private RelativeLayout rightLayout;

    /**
     * 汉字转换成拼音的类
     */
    private CharacterParser characterParser;
    //是否需要从网络加载群组（否则从数据库读取）
    private boolean group;
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groups_layout);

        mGroupsDao = new GroupsDao(this);
        characterParser = CharacterParser.getInstance();

        // initView must run before either load path, because both load paths touch progressBar and
        // the list view.
        initView();
        sp =  getSharedPreferences("config", MODE_PRIVATE);
        group = sp.getBoolean("group",true);
        // The preference defaults to true, so a fresh install always fetches from the server.
        if (group){
            getAllGroups(groupUrl, true);
        }else {
            getAllGroups();
        }


    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText("群组");

        addBtn = (Button) findViewById(R.id.btn_add_talk);
        addBtn.setBackgroundResource(R.drawable.im_group_add);
        addBtn.setOnClickListener(this);

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.groups_list);
        mPinnedHeaderListView.setDividerHeight(0);

        header = new PullToRefreshHeader(this);

        mPtrFrame = (PtrFrameLayout) findViewById(R.id.fragment_rotate_header_with_text_view_frame);
        // Configures the pull-to-refresh frame. A refresh reloads from the server with flag false,
        // so it updates the existing adapter instead of showing the full-screen progress bar.
        mPtrFrame.setResistance(2.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(500);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);

        mSearchEditText = (SearchEditText) findViewById(R.id.group_filter_edit);
        tvNoGroups = (TextView) findViewById(R.id.title_layout_no_groups);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Passing false skips the progress bar and makes onFinish call refreshComplete to
                // close the header.
                getAllGroups(groupUrl, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    /**
     * Called only after an adapter exists, so the first keystroke always has a list to filter.
     */
    private void initListeners() {
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                if (!TextUtils.isEmpty(s)) {
                    // Any change, including clearing the box, re-runs the filter; an empty string
                    // restores the full three lists.
                    filterData(s.toString());
                } else {
                    //清空输入时隐藏无群组提示
                    tvNoGroups.setVisibility(View.GONE);
                    filterData("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the watcher is already installed, setting empty text fires onTextChanged, which calls
        // filterData with "" and shows the unfiltered lists again when returning from another
        // screen.
        mSearchEditText.setText("");
        tvNoGroups.setVisibility(View.GONE);
    }

    /**
     * Fetches all groups from the server. If flag is true, this is an initial load: it shows the
     * progress bar, builds a new adapter and installs the search listener. If flag is false, this
     * is a refresh: it posts message 2 so the existing adapter takes the new lists.
     */
    private void getAllGroups(String url, final boolean flag) {
        SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (flag) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    code = response.getString("code");
                    msg = response.getString("msg");

                    // "0" is the only code handled as success; any other code posts message 3 so
                    // the server's msg is shown as a toast.
                    if ("0".equals(code)) {
                        mGroupsResponse = new GroupsResponse();//初始化对象
                        mGroupsResponse.parseJson(response);//解析数据
                        // The lists are cleared and refilled in place rather than replaced, so an
                        // adapter built on them keeps pointing at the same list objects.
                        mGroups.clear();
                        mGroups.addAll(mGroupsResponse.getAllGroups());
                        mAdminGroups.clear();
                        mAdminGroups.addAll(mGroupsResponse.getAdminGroups());
                        mMemberGroups.clear();
                        mMemberGroups.addAll(mGroupsResponse.getMemberGroups());
                        mOtherGroups.clear();
                        mOtherGroups.addAll(mGroupsResponse.getOtherGroups());

                        if (flag) {
                            mGroupsAdapter = new AllGroupsAdapter(GroupActivity.this, mAdminGroups, mMemberGroups, mOtherGroups);
                            mPinnedHeaderListView.setAdapter(mGroupsAdapter);
                            initListeners();
                            // Marks the server load as done, so the next onCreate takes the
                            // database path.
                            sp = getSharedPreferences("config", MODE_PRIVATE);//获取用户的sharedPreferences
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("group",false);
                            editor.commit();

                        } else {
                            Message mMsg = new Message();
                            mMsg.what = 2;
                            mHandler.sendMessage(mMsg);
                        }
                        //保存期间不再启动新的写入
                        if (isRefresh) {
                            // Copies mGroups so the save thread works on its own list even if a
                            // later refresh clears and refills mGroups.
                            final List<GroupsInfoVO> groupsToSave = new ArrayList<GroupsInfoVO>(mGroups);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    isRefresh = false;
                                    mTempGroups = groupsToSave;
                                    saveInfoToDB(mTempGroups);
                                    isRefresh = true;
                                }
                            }).start();
                        }
                    } else {
                        Message mMsg = new Message();
                        mMsg.what = 3;
                        mMsg.obj = msg;
                        mHandler.sendMessage(mMsg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Message mMsg = new Message();
                mMsg.what = 4;
                mHandler.sendMessage(mMsg);
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the progress bar is hidden and the
                // refresh header closes either way.
                progressBar.setVisibility(View.GONE);
                if (!flag) {
                    mPtrFrame.refreshComplete();
                }
            }
        });
    }

    /**
     * Database load path: clears the three section lists, reads all groups on a worker thread,
     * then posts message 1 so the UI work happens on the handler's thread.
     */
    private void getAllGroups() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (mAdminGroups.size() > 0) {
            mAdminGroups.clear();
        }
        if (mMemberGroups.size() > 0) {
            mMemberGroups.clear();
        }
        if (mOtherGroups.size() > 0) {
            mOtherGroups.clear();
        }
        // The database read happens off the main thread; the resulting list is handed over through
        // mGroups before message 1 is sent.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGroups = mGroupsDao.getAllGroups();
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created with the no-argument constructor while the activity is built, so it is bound to the
     * main thread's Looper. Messages: 1 means the database read finished, 2 means a refresh has
     * fresh lists, 3 means the server returned an error message, and 4 means the request failed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // An empty database result falls back to a server load with flag true, which also
                // saves the result for the next launch.
                if (mGroups.size() > 0) {
                    mAdminGroups = mGroupsDao.getmAdminGroups();
                    mMemberGroups = mGroupsDao.getmMemberGroups();
                    mOtherGroups = mGroupsDao.getmOtherGroups();
                    // The adapter is built from the section lists the DAO provides after its
                    // getAllGroups call.
                    mGroupsAdapter = new AllGroupsAdapter(GroupActivity.this, mGroupsDao.getmAdminGroups(), mGroupsDao.getmMemberGroups(),
                            mGroupsDao.getmOtherGroups());
                    mPinnedHeaderListView.setAdapter(mGroupsAdapter);
                } else {
                    getAllGroups(groupUrl, true);
                }
                initListeners();
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
            } else if (msg.what == 2){
                // Message 2 can arrive before any adapter exists, for example if a pull-to-refresh
                // completes before the first load has built one; the null check skips the update
                // in that case.
                if (mGroupsAdapter != null) {
                    mGroupsAdapter.updateListView(mAdminGroups, mMemberGroups, mOtherGroups);
                }
            } else if (msg.what == 3) {
                Toast.makeText(GroupActivity.this, (CharSequence) msg.obj, 1000).show();
            } else if (msg.what == 4) {
                Toast.makeText(GroupActivity.this, "获取失败", 1000).show();
            }
        }
    };

    /**
     * Filters each section on a worker thread. The source lists are copied on the calling thread
     * first, so a concurrent refresh that clears the shared lists cannot change the data being
     * searched.
     */
    private void filterData(final String filterStr) {
        final List<GroupsInfoVO> filterAdminList = new ArrayList<GroupsInfoVO>();
        final List<GroupsInfoVO> filterMemberList = new ArrayList<GroupsInfoVO>();
        final List<GroupsInfoVO> filterOtherList = new ArrayList<GroupsInfoVO>();
        // 只显示最近一次过滤的结果
        final int i = lastest + 1;
        lastest = i;
        final List<GroupsInfoVO> adminSource = new ArrayList<GroupsInfoVO>(mAdminGroups);
        final List<GroupsInfoVO> memberSource = new ArrayList<GroupsInfoVO>(mMemberGroups);
        final List<GroupsInfoVO> otherSource = new ArrayList<GroupsInfoVO>(mOtherGroups);
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(filterStr)) {
                    filterAdminList.clear();
                    filterMemberList.clear();
                    filterOtherList.clear();
                    filterAdminList.addAll(adminSource);
                    filterMemberList.addAll(memberSource);
                    filterOtherList.addAll(otherSource);
                } else {
                    filterAdminList.clear();
                    filterMemberList.clear();
                    filterOtherList.clear();

                    filterAdminList.addAll(searchList(filterStr, adminSource));
                    filterMemberList.addAll(searchList(filterStr, memberSource));
                    filterOtherList.addAll(searchList(filterStr, otherSource));
                }

                // The check is made twice: here, to avoid posting needless work, and again on the
                // UI thread, because a newer query may start between posting and running.
                if (i == lastest) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (i == lastest) {
                                if (mGroupsAdapter != null) {
                                    mGroupsAdapter.updateListView(filterAdminList, filterMemberList, filterOtherList);
                                }
                                // The "no groups" label is shown only when all three filtered
                                // sections are empty.
                                if (filterAdminList.size() == 0 && filterMemberList.size() == 0 && filterOtherList.size() == 0) {
                                    tvNoGroups.setVisibility(View.VISIBLE);
                                } else {
                                    tvNoGroups.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps a group if any of three tests matches: its name contains the keyword, the full pinyin
     * of the name starts with it, or the pinyin initials contain it. For example, keyword "am"
     * keeps a group named "Team A" through the first test. All three are case-sensitive String
     * comparisons.
     */
    private List<GroupsInfoVO> searchList(String keyword, List<GroupsInfoVO> groupsInfoVOs) {
        final List<GroupsInfoVO> mGroupsInfoVOs = new ArrayList<GroupsInfoVO>();
        for (GroupsInfoVO sortModel : groupsInfoVOs) {
            String name = sortModel.getName();
            if (name.indexOf(keyword.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(keyword.toString())
                    || ChineseToPinyin.getPinYinHeadChar(name).contains(keyword.toString())) {
                mGroupsInfoVOs.add(sortModel);
            }
        }
        return mGroupsInfoVOs;
    }

    private void saveInfoToDB(List<GroupsInfoVO> mGroups) {
        mGroupsDao.add(mGroups);
    }


    /**
     * Both the header-right layout and the add button open CreateGroup; both the back button and
     * the back layout close this screen.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.headRightLayout) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, CreateGroup.class);
            startActivity(intent);
        } else if (id == R.id.back_btn) {
            GroupActivity.this.finish();
        } else if (id == R.id.back_layout) {
            GroupActivity.this.finish();
        } else if (id == R.id.btn_add_talk) {
            Intent intent = new Intent();
            intent.setClass(GroupActivity.this, CreateGroup.class);
            startActivity(intent);
        }
    }

    /**
     * Shows a title-less confirm dialog with the given text; its OK button only dismisses it.
     */
    public void showDialog(String text) {
        final Dialog mDialog = new Dialog(this, R.style.TipDialog);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        mDialog.setContentView(R.layout.confirm_dialog);

        TextView tipText = (TextView) mDialog.findViewById(R.id.dialog_content);
        tipText.setText(text);

        Button okBtn = (Button) mDialog.findViewById(R.id.okBtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        mDialog.show();
    }
}
