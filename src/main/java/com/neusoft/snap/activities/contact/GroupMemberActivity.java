/*
 * Shows the members of one group in a pinned-header list, split into owners and administrators
 * versus ordinary members, with a letter side bar, a search box and pull-to-refresh. onCreate
 * first makes sure the local contacts table has rows, because local member rows are built from
 * contacts; if the table is empty it downloads all colleagues and then asks the server for the
 * members. Otherwise it reads the stored group-user-role links on a worker thread. mHandler brings
 * results back to the UI thread through codes 1 to 5. Search filters copies of the lists on a
 * background thread, and a counter drops results from older searches. The add button opens one of
 * two popup menus, chosen by isOwner and isVerify.
 */
package com.neusoft.snap.activities.contact;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.group.VerifyActivity;
import com.neusoft.snap.adapters.GroupMemberAdapter;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.db.dao.GroupMembersDao;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.reponse.GroupMemberResponse;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.AddMemPopupWindow1;
import com.neusoft.snap.views.AddMemPopupWindow2;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.ptr.PtrDefaultHandler;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.views.ptr.PullToRefreshHeader;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.GroupAndContantVO;
import com.neusoft.snap.vo.GroupMemberVO;
import com.neusoft.snap.vo.VerifyVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * function : 群组成员展示界面
 */
public class GroupMemberActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * Opened in onCreate from the private "config" preferences; nothing else in this class reads
     * it.
     */
    private SharedPreferences sp;
    private ContactsDao mContactsDao;
    private RelativeLayout progressBar;// 获取群组成员时的进度条
    private GroupMembersDao mGroupMemberDao;
    private Button backBtn;// 返回按钮
    /**
     * Read from the "groupId" intent extra in onCreate; sent as the request parameter and used as
     * the DAO key for every member query and save.
     */
    private String groupId;
    /**
     * Compared in initView with the other_groups string resource to keep the add button hidden at
     * start-up.
     */
    private String groupType;
    private LinearLayout backLayout;
    private TextView headText;
    private PinnedHeaderListView mPinnedHeaderListView;// PinnedHeaderListView
    // 下拉刷新效果
    private PtrFrameLayout mPtrFrame;
    // 头部显示更新数据进度条
    private PullToRefreshHeader header;
    // 添加群成员按钮
    private Button addBtn;
    // 群组成员适配器
    private GroupMemberAdapter mGroupMemberAdapter;
    // 群组成员列表
    private List<GroupMemberVO> mGroupMembers = new ArrayList<GroupMemberVO>();
    // 获取到的群组成员
    private GroupMemberResponse mGroupMemberResponse;
    // 请求群组成员的url
    private String groupMemberUrl = "group/member/view";
    // 请求参数
    private RequestParams mParams;

    // 群主及管理员
    private List<GroupMemberVO> mAdministratorMembers = new ArrayList<GroupMemberVO>();
    // 小弟
    private List<GroupMemberVO> mOrdinaryMembers = new ArrayList<GroupMemberVO>();

    // 侧边栏 -- Start
    private HashMap<String, Integer> alphaIndexer;// 快速索引的hash
    /**
     * Rebuilt by initSections: the distinct sort letters of a member list in sorted order, with
     * "#" always in the last slot; the side bar maps a touched letter to its index here.
     */
    private String[] sections = new String[0];// 字母初始值
    private SideBar sideBar;// 侧边栏
    /**
     * Used by filterData to order both filtered lists by sort letter.
     */
    private PinyinComparator pinyinComparator;
    // 侧边栏 -- End

    // 搜索框 -- Start
    private SearchEditText mSearchEditText;
    // 过滤之后小弟的数据
    private List<GroupMemberVO> mFilterOrdinaryMembers = new ArrayList<GroupMemberVO>();
    // 过滤之后没有群成员时显示的
    private TextView tvNoGroupMembers;
    // 搜索框 -- End

    // 群与联系人关联的Vo
    private List<GroupAndContantVO> mGroupAndContantVOs = new ArrayList<GroupAndContantVO>();

    // 保存关联关系到数据库时的标志
    private boolean isRefresh = true;

    /**
     * Looked up in initView; nothing else in this class reads these four views.
     */
    public RelativeLayout rLayout;
    public LinearLayout mPanel;
    public Button btOperate;
    public Button btCancel;

    /**
     * Set by getVerifyData to true when the group's first page of member applications is not
     * empty; together with isOwner it picks which popup menu the add button opens.
     */
    private boolean isVerify = false;
    /**
     * True when the current user's role in this group is anything other than ordinary_member; only
     * then does the add button open a menu.
     */
    private boolean isOwner = false;

    /**
     * Hold the "code" and "msg" of the last member response; msg is passed to the handler as the
     * text of the code-3 toast.
     */
    private String code = "";
    private String msg = "";

    /**
     * Kept in fields so the popup item listener can dismiss whichever menu it was opened from.
     */
    private AddMemPopupWindow1 mPopupWindow1;
    private AddMemPopupWindow2 mPopupWindow2;

    /**
     * Generation counter for filterData: each call takes the next number, and a worker's result is
     * applied only if no newer call has started since.
     */
    private int lastest = 0;

    /**
     * Runs on the thread that created the activity, so view updates go through here. Codes: 1 =
     * local links loaded, 2 = refreshed lists for the adapter, 3 = server error text, 4 = network
     * failure, 5 = contacts saved, now fetch members.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 从本地数据库获取数据
            if (msg.what == 1) {
                // No stored links for this group, so the members are loaded from the server as a
                // first load, with the progress bar and a new adapter.
                if (mGroupAndContantVOs.size() == 0) {
                    getGroupMembers(groupMemberUrl, groupId, true);
                } else {
                    int size = mGroupAndContantVOs.size();
                    mGroupMembers.clear();
                    mAdministratorMembers.clear();
                    mOrdinaryMembers.clear();
                    for (int i = 0; i < size; i++) {

                        // Each link is joined to the local contacts table by user id; a link whose
                        // user has no contact row is skipped and never shown.
                        ContactsInfoVO mContactsInfoVO = mContactsDao.getContactsInfoVO(mGroupAndContantVOs.get(i).getUserId());
                        if (mContactsInfoVO != null) {
                            GroupMemberVO mGroupMemberVO = new GroupMemberVO(mContactsInfoVO.getMobilephone(), mContactsInfoVO.getEmail(), mContactsInfoVO.getAvatarUrl(), mContactsInfoVO.getUserId(), mContactsInfoVO.getRelation(), mGroupAndContantVOs.get(i).getRole(), mContactsInfoVO.getGender(),
                                    mContactsInfoVO.getUserName(), mContactsInfoVO.getDeptInfos(), mContactsInfoVO.getPos(), mContactsInfoVO.getSortLetters());

                            mGroupMembers.add(mGroupMemberVO);

                            // Only the exact role "ordinary_member" goes to the ordinary list; any
                            // other role, unknown ones included, lands in the administrator list.
                            if ("ordinary_member".equals(mGroupAndContantVOs.get(i).getRole())) {
                                mOrdinaryMembers.add(mGroupMemberVO);
                            } else {
                                mAdministratorMembers.add(mGroupMemberVO);
                            }
                        }
                    }

                    // The current user's own link decides ownership; if there is no such link,
                    // isOwner and the button keep their previous state.
                    GroupAndContantVO mGroupAndContantVO = mGroupMemberDao.getInfo(groupId, UserProfileManager.getInstance().getCurrentUserInfo().getUserId());

                    if (mGroupAndContantVO != null) {
                        if ("owner".equals(mGroupAndContantVO.getRole()) || "administrator".equals(mGroupAndContantVO.getRole())) {
                            isOwner = true;
                            addBtn.setVisibility(View.VISIBLE);
                        } else {
                            isOwner = false;
                            addBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Sections come from the unfiltered ordinary list, and the filter copy is
                    // reset to match, so the side bar starts out consistent with what is shown.
                    initSections(mOrdinaryMembers);
                    mFilterOrdinaryMembers.clear();
                    mFilterOrdinaryMembers.addAll(mOrdinaryMembers);
                    // initSearch comes after the adapter exists, because filterData only updates
                    // the list when mGroupMemberAdapter is non-null.
                    mGroupMemberAdapter = new GroupMemberAdapter(GroupMemberActivity.this, mAdministratorMembers, mOrdinaryMembers, groupId);
                    mPinnedHeaderListView.setAdapter(mGroupMemberAdapter);
                    initSearch();
                }
                // Hidden in both branches, including the fallback to the network load.
                progressBar.setVisibility(View.GONE);
            } else if (msg.what == 2) {
                // Pull-to-refresh result: the existing adapter gets the rebuilt lists instead of
                // being replaced.
                mGroupMemberAdapter.updateListView(mAdministratorMembers, mOrdinaryMembers);
            } else if (msg.what == 3) {
                Toast.makeText(GroupMemberActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                Toast.makeText(GroupMemberActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
            } else if (msg.what == 5) {
                // Contacts are now stored, so the members are requested from the server as a first
                // load.
                getGroupMembers(groupMemberUrl, groupId, true);
            }
        }
    };

    // 添加成员弹出菜单的点击事件
    private View.OnClickListener itemsOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // tv_addmem and tv_verify come from popup 1 and tv_addmem2 from popup 2, so each
            // branch dismisses the menu it belongs to. Both add items start AddGroupMemActivity
            // with request code 1 and pass the current member list.
            int id = v.getId();
            if (id == R.id.tv_addmem) {
                if (mPopupWindow1 != null) {
                    mPopupWindow1.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(GroupMemberActivity.this, AddGroupMemActivity.class);
                intent.putExtra("groupId", groupId);
                // The raw cast compiles because the field is created as an ArrayList; the extra
                // carries every member, administrators included.
                intent.putParcelableArrayListExtra("groupmem", (ArrayList) mGroupMembers);
                startActivityForResult(intent, 1);
            } else if (id == R.id.tv_verify) {
                if (mPopupWindow1 != null) {
                    mPopupWindow1.dismiss();
                }
                Intent intent = new Intent();
                intent.putExtra("groupId", groupId);
                intent.setClass(GroupMemberActivity.this, VerifyActivity.class);
                // Started without a result; onResume calls getVerifyData again when the user comes
                // back, which refreshes isVerify.
                startActivity(intent);
            } else if (id == R.id.tv_addmem2) {
                if (mPopupWindow2 != null) {
                    mPopupWindow2.dismiss();
                }
                Intent intent = new Intent();
                intent.setClass(GroupMemberActivity.this, AddGroupMemActivity.class);
                intent.putExtra("groupId", groupId);
                intent.putParcelableArrayListExtra("groupmem", (ArrayList) mGroupMembers);
                startActivityForResult(intent, 1);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DAOs and the comparator are created before initView. groupType is read before initView
        // because initView compares it.
        setContentView(R.layout.groupmenber_layout);
        mGroupMemberDao = new GroupMembersDao(GroupMemberActivity.this);
        mContactsDao = new ContactsDao(GroupMemberActivity.this);
        pinyinComparator = new PinyinComparator();
        groupType = getIntent().getStringExtra("groupType");
        initView();
        initListeners();
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // Read before any load starts, because both load paths and the request parameters use it.
        groupId = getIntent().getStringExtra("groupId");
        // Member rows are built from contacts, so an empty contacts table is filled first; the
        // member request then follows through handler code 5.
        if (mContactsDao.getAllContacts().size() == 0) {
            getContactData("colleague/all/obtain");
        } else {
            getGroupMembers();
        }
    }

    private void initView() {
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText("群组成员");
        addBtn = (Button) findViewById(R.id.btn_add_talk);
        // The button starts hidden and is shown only once a load finds that the current user is an
        // owner or administrator.
        addBtn.setVisibility(View.INVISIBLE);
        addBtn.setBackgroundResource(R.drawable.im_group_add);
        addBtn.setOnClickListener(this);
        if (getResources().getString(R.string.other_groups).equals(this.groupType)) {
            this.addBtn.setVisibility(View.INVISIBLE);
        }

        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(GroupMemberActivity.this);

        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.groupmember_list);
        // The divider height of 0 keeps separators out of the pinned-header rows. The
        // PtrFrameLayout settings that follow control pull resistance, the trigger height relative
        // to the header, and the close animation timings in milliseconds.
        mPinnedHeaderListView.setDividerHeight(0);
        header = new PullToRefreshHeader(this);
        mPtrFrame = (PtrFrameLayout) findViewById(R.id.fragment_rotate_header_with_text_view_frame);
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(500);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setHeaderView(header);
        mPtrFrame.addPtrUIHandler(header);
        sideBar = (SideBar) findViewById(R.id.sidrbar);

        mSearchEditText = (SearchEditText) findViewById(R.id.groupmem_filter_edit);

        tvNoGroupMembers = (TextView) findViewById(R.id.title_layout_no_groupmember);

        rLayout = (RelativeLayout) findViewById(R.id.rl_panel);
        mPanel = (LinearLayout) findViewById(R.id.panelContent);
        btOperate = (Button) findViewById(R.id.bt_operate);
        btCancel = (Button) findViewById(R.id.bt_cancle);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
    }

    private void initListeners() {
        // Jumps the list to a touched letter. For example, with sections [B, L, #] and touched
        // "L", position is 1 and count = (items in section 0 + 1) + (items in section 1 + 1); with
        // 2 and 3 items that gives 7. A letter missing from sections leaves existFlag false, and
        // the list does not move.
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置

                if (mGroupMemberAdapter != null) {
                    // Recomputed from the filtered ordinary list, so the letters match the rows
                    // currently displayed rather than the full group.
                    initSections(mFilterOrdinaryMembers);
                    boolean existFlag = false;
                    // 先从小弟列表里查询首字母
                    int position = 0;
                    for (int i = 0; i < sections.length; i++) {
                        if (s.equals(sections[i])) {
                            position = i;
                            existFlag = true;
                        }
                    }

                    int count = 0;
                    for (int i = 0; i < position + 1; i++) {
                        count = count + mGroupMemberAdapter.getCountForSection(i) + 1;
                    }

                    if (existFlag) {
                        mPinnedHeaderListView.setSelection(count);
                    }

                }
            }
        });

        // Pull-to-refresh reloads with flag false: no progress bar, and the result goes through
        // handler code 2. onFinish then closes the refresh header.
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                getGroupMembers(groupMemberUrl, groupId, false);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Whether a pull may start is left to PtrDefaultHandler's check on the content
                // view.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    private void initSearch() {
        // 根据输入框输入值的改变来过滤数据
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            // Empty text hides the "no members" label and restores the full lists through
            // filterData with an empty string.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 根据输入的内容过滤
                if (!TextUtils.isEmpty(s)) {
                    filterData(s.toString());

                } else {
                    tvNoGroupMembers.setVisibility(View.GONE);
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
    protected void onResume() {
        super.onResume();

        // Clearing the search box on every resume drops any filter left from before the activity
        // was paused.
        mSearchEditText.setText("");
        tvNoGroupMembers.setVisibility(View.GONE);
        // Runs on every resume, so isVerify reflects applications handled while another screen was
        // open.
        getVerifyData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returned intent is treated as an add result, whatever the request and result codes.
        // Each user id is looked up in local contacts and appended as an ordinary member.
        if (data != null) {
            List<String> userIds = data.getStringArrayListExtra("addmembers");
            int size = userIds.size();

            for (int i = 0; i < size; i++) {
                ContactsInfoVO mContactsInfoVO = mContactsDao.getContactsInfoVO(userIds.get(i));
                GroupMemberVO mGroupMemberVO = new GroupMemberVO(mContactsInfoVO.getMobilephone(), mContactsInfoVO.getEmail(), mContactsInfoVO.getAvatarUrl(), mContactsInfoVO.getUserId(), mContactsInfoVO.getRelation(), "ordinary_member", mContactsInfoVO.getGender(),
                        mContactsInfoVO.getUserName(), mContactsInfoVO.getDeptInfos(), mContactsInfoVO.getPos(), mContactsInfoVO.getSortLetters());
                mGroupMembers.add(mGroupMemberVO);
                mOrdinaryMembers.add(mGroupMemberVO);
            }
            // The adapter gets the grown lists; sections and mFilterOrdinaryMembers are left as
            // they were.
            mGroupMemberAdapter.updateListView(mAdministratorMembers, mOrdinaryMembers);
        }
    }

    /**
     * function : 获取群组成员
     *
     * @param url     请求URL
     * @param groupId 群组id
     */
    private void getGroupMembers(String url, final String groupId, final boolean flag) {
        // flag true means a first load, which shows the progress bar and builds a new adapter.
        // flag false means a pull-to-refresh, which updates the existing adapter through the
        // handler.
        mParams = new RequestParams();
        mParams.put("groupId", groupId);
        SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (flag) {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }

            public void onSuccess(int statusCode, org.json.JSONObject response) {
                super.onSuccess(statusCode, response);
                // 解析群成员
                try {
                    // A reply without "code" or "msg" throws JSONException; the catch only prints
                    // it, so the lists keep their earlier contents.
                    code = response.getString("code");
                    msg = response.getString("msg");
                    // Only code "0" counts as success; the three lists are cleared before parsing
                    // so repeated loads do not duplicate rows.
                    if ("0".equals(code)) {
                        mGroupMembers.clear();
                        mOrdinaryMembers.clear();
                        mAdministratorMembers.clear();
                        mGroupMemberResponse = new GroupMemberResponse();
                        mGroupMemberResponse.parseJson(response);
                        mGroupMembers.clear();
                        mGroupMembers.addAll(mGroupMemberResponse.getGroupMembers());
                        int size = mGroupMembers.size();
                        // Ownership is reset first, so a user who has lost an administrator role
                        // loses the button on refresh.
                        isOwner = false;
                        addBtn.setVisibility(View.INVISIBLE);
                        for (int i = 0; i < size; i++) {
                            if ("ordinary_member".equals(mGroupMembers.get(i).getRole())) {
                                mOrdinaryMembers.add(mGroupMembers.get(i));
                            } else {
                                mAdministratorMembers.add(mGroupMembers.get(i));
                                // isOwner is reset before the loop and set true here. The
                                // match is by user id.
                                if (UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(mGroupMembers.get(i).getUserId())) {
                                    isOwner = true;
                                    addBtn.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                        // The filter copy and the sections are reset to the full ordinary list, so
                        // the side bar matches the unfiltered view after every load.
                        mFilterOrdinaryMembers.clear();
                        mFilterOrdinaryMembers.addAll(mOrdinaryMembers);
                        initSections(mOrdinaryMembers);
                        if (flag) {
                            mGroupMemberAdapter = new GroupMemberAdapter(GroupMemberActivity.this, mAdministratorMembers, mOrdinaryMembers, groupId);
                            mPinnedHeaderListView.setAdapter(mGroupMemberAdapter);
                            initSearch();
                        } else {
                            Message mMsg = new Message();
                            mMsg.what = 2;
                            mHandler.sendMessage(mMsg);
                        }
                        // 保存关联关系到数据库
                        if (isRefresh) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    isRefresh = false;
                                    saveInfoToDB(mGroupMembers);
                                    mGroupMemberDao.close();
                                    isRefresh = true;
                                }
                            }).start();
                        }
                    } else {
                        // A non-zero code shows the server's message text as a toast through
                        // handler code 3.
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
                // Transport failure shows a fixed "获取失败" toast through handler code 4; the lists
                // keep their contents.
                Message mMsg = new Message();
                mMsg.what = 4;
                mHandler.sendMessage(mMsg);
            }

            @Override
            public void onFinish() {
                // onFinish hides the progress bar in every outcome. Only a pull-to-refresh call
                // (flag false) ends the refresh animation.
                progressBar.setVisibility(View.GONE);
                if (!flag) {
                    mPtrFrame.refreshComplete();
                }
            }

        });
    }

    /**
     * Local load: the database read runs on a worker thread, and handler code 1 then builds the
     * lists and touches views on the UI thread.
     */
    private void getGroupMembers() {
        progressBar.setVisibility(View.VISIBLE);
        // 从本地数据库获取数据
        new Thread(new Runnable() {
            @Override
            public void run() {
                mGroupAndContantVOs = mGroupMemberDao.getAllInfos(groupId);
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Adds one link per member with the member's current role, on a thread of its own, so the
     * caller returns before the rows are written.
     */
    private void saveInfoToDB(final List<GroupMemberVO> mGroupMemberVOs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int count = mGroupMemberVOs.size();
                for (int i = 0; i < count; i++) {
                    GroupMemberVO mInfoVO = mGroupMemberVOs.get(i);
                    mGroupMemberDao.add(groupId, mInfoVO.getUserId(), mInfoVO.getRole());
                }
            }
        }).start();
    }

    /**
     * 初始化小弟分组首字母数据
     *
     * @param mOrdinaryMembers
     */
    private void initSections(List<GroupMemberVO> mOrdinaryMembers) {
        // The map keeps the last index of each sort letter, but only its keys are used. For
        // example, letters A, A, C, #, B give keys {A, C, #, B}; "#" is dropped, the rest are
        // sorted to [A, B, C], and sections becomes [A, B, C, #]. An empty list gives just ["#"].
        alphaIndexer = new HashMap<String, Integer>();
        GroupMemberVO member;
        int size = mOrdinaryMembers.size();
        for (int i = 0; i < size; i++) {
            member = mOrdinaryMembers.get(i);
            String firstChar;
            firstChar = member.getSortLetters();
            alphaIndexer.put(firstChar, i);
        }
        Set<String> keys = alphaIndexer.keySet();
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();

        while (it.hasNext()) {
            String sectionChar = it.next();
            if (!sectionChar.equals("#")) {
                keyList.add(sectionChar);
            }

        }
        Collections.sort(keyList);
        // The array is one slot longer than keyList, so toArray fills the front slots and the last
        // slot is then set to "#". "#" appears even when no member has it.
        sections = new String[keyList.size() + 1];
        keyList.toArray(sections);
        sections[sections.length - 1] = "#";

    }

    /**
     * 根据输入框中的值来过滤数据并更新GroupMemberAdapter
     *
     * @param filterStr
     */
    private void filterData(final String filterStr) {
        // The worker reads snapshot copies, so later changes to the member lists on the UI thread
        // do not affect a search that is already running.
        final List<GroupMemberVO> administratorList = new ArrayList<GroupMemberVO>();
        final List<GroupMemberVO> ordinaryList = new ArrayList<GroupMemberVO>();
        final List<GroupMemberVO> adminSnapshot = new ArrayList<GroupMemberVO>(mAdministratorMembers);
        final List<GroupMemberVO> ordinarySnapshot = new ArrayList<GroupMemberVO>(mOrdinaryMembers);
        final int i = lastest + 1;
        lastest = i;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(filterStr)) {
                    administratorList.clear();
                    ordinaryList.clear();
                    administratorList.addAll(adminSnapshot);
                    ordinaryList.addAll(ordinarySnapshot);
                } else {
                    administratorList.clear();
                    ordinaryList.clear();
                    for (GroupMemberVO sortModel : adminSnapshot) {
                        String name = sortModel.getUserName();
                        // Administrators match when the name contains the text, or when the full
                        // pinyin, the pinyin initials or the upper-cased pinyin starts with it.
                        if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPinYinHeadChar(name).startsWith(filterStr.toString())
                                || ChineseToPinyin.getPingYin(name).toUpperCase().startsWith(filterStr.toString()))
                            administratorList.add(sortModel);
                    }

                    for (GroupMemberVO sortModel : ordinarySnapshot) {
                        String name = sortModel.getUserName();
                        // Ordinary members use the same test, except that the initials only need
                        // to contain the text. For example, initials "ABC" match the input "BC"
                        // here but would not match in the administrator loop.
                        if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPinYinHeadChar(name).contains(filterStr.toString())
                                || ChineseToPinyin.getPingYin(name).toUpperCase().startsWith(filterStr.toString()))
                            ordinaryList.add(sortModel);
                    }
                }

                // 只处理最近一次的过滤请求
                if (i == lastest) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (i == lastest) {
                                // 根据a-z进行排序
                                Collections.sort(administratorList, pinyinComparator);
                                Collections.sort(ordinaryList, pinyinComparator);

                                // The side bar reads mFilterOrdinaryMembers, so letter jumps
                                // follow the filtered list.
                                mFilterOrdinaryMembers.clear();
                                mFilterOrdinaryMembers.addAll(ordinaryList);

                                if (mGroupMemberAdapter != null) {
                                    mGroupMemberAdapter.updateListView(administratorList, ordinaryList);
                                }
                                // The label appears only when both filtered lists are empty.
                                if (administratorList.size() == 0 && ordinaryList.size() == 0) {
                                    tvNoGroupMembers.setVisibility(View.VISIBLE);
                                } else {
                                    tvNoGroupMembers.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onClick(View v) {
        // The back button and the back layout both close the screen. The add controls do nothing
        // unless isOwner is set: with pending applications they open popup 1, otherwise popup 2.
        int id = v.getId();
        if (id == R.id.back_btn) {
            finish();
        } else if (id == R.id.back_layout) {
            finish();
        } else if (id == R.id.btn_add_talk) {
            if (isVerify && isOwner) {
                mPopupWindow1 = new AddMemPopupWindow1(GroupMemberActivity.this, itemsOnClick);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                // The popup is anchored to the screen position of the tapped view. x moves left by
                // four fifths of the popup width using integer math; for a width of 250 that is
                // 250 / 5 * 4 = 200. y sits just below the view.
                mPopupWindow1.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - mPopupWindow1.getWidth() / 5 * 4, location[1] + v.getHeight());
            } else if (isOwner) {
                mPopupWindow2 = new AddMemPopupWindow2(GroupMemberActivity.this, itemsOnClick);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                mPopupWindow2.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - mPopupWindow2.getWidth() / 5 * 4, location[1] + v.getHeight());
            }
        } else if (id == R.id.headRightLayout) {
            if (isVerify && isOwner) {
                mPopupWindow1 = new AddMemPopupWindow1(GroupMemberActivity.this, itemsOnClick);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                mPopupWindow1.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - mPopupWindow1.getWidth() / 5 * 4, location[1] + v.getHeight());
            } else if (isOwner) {
                mPopupWindow2 = new AddMemPopupWindow2(GroupMemberActivity.this, itemsOnClick);
                int[] location = new int[2];
                v.getLocationOnScreen(location);
                mPopupWindow2.showAtLocation(v, Gravity.NO_GRAVITY, location[0] - mPopupWindow2.getWidth() / 5 * 4, location[1] + v.getHeight());
            }
        }
    }

    /**
     * Requests only page 1 of the group's member applications. A non-zero code, a failure or a
     * parsing exception leaves isVerify at its previous value.
     */
    public void getVerifyData() {
        RequestParams mParams = new RequestParams();
        mParams.put("groupId", groupId);
        mParams.put("page", "1");
        SnapHttpClient.get("group/member/application/view", mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, org.json.JSONObject response) {
                try {
                    if (response.getInt("code") == 0) {
                        List<VerifyVO> list = new ArrayList<>();
                        JSONObject jr = response.getJSONObject("result");
                        JSONArray ja = jr.getJSONArray("members");
                        if (ja.length() > 0) {
                            for (int i = 0; i < ja.length(); i++) {
                                // Each entry of result.members is mapped to a VerifyVO through
                                // Reflection; only the number of entries is used afterwards.
                                list.add((VerifyVO) Reflection.getVOFromJSONObject(ja.getJSONObject(i), VerifyVO.class));
                            }
                        }
                        if (list.size() > 0) {
                            isVerify = true;
                        } else {
                            isVerify = false;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {

            }
        });
    }

    private void getContactData(String url) {
        // Downloads every colleague with no parameters. A non-empty result is stored on a worker
        // thread, the contacts DAO is closed, and handler code 5 then requests the group members.
        SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                ContactsResponse mContactsResponse = new ContactsResponse();
                mContactsResponse.parseJson(response);
                final List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>();
                mContacts.addAll(mContactsResponse.getContactsInfoVOs());
                if (mContacts.size() > 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveContactToDB(mContacts);
                            mContactsDao.close();
                            Message msg = new Message();
                            msg.what = 5;
                            mHandler.sendMessage(msg);
                        }
                    }).start();

                } else {
                    // With no contacts returned, only a "没有数据" toast is shown, and the member
                    // request is never sent from this path.
                    Toast.makeText(GroupMemberActivity.this, "没有数据", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
            }

            @Override
            public void onFinish() {
            }
        });
    }

    /**
     * Writes one contact row per entry on the caller's thread; getContactData calls it from a
     * worker thread.
     */
    private void saveContactToDB(List<ContactsInfoVO> mContacts) {
        int count = mContacts.size();
        for (int i = 0; i < count; i++) {
            ContactsInfoVO mInfoVO = mContacts.get(i);
            mContactsDao.add(mInfoVO.getUserId(), mInfoVO.getUserName(), mInfoVO.getRelation(), mInfoVO.getPos(), mInfoVO.getMobilephone(), mInfoVO.getGender(), mInfoVO.getEmail(), mInfoVO.getDeptInfos(), mInfoVO.getAvatarUrl(), mInfoVO.getSortLetters());
        }
    }

    /**
     * 拼音比较器
     */
    private class PinyinComparator implements Comparator<GroupMemberVO> {

        /**
         * Ordering by sort letter: equal letters give 0, "@" goes before everything and "#" after
         * everything, and other letters use String order. For example, "@" vs "A" gives -1, "B" vs
         * "#" gives -1, and "C" vs "A" gives a positive value.
         */
        public int compare(GroupMemberVO info1, GroupMemberVO info2) {
            if (info1.getSortLetters().equals(info2.getSortLetters())) {
                return 0;
            } else if (info1.getSortLetters().equals("@") || info2.getSortLetters().equals("#")) {
                return -1;
            } else if (info1.getSortLetters().equals("#") || info2.getSortLetters().equals("@")) {
                return 1;
            } else {
                return info1.getSortLetters().compareTo(info2.getSortLetters());
            }
        }
    }
}
