/*
 * Shows the user's groups in a pinned-header list split into admin, member and other sections,
 * loaded either from the server or from the local groups table depending on the "group" flag in
 * the "config" preferences. The first server load (flag true) builds the adapter, attaches the
 * search watcher and stores the flag as false, so later creations read the database first.
 * Pull-to-refresh fetches again and pushes the new lists into the existing adapter through the
 * main-thread handler. A successful fetch is also written to the database on a worker thread.
 * Search text filters the three sections on a worker thread, and a sequence counter discards stale
 * results.
 */
package com.neusoft.snap.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.activities.group.CreateGroup;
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
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.vo.GroupsInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组列表显示Fragment.
 *
 */
public class GroupsFragment extends NmafBaseFragment implements View.OnClickListener{
    private Button btnLeft;
    private RelativeLayout leftLayout;
    private Button btnCreateGroup;
    private RelativeLayout rightLayout;
    private DragLayout dl;
    private RelativeLayout progressBar;
    private View mView;
    private PinnedHeaderListView mPinnedHeaderListView;
    private AllGroupsAdapter mGroupsAdapter;
    private GroupsDao mGroupsDao ;
    private boolean group;
    private SharedPreferences sp;
    private GroupsResponse mGroupsResponse;
    private CharacterParser characterParser;
    private SearchEditText mSearchEditText;
    private TextView tvNoGroups;
    /**
     * Sequence number for searches: each filterData call increments it, and a result is shown only
     * if its number still equals this field. Example: typing "a" then "ab" gives the calls 1 and
     * 2, so when the "a" search finishes, lastest is 2 and its result is dropped.
     */
    private int lastest = 0;
    private PullToRefreshHeader header;
    private PtrFrameLayout mPtrFrame;
    /**
     * Relative path passed to SnapHttpClient.get by both the initial load and pull-to-refresh.
     */
    private String groupUrl = "group/all";
    private MainActivity mainActivity;
    /**
     * Full group list; the server path clears and refills it in place, while the database path
     * reassigns it on the worker thread.
     */
    private List<GroupsInfoVO> mGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mTempGroups = new ArrayList<GroupsInfoVO>();
    /**
     * Section lists shown by the adapter; the server success path clears and refills them in place
     * rather than replacing them.
     */
    private List<GroupsInfoVO> mAdminGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mMemberGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mOtherGroups = new ArrayList<GroupsInfoVO>();
    /**
     * Hold the last response's "code" and "msg"; msg becomes the toast text when the server
     * returns a nonzero code (message 3).
     */
    private String code = "";
    private String msg = "";
    /**
     * Cleared while a background save runs, so a response that arrives during that save does not
     * start a second one.
     */
    private boolean isRefresh = true;
    /**
     * Fragment其实显示,完成UI和初始化数据
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.groups_layout, null);
        mGroupsDao = new GroupsDao(getActivity());
        characterParser = CharacterParser.getInstance();
        initView();
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        // A missing key reads as true, so the very first creation goes to the server; after a
        // successful first fetch the key is stored as false.
        group = sp.getBoolean("group", true);
        if(group){
            getAllGroups(groupUrl,true);
            
        }else{
            // Database path; if the table turns out empty, handler message 1 falls back to the
            // server fetch with flag true.
            getAllGroups();
        }
        return mView;
    }

    /**
     * Binds the views and configures pull-to-refresh. It must run before any load, because both
     * load paths and their callbacks touch progressBar, mPinnedHeaderListView and mPtrFrame.
     */
    private void initView() {
        mainActivity = (MainActivity) getActivity();
        dl = mainActivity.dl;
        btnCreateGroup = (Button) mView.findViewById(R.id.btn_add_talk);
        btnCreateGroup.setOnClickListener(this);
        mPinnedHeaderListView = (PinnedHeaderListView) mView.findViewById(R.id.groups_list);
        mPinnedHeaderListView.setDividerHeight(0);
        
        //pull to refresh的header
        header = new PullToRefreshHeader(getActivity());
        mPtrFrame = (PtrFrameLayout) mView.findViewById(R.id.fragment_rotate_header_with_text_view_frame);
        // A refresh triggers once the pull reaches 1.2 times the header height, and the header
        // stays visible during the refresh until refreshComplete is called in onFinish.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(500);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setHeaderView(header);  
        mPtrFrame.addPtrUIHandler(header);
        
        mSearchEditText = (SearchEditText) mView.findViewById(R.id.group_filter_edit); 
        tvNoGroups = (TextView) mView.findViewById(R.id.title_layout_no_groups);
        progressBar = (RelativeLayout) mView.findViewById(R.id.progress_bar);
        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // flag false means no progress overlay, and the adapter is updated through message
                // 2 instead of being rebuilt.
                getAllGroups(groupUrl, false); 
            }
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    

    /**
     * Attaches the search watcher. An empty query restores the full sections and hides the "no
     * groups" label. Any other text runs filterData with that text.
     */
    private void initListeners() {
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
          public void onTextChanged(CharSequence s, int start, int before,
             int count) {
             //当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                
               if (!TextUtils.isEmpty(s)) {
                  filterData(s.toString());
               } else {
                   tvNoGroups.setVisibility(View.GONE);
                  filterData("");
               }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
                
            }

            @Override
            public void afterTextChanged(Editable s) {
                
            }
        });
        
    }

    /**
     * Clearing the text fires the search watcher if it is attached, which refilters with "" and so
     * restores the full sections on each return to this fragment.
     */
    public void onResume(){
        super.onResume();
        mSearchEditText.setText("");
        tvNoGroups.setVisibility(View.GONE);
        
    }
    /**
     * Server fetch. flag true is the initial load: it shows the overlay, builds the adapter,
     * attaches search and stores "group" as false. flag false is a refresh: it posts message 2 and
     * closes the pull header. Code "0" is success; another code posts message 3 with the server's
     * msg, and a JSON error or network failure posts message 4.
     */
    private void getAllGroups(String url,final boolean flag) {
            SnapHttpClient.get(url,null,new JsonHttpResponseHandler(){
                public void onStart() {
                    if(flag){
                        progressBar.setVisibility(View.VISIBLE);
                    }
                };

                @Override
                public void onSuccess(int statusCode,JSONObject response) {
                    try {
                        // getString throws if a key is missing. That case is logged below and
                        // reported through message 4.
                        code = response.getString("code");
                        msg = response.getString("msg");                     
                        if ("0".equals(code)) {
                            // GroupsResponse splits the parsed response into the full list and the
                            // three section lists copied below.
                            mGroupsResponse = new GroupsResponse();
                            mGroupsResponse.parseJson(response);
                            mGroups.clear();
                            mGroups.addAll(mGroupsResponse.getAllGroups());
                            mAdminGroups.clear();
                            mAdminGroups.addAll(mGroupsResponse.getAdminGroups());
                            mMemberGroups.clear();
                            mMemberGroups.addAll(mGroupsResponse.getMemberGroups());
                            mOtherGroups.clear();
                            mOtherGroups.addAll(mGroupsResponse.getOtherGroups());
                            if(flag){
                                mGroupsAdapter = new AllGroupsAdapter(mView.getContext(), 
                                        mAdminGroups,mMemberGroups,mOtherGroups);
                                mPinnedHeaderListView.setAdapter(mGroupsAdapter);
                                initListeners(); 
                                // Storing false makes the next onCreateView read from the database
                                // instead of the network.
                                sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                                Editor editor = sp.edit();
                                editor.putBoolean("group", false);
                                editor.commit();

                            }else{
                                // Message 2 makes the handler pass the refilled section lists to
                                // the existing adapter.
                                Message mMsg = new Message();
                                mMsg.what = 2;
                                mHandler.sendMessage(mMsg);
                            }
                            
                            
                            // A save is skipped when the previous one has not finished yet.
                            if(isRefresh){
                                final List<GroupsInfoVO> saveGroups = new ArrayList<GroupsInfoVO>(mGroups);
                                new Thread(new Runnable() {
                                    public void run() {
                                        isRefresh = false;
                                        // The save works on a copy taken on the main thread, so
                                        // the next response can clear and refill mGroups.
                                        mTempGroups = saveGroups;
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
                    }catch (JSONException e) {
                        e.printStackTrace();
                        Message mMsg = new Message();
                        mMsg.what = 4;
                        mHandler.sendMessage(mMsg);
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
                    // Runs after success or failure, so the overlay is hidden in both modes; only
                    // a refresh has an open pull header to close.
                    progressBar.setVisibility(View.GONE);
                    if(!flag){
                        mPtrFrame.refreshComplete();
                    }
                }
            });
    
        
    }
    
    /**
     * Database load: clears the section lists, reads all groups on a worker thread, then posts
     * message 1 so the handler fills the sections and builds the adapter on the main thread.
     */
    private void getAllGroups(){
        if(progressBar!=null){
            progressBar.setVisibility(View.VISIBLE);
        }
        if (mAdminGroups.size() > 0) {
            mAdminGroups.clear();
        }
        if(mMemberGroups.size() > 0){
            mMemberGroups.clear();
        }
        if(mOtherGroups.size() > 0){
            mOtherGroups.clear();
        }
        new Thread(new Runnable() {
            public void run() {
                mGroups = mGroupsDao.getAllGroups();
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
        
    }
    
    /**
     * Snapshots the three section lists on the calling thread so the worker filters stable copies.
     * An empty query copies them whole. If all three results are empty, the "no groups" label is
     * shown.
     */
    private void filterData(final String filterStr) {
        final List<GroupsInfoVO> filterAdminList = new ArrayList<GroupsInfoVO>();
        final List<GroupsInfoVO> filterMemberList = new ArrayList<GroupsInfoVO>();
        final List<GroupsInfoVO> filterOtherList = new ArrayList<GroupsInfoVO>();
        final int i = ++lastest;
        final List<GroupsInfoVO> adminGroups = new ArrayList<GroupsInfoVO>(mAdminGroups);
        final List<GroupsInfoVO> memberGroups = new ArrayList<GroupsInfoVO>(mMemberGroups);
        final List<GroupsInfoVO> otherGroups = new ArrayList<GroupsInfoVO>(mOtherGroups);
        
        new Thread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(filterStr)) {
                    filterAdminList.clear();
                    filterMemberList.clear();
                    filterOtherList.clear();
                    filterAdminList.addAll(adminGroups);
                    filterMemberList.addAll(memberGroups);
                    filterOtherList.addAll(otherGroups);
                } else {
                    filterAdminList.clear();
                    filterMemberList.clear();
                    filterOtherList.clear();
                    filterAdminList.addAll(searchList(filterStr, adminGroups));
                    filterMemberList.addAll(searchList(filterStr, memberGroups));
                    filterOtherList.addAll(searchList(filterStr, otherGroups));
                }
                
                
                final Activity activity = getActivity();
                // getActivity() is null once the fragment is detached, and the result is then
                // dropped.
                if(i == lastest && activity != null){
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread, because a newer search may start
                            // between posting and running.
                            if(i == lastest){
                                if(mGroupsAdapter != null){
                                    mGroupsAdapter.updateListView(filterAdminList,filterMemberList,filterOtherList);
                                 }
                                if(filterAdminList.size() == 0 && filterMemberList.size() == 0 && filterOtherList.size() == 0){
                                    tvNoGroups.setVisibility(View.VISIBLE);
                                }else{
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
     * A group matches if its name contains the query, its full pinyin starts with it, or its
     * pinyin initials contain it. Example: the query "ab" matches the name "xaby" through the
     * substring test alone. Matching is case-sensitive.
     */
    private List<GroupsInfoVO> searchList(String filterStr,List<GroupsInfoVO> groupsInfoVOs){
        List<GroupsInfoVO> mGroupsInfoVOs = new ArrayList<GroupsInfoVO>();
        for (GroupsInfoVO sortModel : groupsInfoVOs) {
                //汉字转换成拼音
             String name = sortModel.getName();
             if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())
                        ||ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())) {
                 mGroupsInfoVOs.add(sortModel);
             }
        }
        return mGroupsInfoVOs;
        
    }
    
    /**
     * Called on the worker thread started by the server success path, with a copy of the fetched
     * list.
     */
    private void saveInfoToDB(List<GroupsInfoVO> mGroups){
        mGroupsDao.add(mGroups);
    }
    

    @Override
    public void onClick(View v) {
        // The left header hides the soft keyboard before opening the drawer; the add button opens
        // the group creation screen.
        switch (v.getId()) {
        case R.id.headLeftLayout:
            InputMethodManager imm1 = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm1.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0) ;
            dl.open();
            break;
        case R.id.btn_add_talk:
            startActivity(new Intent(getActivity(), CreateGroup.class));
            break;
        }
    }
    /**
     * Main-thread dispatcher: 1 means the database read finished, 2 means refreshed data is ready,
     * 3 means the server returned an error code and obj holds its message, and 4 means a generic
     * failure.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==1){
                
                // With stored groups, the section lists and the new adapter both come from the
                // DAO's getters. An empty table falls back to a server fetch that shows its own
                // overlay.
                if(mGroups.size()>0){
                    mAdminGroups = mGroupsDao.getmAdminGroups();
                    mMemberGroups = mGroupsDao.getmMemberGroups();
                    mOtherGroups = mGroupsDao.getmOtherGroups();
                    mGroupsAdapter = new AllGroupsAdapter(mView.getContext(), 
                            mGroupsDao.getmAdminGroups(),mGroupsDao.getmMemberGroups(),mGroupsDao.getmOtherGroups());
                    mPinnedHeaderListView.setAdapter(mGroupsAdapter);
                }else{
                    getAllGroups(groupUrl,true);
                }
                // Runs in both branches, so search is attached even while the fallback fetch is
                // pending.
                initListeners(); 
                if(progressBar!=null){
                    progressBar.setVisibility(View.GONE);
                }
            }else if(msg.what==2){
                if(mGroupsAdapter != null){
                    mGroupsAdapter.updateListView(mAdminGroups,mMemberGroups,mOtherGroups);
                }
            }else if(msg.what==3){
                Toast.makeText(getActivity(), (CharSequence)msg.obj, Toast.LENGTH_SHORT).show();

            }else if(msg.what==4){
                Toast.makeText(getActivity(),"获取失败", Toast.LENGTH_SHORT).show();

            }
        }
        
    };

    // 弹出提示对话框
    public void showDialog(String content) {
        // Modal tip dialog using the TipDialog style; its only button just dismisses it.
        final Dialog mDialog = new Dialog(getActivity(), R.style.TipDialog);
        // The feature has to be requested before setContentView.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.confirm_dialog);// 设置对话框的内容界面
        TextView tipText = (TextView) mDialog.findViewById(R.id.dialog_content);
        tipText.setText(content);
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
