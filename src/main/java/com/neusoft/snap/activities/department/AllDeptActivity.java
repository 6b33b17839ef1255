/*
 * Shows the organisations as two groups, joined and not joined, in a pinned-header list with
 * pull-to-refresh and a search box. On the first visit (the "dept" key in the "config" preferences
 * is still true) it loads from the server; after that it reads the rows cached in the local
 * database on a background thread. A successful server load splits the result by member state,
 * shows it, writes every row back to the database on another thread, and clears the first-visit
 * key. All UI updates from background work pass through mHandler by message number, and search
 * filtering starts only after a load finishes.
 */
package com.neusoft.snap.activities.department;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.AllDeptsAdapter;
import com.neusoft.snap.db.dao.DeptsDao;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.RefreshableView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.vo.DeptListVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 组织类别界面
 */
public class AllDeptActivity extends NmafFragmentActivity {

    /**
     * Request path for the organisation list; the request is sent with no parameters.
     */
    private String ALL_DEPT_URL = "dept/list"; // 获取组织列表
    private PinnedHeaderListView mPinnedHeaderListView;
    private AllDeptsAdapter mAdapter;
    private RefreshableView refreshableView; // 下拉刷新
    private SearchEditText mSearchEditText; // 模糊查询
    private CharacterParser characterParser;
    /**
     * Every loaded organisation in one list; myDepts holds only joined ones and otherDepts only
     * the rest, and each server load replaces all three with new lists.
     */
    private List<DeptListVO> mDepts = new ArrayList<DeptListVO>();
    private List<DeptListVO> myDepts = new ArrayList<DeptListVO>();
    private List<DeptListVO> otherDepts = new ArrayList<DeptListVO>();
    private TextView noDataText; // 无数据提示
    private DeptsDao mDeptsDao; // 数据库操作
    /**
     * Cleared while a background database save runs, so a response that arrives during the save
     * skips saving again.
     */
    private boolean ableToRefresh = true;
    private SharedPreferences sp; // 配置存储
    /**
     * Read from "dept" in "config" with a default of true, so a fresh install goes to the server
     * first.
     */
    private boolean isFirst; // 判断是否第一次访问
    private View mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.department_layout);
        characterParser = CharacterParser.getInstance();
        mDeptsDao = new DeptsDao(this);
        initView();
        sp = getSharedPreferences("config", MODE_PRIVATE);
        isFirst = sp.getBoolean("dept", true);
        // The key becomes false only after a server load builds an adapter, so a failed first
        // request leaves it true and the next launch tries the server again.
        if (isFirst) {
            httpRequest("0");
        } else {
            getAllDeptsFromPhone();
        }
    }

    /**
     * 初始化应用
     */
    public void initView() {
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSearchEditText = (SearchEditText) findViewById(R.id.filter_edit);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.dept_list);
        refreshableView = (RefreshableView) findViewById(R.id.dept_refreshable_view);
        noDataText = (TextView) findViewById(R.id.no_data_text);
        // Pulling down reloads from the server with flag "1", which updates the current adapter
        // instead of building a new one.
        refreshableView.setOnRefreshListener(new RefreshableView.PullToRefreshListener() {// 下拉刷新回调

            @Override
            public void onRefresh() {
                httpRequest("1");
            }

            @Override
            public void onPreRefresh() {

            }

            @Override
            public void onPostRefresh() {

            }
        }, 0);
    }

    /**
     * Loads the department list. Flag "0", or "1" with no adapter yet, builds a new adapter and
     * stores the first-visit flag; "1" otherwise updates the current adapter through message 1. A
     * nonzero "code" sends message 3, a failed request sends message 4, and onFinish ends the
     * refresh animation in every case.
     */
    public void httpRequest(final String flag) {

        SnapHttpClient.get(ALL_DEPT_URL, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    if (code == 0) {
                        JSONArray array = response.getJSONArray("result");
                        // New lists on each response keep a reload from adding onto the previous
                        // result.
                        myDepts = new ArrayList<DeptListVO>();
                        otherDepts = new ArrayList<DeptListVO>();
                        mDepts = new ArrayList<DeptListVO>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            // Objects that Reflection cannot map come back null and are skipped,
                            // so they appear in neither group.
                            DeptListVO vo = (DeptListVO) Reflection.getVOFromJSONObject(obj, DeptListVO.class);
                            if (vo != null) {
                                if (vo.getMemberState()) {// 已加入的组织
                                    myDepts.add(vo);
                                    mDepts.add(vo);
                                } else { // 未加入的组织
                                    otherDepts.add(vo);
                                    mDepts.add(vo);
                                }
                            }
                        }
                        // 如果是下拉刷新的回调
                        if ("1".equals(flag) && mAdapter != null) {
                            Message mMsg = new Message();
                            mMsg.what = 1;
                            mHandler.sendMessage(mMsg);
                        } else {
                            // Reached on the first load, or on a refresh before any adapter
                            // exists, as when the database was empty.
                            mAdapter = new AllDeptsAdapter(AllDeptActivity.this, myDepts, otherDepts);
                            mPinnedHeaderListView.setAdapter(mAdapter);
                            // Clearing the first-visit key here makes the next onCreate read from
                            // the database instead of the server.
                            sp = getSharedPreferences("config", MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("dept", false);
                            editor.commit();
                        }
                        if (ableToRefresh) {
                            // The local copy pins this response's list, so the thread saves it
                            // even if mDepts is replaced before the thread runs.
                            final List<DeptListVO> depts = mDepts;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    ableToRefresh = false;
                                    saveInfoToDB(depts);
                                    mDeptsDao.close();
                                    ableToRefresh = true;
                                }
                            }).start();
                        }
                        // Search filtering is wired only once data has been loaded.
                        initListeners();
                    } else { // 获取失败
                        Message mMsg = new Message();
                        mMsg.what = 3;
                        mHandler.sendMessage(mMsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response is reported in the same way as a nonzero code, with the
                    // same toast through message 3.
                    mHandler.sendEmptyMessage(3);
                } catch (Exception e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(3);
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                Message mMsg = new Message();
                mMsg.what = 4;
                mHandler.sendMessage(mMsg);
            }

            @Override
            public void onFinish() {
                // Runs after both success and failure, so the refresh animation stops in either
                // case.
                refreshableView.finishRefreshing();
            }
        });
    }

    /**
     * 各种监听
     */
    private void initListeners() {
        // 输入监听
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change reruns the whole filter with the full current text, not just the
                // added characters.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 从本地数据库获取组织数据
     */
    public void getAllDeptsFromPhone() {
        // Empties both groups before the database read so that old entries cannot mix with the
        // cached rows.
        if (myDepts.size() > 0) {
            myDepts.clear();
        }
        if (otherDepts.size() > 0) {
            otherDepts.clear();
        }
        // 开启线程从数据库获取组织
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The database read runs off the main thread; message 2 hands the result back to
                // mHandler.
                mDepts = mDeptsDao.getAllDepts();
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Created in a field initializer on the main thread, so every message below is handled on the
     * main thread. 1 applies refreshed server data, 2 ends a database load, 3 reports a nonzero
     * code or a parse error, and 4 reports a failed request.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 下拉刷新完成，返回的数据
                    mAdapter.updateListView(myDepts, otherDepts);
                    refreshableView.finishRefreshing();
                    break;
                case 2: // 从数据库获取组织完毕
                    // 如果数据库中有组织数据
                    if (mDepts.size() > 0) {
                        myDepts = mDeptsDao.getMyDepts();
                        otherDepts = mDeptsDao.getOtherDepts();
                        // The adapter gets lists from a second pair of DAO calls rather than the
                        // myDepts and otherDepts just assigned.
                        mAdapter = new AllDeptsAdapter(AllDeptActivity.this, mDeptsDao.getMyDepts(), mDeptsDao.getOtherDepts());
                        mPinnedHeaderListView.setAdapter(mAdapter);
                    }
                    initListeners();
                    break;
                case 3: // 服务器获取失败
                    Toast.makeText(AllDeptActivity.this, "获取失败", 1000).show();
                    break;
                case 4: // 服务器获取失败
                    Toast.makeText(AllDeptActivity.this, "获取失败", 1000).show();
                    break;

            }
        };
    };

    /**
     * 将结果保存到库里
     *
     * @param mDepts
     */
    private void saveInfoToDB(List<DeptListVO> mDepts) {
        int count = mDepts.size();
        for (int i = 0; i < count; i++) {
            DeptListVO listVO = mDepts.get(i);
            String memSta;
            // Member state is stored as the text "true" or "false", not as a boolean.
            if (listVO.getMemberState()) {
                memSta = "true";
            } else {
                memSta = "false";
            }
            mDeptsDao.add(listVO.getDeptId(), listVO.getDeptSmallLogo(), listVO.getName(), memSta);
        }
    }

    /**
     * 根据输入框中的值来过滤数据并更新ListView
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        List<DeptListVO> filterMyList = new ArrayList<DeptListVO>();
        List<DeptListVO> filterOtherList = new ArrayList<DeptListVO>();
        // An empty filter shows both full groups again.
        if (TextUtils.isEmpty(filterStr)) {
            filterMyList = myDepts;
            filterOtherList = otherDepts;
            noDataText.setVisibility(View.GONE);
        } else {
            filterMyList.clear();
            filterOtherList.clear();
            for (DeptListVO sortModel : myDepts) {
                String name = sortModel.getName();
                // A name matches when it contains the text, when its full pinyin starts with it,
                // or when its pinyin initials contain it. No case is changed here.
                if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())) {
                    filterMyList.add(sortModel);
                }
            }
            for (DeptListVO sortModel : otherDepts) {
                String name = sortModel.getName();
                if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())) {
                    filterOtherList.add(sortModel);
                }
            }
        }

        // With no adapter yet, the filtered lists are built but shown nowhere.
        if (mAdapter != null) {
            mAdapter.updateListView(filterMyList, filterOtherList);
        }

        // The hint shows whenever both groups come out empty, and that includes an empty filter
        // over no data.
        if (filterMyList.size() == 0 && filterOtherList.size() == 0) {
            noDataText.setVisibility(View.VISIBLE);
        } else {
            noDataText.setVisibility(View.INVISIBLE);
        }
    }

}
