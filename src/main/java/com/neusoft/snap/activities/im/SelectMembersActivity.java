/*
 * Lets the user pick people from an alphabetised, sectioned list of their friends, with the picks
 * kept in a bottom bar and in a userId-to-selected map that colours each row's icon. On create,
 * friends are read from the local database on a worker thread while the same list is requested
 * from the server. The server copy replaces the in-memory list, is written back to the database,
 * and reaches the screen through handler message 1. Typing in the search box runs a remote search
 * whose hits replace the shown list, and clearing it restores the full friend list. Header rows
 * open department pickers for a result that replaces the current selection, and a group-change
 * subscription turns dissolve and member events into a dialog.
 */
package com.neusoft.snap.activities.im;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.department.MyDeptListActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.PinyinComparator;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.DeptVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the four header rows, which onClick tells apart by view id.
 */
public class SelectMembersActivity extends NmafFragmentActivity implements OnClickListener {

    /**
     * Used for every picker started from this screen; onActivityResult only takes a result that
     * carries this code together with RESULT_OK.
     */
    public static final int ACTIVITY_REQ_CODE_GET_MEMBERS = 10;

    private PinnedHeaderListView mPinnedHeaderListView;
    private SearchEditText mSearchEditText;
    private SideBar sideBar;

    private ContactsDao mContactsDao;
    private PinyinComparator pinyinComparator;
    private TextView tvNofriends;
    private ContactsResponse mContactsResponse;
    private ContactAdapter mContactAdapter;

    Handler mHandler;

    private String contactUrl = "colleague/all/obtain";
    /**
     * Full friend list behind the screen. Both the database load and the server load replace the
     * reference instead of refilling it, so an adapter built earlier keeps the old list until
     * message 1 builds a new one.
     */
    private List<ContactsInfoVO> mContacts = new ArrayList<>();
    private View mListViewHead;
    private RequestParams param;
    /**
     * Sorted section labels with "#" last, written by initSections and shared by the adapter and
     * the side bar. It starts empty, which is why getCountForSection guards for length zero.
     */
    private String[] sections = new String[0];

    /**
     * List behind the current view: a copy of mContacts when the search is empty, otherwise the
     * last search hits. The side bar computes its sections from it.
     */
    private List<ContactsInfoVO> filterList = new ArrayList<>();
    /**
     * Picked contacts in the order they were picked. It is passed to the sub-pickers under
     * "mySelectUserVOs" and to the save handler, and onActivityResult replaces it with the list a
     * picker returns.
     */
    private ArrayList<ContactsInfoVO> lstCurrentSelectMembers = new ArrayList<>();
    SelectMembersBottomView selectMembersBottom;

    /**
     * userId to selected flag, read by getItemView to choose the green or dark icon. New adapters
     * add false for ids they have not seen and never overwrite a true.
     */
    private HashMap<String, Boolean> mMap = new HashMap<>();

    private String organizationUrl = "dept/organizations";
    private List<DeptVO> rootDeptList = new ArrayList<>();
    private Map<String, List<DeptVO>> organizationMap = new HashMap<>();

    /**
     * Result counts from the last department requests; a count of exactly 1 sends the user
     * straight into that single department.
     */
    private int myDeptsCount = 0;
    private int myExternalDeptsCount = 0;

    /**
     * Account type of the logged-in user. With 1, the header shows only the contacts row, and the
     * friend and search lists are emptied before they are shown.
     */
    int type = 0;
    boolean isHasOuters = false;
    SnapTitleBar titleBar;
    boolean isAddFriendMode = false;
    boolean isDisplayOrganization = true;
    boolean isFriendChatOnly=false;

    /**
     * Checked before a database rewrite starts. The rewrite thread sets it false while it deletes
     * and re-adds, so a server response that arrives during that time skips its own rewrite.
     */
    private boolean isRefresh = true;

    /**
     * Selection size: set from the list size in initCurrentSelect, and raised or lowered by one in
     * toggleSelect.
     */
    private int count = 0;

    private ArrayList<String> excludeUserIds = null;

    DisplayImageOptions options = null;

    /**
     * Reads "myExcludeUserIds" from the intent once and caches it, falling back to an empty list,
     * so callers get a non-null list after the first call. getItemView uses these ids to lock
     * rows.
     */
    public ArrayList<String> getExcludeUserIds() {
        if (excludeUserIds == null) {
            excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
        }

        if (excludeUserIds == null) {
            excludeUserIds = new ArrayList<>();
        }
        return excludeUserIds;
    }

    private List<String> selectUserIds = new ArrayList<String>();

    /**
     * Ids that should start as selected; returns an empty list rather than null, so
     * initCurrentSelect can loop without checks.
     */
    public List<String> getSelectUserIds() {
        if (selectUserIds == null) {
            selectUserIds = getIntent().getStringArrayListExtra("mySelectUserIds");
        }
        if (selectUserIds == null) {
            selectUserIds = new ArrayList<String>();
        }
        return selectUserIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before anything else; it decides below whether friends load at all, and the adapter
        // reads it for every row.
        isAddFriendMode = SelectMembersUtils.isAddFriendMode(getIntent());
        setContentView(R.layout.activity_select_members);
        SelectMembersUtils.addToActivityStacks(this);
        // Created before any load starts, because both the database and server callbacks post to
        // this handler.
        mHandler = new MyHandler(this);
        mContactsDao = new ContactsDao(this);
        pinyinComparator = new PinyinComparator();
        initView();
        initListeners();
        // 使用DisplayImageOption.Builder()创建DisplayImageOptions
        options = new DisplayImageOptions.Builder()
                .showStubImage(0) // 设置图片在下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_portrait)// 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_portrait) // 设置图片加载/解码过程中错误时候显示的图片
                .cacheInMemory()// 设置下载的图片是否缓存在内存中
                .cacheOnDisc()// 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        // Built on the still-empty mContacts so the list and its header exist at once. options
        // must be built first because getItemView passes it to the image loader.
        mContactAdapter = new ContactAdapter(this, mContacts);
        mPinnedHeaderListView.setAdapter(mContactAdapter);
        selectMembersBottom.updateListView(lstCurrentSelectMembers);
        // In add-friend mode no friends load, so the list stays empty until a search fills it.
        if (!isAddFriendMode) {
            // Local copy first for a quick screen, then the server copy. The database result is
            // dropped if the server has already replaced mContacts.
            filledFriendsData();
            filledFriendsData(friendsUrl, true);
        }

        imProvider = ImProvider.getInstance();
        // Subscribes only while a group is being edited; onDestroy removes the handler under the
        // same condition.
        if (NMafStringUtils.isNotEmpty(SelectMembersUtils.getCurrentGroupID())) {
            currentGroupId = SelectMembersUtils.getCurrentGroupID();
            imProvider.addHandler(groupChangeHandler);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Setting the text to empty fires the TextWatcher, which runs filterData("") and shows the
        // full list again; nothing is reset when the box is already empty.
        String text = mSearchEditText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            mSearchEditText.setText("");
        }
    }

    /**
     * Optional title passed by the caller under "myTitle"; null keeps the layout's own title.
     */
    String getMyTitleFromIntent() {
        return getIntent().getStringExtra("myTitle");
    }

    /**
     * 初始化组件
     */
    private void initView() {

        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);

        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCancel();
            }
        });

        String title = getMyTitleFromIntent();
        if (title != null) {
            titleBar.setTitle(title);
        }

        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.addgroupmember_list);
        mSearchEditText = (SearchEditText) findViewById(R.id.addgroupmem_filter_edit);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
        if (lstCurrentSelectMembers != null && lstCurrentSelectMembers.size() > 0) {
            selectMembersBottom.updateListView(lstCurrentSelectMembers);
        }
        tvNofriends = (TextView) findViewById(R.id.title_layout_no_groupmember);
        // Inflated without a parent so refreshContactsList can detach it during a search and
        // attach it again afterwards.
        mListViewHead = LayoutInflater.from(getActivity()).inflate(R.layout.select_members_listview_head, null);
        View vgContactTip = mListViewHead.findViewById(R.id.contact_tip);
        //我的单位
        View vgMyDept = mListViewHead.findViewById(R.id.ll_dept);
        vgMyDept.setOnClickListener(this);
        //组织架构
        View vgOrgization = mListViewHead.findViewById(R.id.ll_group);
        vgOrgization.setOnClickListener(this);
        //外部单位
        View vgExternalDept = mListViewHead.findViewById(R.id.ll_external);
        vgExternalDept.setOnClickListener(this);
        //通讯录
        View vgContact = mListViewHead.findViewById(R.id.ll_contact);
        vgContact.setOnClickListener(this);
        //线条
        View spliterLineDept = mListViewHead.findViewById(R.id.spliter_line_dept);
        View spliterLineGroup = mListViewHead.findViewById(R.id.spliter_line_group);
        TextView view1 = (TextView) mListViewHead.findViewById(R.id.ll_external_name);


        // These four user flags alone decide which header rows show below.
        type = UserProfileManager.getInstance().getCurrentUserInfo().getType();
        isHasOuters = UserProfileManager.getInstance().getCurrentUserInfo().isHasOuters();
        isDisplayOrganization = UserProfileManager.getInstance().isDisplayOrganization();
        isFriendChatOnly = UserProfileManager.getInstance().isFriendChatOnly();

        // Rows shown: nothing when organisations are hidden or chat is friends-only; only the
        // contacts row for type 1; my unit, organisation and external units when the user has
        // outside units; otherwise my unit and organisation.
        if (isDisplayOrganization) {
            if (isFriendChatOnly) {
                vgContactTip.setVisibility(View.GONE);
                vgMyDept.setVisibility(View.GONE);
                vgOrgization.setVisibility(View.GONE);
                vgExternalDept.setVisibility(View.GONE);
                vgContact.setVisibility(View.GONE);
                spliterLineDept.setVisibility(View.GONE);
                spliterLineGroup.setVisibility(View.GONE);

            } else if (type == 1) {
                //-----只显示“通讯录”
                vgMyDept.setVisibility(View.GONE);
                vgOrgization.setVisibility(View.GONE);
                vgExternalDept.setVisibility(View.GONE);
                vgContact.setVisibility(View.VISIBLE);
                spliterLineDept.setVisibility(View.GONE);
                spliterLineGroup.setVisibility(View.GONE);
            } else {
                if (isHasOuters) {
                    //-----显示“我的所在单位”、“组织架构”、“外部单位”
                    vgMyDept.setVisibility(View.VISIBLE);
                    vgOrgization.setVisibility(View.VISIBLE);
                    vgExternalDept.setVisibility(View.VISIBLE);
                    vgContact.setVisibility(View.GONE);
                } else {
                    //-----显示“我的所在单位”、“组织架构”
                    vgMyDept.setVisibility(View.VISIBLE);
                    vgOrgization.setVisibility(View.VISIBLE);
                    vgExternalDept.setVisibility(View.GONE);
                    vgContact.setVisibility(View.GONE);
                    spliterLineGroup.setVisibility(View.GONE);
                }
            }
        } else {
            vgContactTip.setVisibility(View.GONE);
            vgMyDept.setVisibility(View.GONE);
            vgOrgization.setVisibility(View.GONE);
            vgExternalDept.setVisibility(View.GONE);
            vgContact.setVisibility(View.GONE);
            spliterLineDept.setVisibility(View.GONE);
            spliterLineGroup.setVisibility(View.GONE);
        }

        vgOrgization.setOnClickListener(this);
        // Added exactly once here. refreshContactsList later checks getHeaderViewsCount to add or
        // remove it, so there is never a second copy.
        mPinnedHeaderListView.addHeaderView(mListViewHead);
    }

    private void initListeners() {
        selectMembersBottom.setSaveButtonOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw-type step hands the same selection list, without copying, to a helper
                // that takes SelectBaseVO elements.
                ArrayList list = lstCurrentSelectMembers;
                ArrayList<SelectBaseVO> list1 = list;
                SelectMembersUtils.doOnSaveBtnClick(getActivity(), list1, selectMembersBottom);
            }
        });

        // Tapping a chip in the bottom bar deselects that person. The flag is cleared before the
        // list refresh so the row icon turns dark, and the chip is then removed by object from the
        // selection.
        final StretchedListView.OnItemClickListener mListener = new StretchedListView.OnItemClickListener() {
            @Override
            public void onItemClick(StretchedListView parent, View view, int position, long id) {
                mMap.put(lstCurrentSelectMembers.get(position).getUserId(), false);
                mContactAdapter.notifyDataSetChanged();
                lstCurrentSelectMembers.remove(lstCurrentSelectMembers.get(position));
                selectMembersBottom.updateListView(lstCurrentSelectMembers);
            }
        };

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {

                // Rebuilds sections from filterList, finds the touched label, then adds each
                // earlier section's item count plus one for its header to get a flat list
                // position. Example: with sections A(3 items), B, #, touching B gives 3 + 1 = 4. A
                // letter that has no section leaves the list where it is.
                if (mContactAdapter != null) {
                    initSections(filterList);
                    int position = 0;
                    boolean existFlag = false;
                    for (int i = 0; i < sections.length; i++) {
                        if (s.equals(sections[i])) {
                            position = i;
                            existFlag = true;
                        }
                    }

                    int count = 0;
                    for (int i = 0; i < position; i++) {
                        count += mContactAdapter.getCountForSection(i) + 1;
                    }
                    if (existFlag) {
                        mPinnedHeaderListView.setSelection(count);
                    }
                }
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text starts a remote search. Empty text hides the no-result label
                // and restores the full list.
                if (!TextUtils.isEmpty(s)) {
                    filterData(s.toString());
                } else {
                    tvNofriends.setVisibility(View.GONE);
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
        selectMembersBottom.setOnItemClickListener(mListener);
    }

    /**
     * Loads the full list from a given path. Code "0" refills mContacts in place, copies it to
     * filterList, computes sections, sorts, and applies the preselection; any other code shows the
     * server's msg as a toast.
     */
    private void getContacts(String url) {
        SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if ("0".equals(code)) {
                        mContactsResponse = new ContactsResponse();
                        mContactsResponse.parseJson(response);

                        mContacts.clear();
                        mContacts.addAll(mContactsResponse.getContactsInfoVOs());
                        filterList.clear();
                        filterList.addAll(mContacts);
                        // Sections are computed before sorting, which is fine because initSections
                        // sorts its own labels.
                        initSections(mContacts);
                        Collections.sort(mContacts, pinyinComparator);
                        initCurrentSelect();
                        selectMembersBottom.refreshDataList();
                        // For type 1 the list is emptied after the preselection has already picked
                        // its members, so only the selection survives.
                        if (type == 1) {
                            mContacts.clear();
                        }
                        mContactAdapter = new ContactAdapter(SelectMembersActivity.this, mContacts);
                        mPinnedHeaderListView.setAdapter(mContactAdapter);
                        selectMembersBottom.updateListView(lstCurrentSelectMembers);
                    } else {
                        SnapToast.showToast(getActivity(), msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    /**
     * Reads cached friends on a worker thread and hands them to the main thread, where they are
     * used only if no newer list has arrived.
     */
    private void filledFriendsData() {
        // Emptied in place, so an adapter already bound to this list shows nothing until the new
        // one is built.
        if (mContacts.size() > 0) {
            mContacts.clear();
        }
        // The server callback assigns a new list to mContacts, so a changed reference here means
        // the database result is stale.
        final List<ContactsInfoVO> current = mContacts;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The database is read on a worker thread. The mContacts reference is replaced on
                // the main thread, unless the server list has already replaced it. The adapter is
                // rebuilt later on the main thread when message 1 is handled.
                final List<ContactsInfoVO> dbFriends = SnapDBManager.getInstance(getActivity().getApplicationContext()).getAllFriends();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mContacts != current) {
                            return;
                        }
                        mContacts = dbFriends;
                        // Runs on the main thread, where it adds preselected ids found in the
                        // cached list to the selection.
                        initCurrentSelect();
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                });
            }
        }).start();
    }

    private String friendsUrl = "friend/all/obtain";

    /**
     * Fetches the current user's friends from the main service URL plus the given path, then
     * parses, sorts and shows them and caches them in the database. Nothing happens on a non-"0"
     * code or on failure, so the cached list stays on screen.
     */
    private void filledFriendsData(String url, final boolean flag) {
        RequestParams params = new RequestParams();
        String userId = UserProfileManager.getInstance().getCurrentUserId();
        params.put("userId", userId);
        String friendListUrl = UrlConstant.getMainUrls() + url;
        SnapHttpClient.getDirect(friendListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (flag) {

                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    String code = response.getString("code");
                    String msg = response.getString("msg");
                    if ("0".equals(code)) {
                        List<ContactsInfoVO> friendList = new ArrayList<>();
                        JSONArray friendArray = MyJsonUtils.getJSONArray(response, "friends");
                        for (int i = 0; i < friendArray.length(); i++) {
                            JSONObject jsonObject = friendArray.getJSONObject(i);
                            //-------解析-------------------------------------begin-
                            ContactsInfoVO friendContactVO = new ContactsInfoVO();
                            String userId = MyJsonUtils.getString(jsonObject, "userId");
                            String userName = MyJsonUtils.getString(jsonObject, "userName");
                            String relation = MyJsonUtils.getString(jsonObject, "relation");
                            // Section label is the uppercased first letter of the name's pinyin.
                            // If that is A to Z it is used, otherwise "#"; an empty name also
                            // gives "#". Example: a pinyin starting "z" files under "Z", one
                            // starting "3" under "#".
                            String sort = "";
                            if (NMafStringUtils.isNotEmpty(userName)) {
                                sort = ChineseToPinyin.getPingYin(userName).substring(0, 1).toUpperCase();
                            }
                            if (sort.matches("[A-Z]")) {
                                friendContactVO.setSortLetters(sort.toUpperCase());
                            } else {
                                friendContactVO.setSortLetters("#");
                            }
                            friendContactVO.setUserId(userId);
                            friendContactVO.setUserName(userName);
                            friendContactVO.setRelation(relation);
                            // Missing numeric fields become 0 and missing flags become false.
                            friendContactVO.setVp(MyJsonUtils.getInt(jsonObject, "vp", 0));
                            friendContactVO.setGender(MyJsonUtils.getString(jsonObject, "gender"));
                            friendContactVO.setDeptInfos(MyJsonUtils.getString(jsonObject, "deptInfos"));
                            friendContactVO.setPos(MyJsonUtils.getString(jsonObject, "pos"));
                            friendContactVO.setTelephone(MyJsonUtils.getString(jsonObject, "telephone"));
                            friendContactVO.setMobilephone(MyJsonUtils.getString(jsonObject, "mobilephone"));
                            friendContactVO.setEmail(MyJsonUtils.getString(jsonObject, "email"));
                            friendContactVO.setWorkPlace(MyJsonUtils.getString(jsonObject, "workPlace"));
                            friendContactVO.setBirthday(MyJsonUtils.getString(jsonObject, "birthday"));
                            friendContactVO.setType(MyJsonUtils.getInt(jsonObject, "type", 0));
                            friendContactVO.setStaffId(MyJsonUtils.getString(jsonObject, "staffId"));
                            friendContactVO.setHasOuters(MyJsonUtils.getBoolean(jsonObject, "hasOuters", false));
                            friendContactVO.setRegion(MyJsonUtils.getString(jsonObject, "region"));
                            friendContactVO.setAddress(MyJsonUtils.getString(jsonObject, "address"));
                            friendContactVO.setFax(MyJsonUtils.getString(jsonObject, "fax"));
                            friendContactVO.setIntroduce(MyJsonUtils.getString(jsonObject, "introduce"));
                            friendContactVO.setStarFriend(MyJsonUtils.getBoolean(jsonObject, "starFriend", false));
                            friendContactVO.setAdminState(MyJsonUtils.getBoolean(jsonObject, "adminState", false));
                            //-------解析-------------------------------------end-
                            friendList.add(friendContactVO);
                        }
                        // mContacts and filterList are refilled with the same entries. filterList
                        // is what the side bar and an empty search read from. mContacts is a new
                        // list, as after the database load: the shown adapter keeps its own until
                        // message 1 rebuilds it.
                        mContacts = new ArrayList<>();
                        mContacts.addAll(friendList);
                        filterList.clear();
                        filterList.addAll(mContacts);
                        // Labels are taken before sorting; order doesn't matter here because
                        // initSections sorts them.
                        initSections(mContacts);
                        Collections.sort(mContacts, pinyinComparator);
                        initCurrentSelect();
                        selectMembersBottom.refreshDataList();
                        // Message 1 copies this list into filterList again and builds the adapter
                        // on the main thread.
                        Message msg1 = new Message();
                        msg1.what = 1;
                        mHandler.sendMessage(msg1);
                        if (isRefresh) {
                            // Snapshot for the worker thread, so the rewrite doesn't see the list
                            // emptied by message 1 for type 1 or changed later on screen.
                            final List<ContactsInfoVO> toSave = new ArrayList<>(mContacts);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    isRefresh = false;
                                    // Deletes and then re-adds, so the table ends up holding
                                    // exactly this response's friends.
                                    SnapDBManager.getInstance(getActivity().getApplicationContext()).deleteAllFriends();
                                    SnapDBManager.getInstance(getActivity().getApplicationContext()).batchAddContacts(toSave);
                                    isRefresh = true;
                                }
                            }).start();
                        }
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
            }
        });
    }

    /**
     * Reads every stored contact on a worker thread, assigns it to mContacts there, applies the
     * preselection, and asks the handler to show it with message 1.
     */
    private void getContacts() {
        if (mContacts.size() > 0) {
            mContacts.clear();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                mContacts = mContactsDao.getAllContacts();
                initCurrentSelect();
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Per-adapter flags, indexed [section][position], for rows whose user is excluded. The array
     * is sized by section count × whole list size, so every row index fits. It is rebuilt by each
     * new adapter and flags are only ever set to true.
     */
    private boolean[][] isGroupMem;

    /**
     * For each preselected id, adds the first contact in mContacts with that id to the selection
     * and marks it true in mMap. Ids with no matching contact are skipped. Nothing happens when
     * either list is empty. count ends as the selection size.
     */
    private void initCurrentSelect() {
        List<String> list = getSelectUserIds();
        if (mContacts != null && mContacts.size() > 0 && list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                for (ContactsInfoVO m : mContacts) {
                    if (m.getUserId().equals(list.get(i))) {
                        lstCurrentSelectMembers.add(m);
                        mMap.put(m.getUserId(), true);
                        break;
                    }
                }
                count = lstCurrentSelectMembers.size();
            }
        }
    }

    /**
     * Row views looked up once per inflated row and kept in its tag for reuse.
     */
    private class ViewHolder {

        CircleImageView civ;
        TextView tvName;
        ImageView ivAddMem;
    }

    /**
     * Groups its list by sort label into the shared sections. Each row lookup filters the whole
     * list for the row's label and indexes into the result, so lookups cost a full scan.
     */
    private final class ContactAdapter extends SectionedBaseAdapter implements SectionIndexer {
        private Context mContext;
        private List<ContactsInfoVO> mContactsInfoVOs;

        /**
         * Contact most recently bound by getItemView; click handlers look contacts up again by
         * section and position instead of reading this field.
         */
        private ContactsInfoVO mContactsInfoVO = null;

        public ContactAdapter(Context mContext, List<ContactsInfoVO> mContactsInfoVOs) {
            this.mContext = mContext;
            this.mContactsInfoVOs = mContactsInfoVOs;
            // Overwrites the shared sections from this list, so section indices always match this
            // adapter.
            initSections(mContactsInfoVOs);

            isGroupMem = new boolean[sections.length][mContactsInfoVOs.size()];

            // Seeds every id as unselected unless it already has a flag, which keeps earlier picks
            // green. It also lets toggleSelect unbox the flag without a null check.
            for (int i = 0, j = mContactsInfoVOs.size(); i < j; i++) {
                if (!mMap.containsKey(mContactsInfoVOs.get(i).getUserId())) {
                    mMap.put(mContactsInfoVOs.get(i).getUserId(), false);
                }
            }
        }

        /**
         * Switches to another list and recomputes the shared sections before redrawing, so the
         * counts match the new list.
         */
        public void updateListView(List<ContactsInfoVO> mContactsInfoVOs) {
            this.mContactsInfoVOs = mContactsInfoVOs;
            initSections(this.mContactsInfoVOs);
            notifyDataSetChanged();
        }

        /**
         * Returns the position, not the contact; rows are resolved through getContactBySortLetter.
         */
        @Override
        public Object getItem(int section, int position) {
            return position;
        }

        @Override
        public long getItemId(int section, int position) {
            return position;
        }

        @Override
        public int getSectionCount() {
            return sections.length;
        }

        @Override
        public int getCountForSection(int section) {
            // Counts contacts whose label equals this section's. The length guard covers the empty
            // initial array; after initSections there is always a "#" section, which may have zero
            // items.
            return sections.length > 0 ? getContactBySortLetter(mContactsInfoVOs, sections[section]).size() : 0;
        }

        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.addgroupmem_layout_item, null);
                mViewHolder.civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
                mViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
                mViewHolder.ivAddMem = (ImageView) convertView.findViewById(R.id.iv_addmem);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            // Filters the list to this section's label and takes the position-th entry, matching
            // the order of getCountForSection.
            mContactsInfoVO = getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position);
            ImageLoader.getInstance().displayImage(UrlConstant.getUserAvatarUrlMiddle(mContactsInfoVO.getUserId()), mViewHolder.civ, options);
            mViewHolder.tvName.setText(mContactsInfoVO.getUserName());

            // A row whose user is excluded is flagged; the flag stays for the life of this
            // adapter.
            List<String> list = getExcludeUserIds();
            for (int s = 0; s < list.size(); s++) {
                if (mContactsInfoVO.getUserId().equals(list.get(s))) {
                    isGroupMem[section][position] = true;
                }
            }
            // Excluded rows get the locked icon and lose their row click.
            if (isGroupMem[section][position]) {
                mViewHolder.ivAddMem.setVisibility(View.VISIBLE);
                mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_noselect);
                convertView.setOnClickListener(null);
            } else {
                mViewHolder.ivAddMem.setVisibility(View.VISIBLE);
                // A missing map entry counts as unselected, so the Boolean is never unboxed from
                // null.
                if (mMap != null && mContactsInfoVO != null &&
                        mMap.get(mContactsInfoVO.getUserId()) != null && mMap.get(mContactsInfoVO.getUserId())) {
                    mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_green);
                } else {
                    mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
                }
                // Icon and row both toggle. The row passes the icon view so the drawable change
                // lands on the icon.
                mViewHolder.ivAddMem.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        toggleSelect(v, section, position);
                    }
                });
                final View addMem = mViewHolder.ivAddMem;
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        toggleSelect(addMem, section, position);
                    }
                });
            }


            // In add-friend mode the icon is hidden and a row tap opens that person's detail page
            // through toggleSelect.
            if (isAddFriendMode) {
                mViewHolder.ivAddMem.setVisibility(View.GONE);
                final View addMem = mViewHolder.ivAddMem;
                convertView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        toggleSelect(addMem, section, position);
                    }
                });
            }
            return convertView;
        }

        /**
         * Three modes. Add-friend opens the contact's detail page. Single-select marks the icon
         * green and hands the contact to the registered listener, without changing mMap or the
         * selection. Otherwise the map flag is flipped, and the contact is appended to or removed
         * from the selection before the bottom bar refreshes. Example: an unselected contact at
         * section "B", position 0 turns green, maps true, is appended, and count goes up by 1.
         */
        public void toggleSelect(View v, final int section, final int position) {
            if (isAddFriendMode) {
                ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();
                ContactsInfoVO vo = getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position);
                info.setUserId(vo.getUserId());
                ContactUtils.goToContactDetailInfoPage(mContext, info);
            } else if (SelectMembersUtils.isSingleSelect(getIntent())) {
                ContactsInfoVO vo = getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position);
                v.setBackgroundResource(R.drawable.addmem_green);
                SelectMembersUtils.invokeListener(vo);
            } else if (mMap.get(getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position).getUserId())) {
                v.setBackgroundResource(R.drawable.addmem_dark);
                mMap.put(getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position).getUserId(), false);
                lstCurrentSelectMembers.remove(getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position));
                count--;
                selectMembersBottom.updateListView(lstCurrentSelectMembers);

            } else {
                v.setBackgroundResource(R.drawable.addmem_green);
                mMap.put(getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position).getUserId(), true);
                lstCurrentSelectMembers.add(getContactBySortLetter(mContactsInfoVOs, sections[section]).get(position));
                count++;
                selectMembersBottom.updateListView(lstCurrentSelectMembers);
            }
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            View view;
            // Sections with no items, such as a "#" no one falls under, get the empty header
            // layout so no bare letter shows. A new view is inflated on each call.
            if (getCountForSection(section) > 0) {
                view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_head, null);
                TextView tvGroupHeadName = (TextView) view.findViewById(R.id.group_head_name);

                tvGroupHeadName.setText(sections[section]);
            } else {
                view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_null_head, null);
            }
            return view;
        }

        @Override
        public Object[] getSections() {
            // Returns null, so callers get no section labels from this adapter.
            return null;
        }

        @Override
        public int getPositionForSection(int section) {
            // Walks the first getCountForSection(section) entries of the whole list and returns
            // the index of the first whose uppercased first sort character has the char code equal
            // to section, or -1.
            for (int i = 0; i < getCountForSection(section); i++) {
                String sortStr = mContactsInfoVOs.get(i).getSortLetters();
                char firstChar = sortStr.toUpperCase().charAt(0);
                if (firstChar == section) {
                    return i;
                }
            }
            return -1;
        }
    }


    /**
     * Turns the distinct sort labels of a list into the shared sections: letters in natural string
     * order, then "#" last. Example: labels B, #, A, B give ["A", "B", "#"]. "#" is appended even
     * when no contact uses it, so an empty list yields ["#"].
     */
    private void initSections(List<ContactsInfoVO> mContactsInfoVOs) {

        // Only the keys are used, for deduplication; the stored index is never read.
        HashMap<String, Integer> alphaIndexer = new HashMap<>();

        for (int i = 0, j = mContactsInfoVOs.size(); i < j; i++) {
            ContactsInfoVO mDeptMember = mContactsInfoVOs.get(i);
            String firstChar;
            firstChar = mDeptMember.getSortLetters();
            alphaIndexer.put(firstChar, i);
        }

        Set<String> keys = alphaIndexer.keySet();

        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<>();

        while (it.hasNext()) {
            String s = it.next();
            if (!s.equals("#")) {
                keyList.add(s);
            }
        }

        Collections.sort(keyList);
        sections = new String[keyList.size() + 1];
        keyList.toArray(sections);
        sections[sections.length - 1] = "#";

    }

    /**
     * Rebuilds the list on the UI thread, since search callbacks may call it. The header shows
     * only while the search is empty, and the no-result label shows only for a non-empty search
     * with no hits.
     */
    public void refreshContactsList(final String searchStr, final List<ContactsInfoVO> listContact) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(searchStr)) {
                    if (mPinnedHeaderListView.getHeaderViewsCount() == 0) {
                        mPinnedHeaderListView.addHeaderView(mListViewHead);
                    }
                } else {
                    if (mPinnedHeaderListView.getHeaderViewsCount() > 0) {
                        mPinnedHeaderListView.removeHeaderView(mListViewHead);
                    }
                }

                // The passed list is filterList at every call site, so for type 1 the hits are
                // emptied too.
                if (type == 1) {
                    listContact.clear();
                }
                // A new adapter resets isGroupMem and recomputes sections from this list, which is
                // why no old adapter is reused.
                mContactAdapter = new ContactAdapter(SelectMembersActivity.this, listContact);
                mPinnedHeaderListView.setAdapter(mContactAdapter);
                if (!TextUtils.isEmpty(searchStr) && listContact.size() == 0) {
                    tvNofriends.setVisibility(View.VISIBLE);
                } else {
                    tvNofriends.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Empty text shows a copy of mContacts. Other text replaces filterList with server hits, using
     * the add-friend or general search URL, or the friend search when chat is friends-only.
     */
    private void filterData(final String filterStr) {
        if (TextUtils.isEmpty(filterStr)) {
            filterList.clear();
            filterList.addAll(mContacts);
            if (mContactAdapter != null) {
                refreshContactsList(filterStr, filterList);
            }
            tvNofriends.setVisibility(View.GONE);
        } else {

            // 搜索参数
            param = new RequestParams();
            String url = "";
            if (isAddFriendMode) {
                url = UrlConstant.getImSearchUrl();
                param.put("q", filterStr);
                // Changes on every request, so two identical searches never share a URL.
                param.put("_", "" + System.currentTimeMillis());
            } else if (UserProfileManager.getInstance().isFriendChatOnly()) {
                url = UrlConstant.getSearchFriendUrl();
                param.put("q", filterStr);
            } else {
                url = UrlConstant.getImSearchUrl();
                param.put("q", filterStr);
                param.put("_", "" + System.currentTimeMillis());
            }
            SnapHttpClient.getIntent(url, param, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    // Cleared first, so a response that fails halfway shows only the hits parsed
                    // before the error.
                    filterList.clear();
                    try {
                        String code = response.getString("code");
                        // A non-"0" code leaves filterList empty without rebuilding the list.
                        if ("0".equals(code)) {
                            JSONArray mJsonArray = response.getJSONArray("users");
                            for (int i = 0; i < mJsonArray.length(); i++) {
                                ContactsInfoVO mContactsInfoVO = new ContactsInfoVO();
                                JSONObject mObject = (JSONObject) mJsonArray.get(i);
                                String userId = mObject.getString("id");
                                mContactsInfoVO.setUserId(userId);
                                String userName = mObject.getString("name");
                                mContactsInfoVO.setUserName(userName);
                                String avatar = mObject.optString("avatar");
                                mContactsInfoVO.setAvatarUrl(avatar);

                                String sort = "";
                                if (NMafStringUtils.isNotEmpty(userName)) {
                                    // Same labelling rule as the friend list: pinyin initial A to
                                    // Z, otherwise "#".
                                    sort = ChineseToPinyin.getPingYin(userName).substring(0, 1).toUpperCase();
                                }
                                if (sort.matches("[A-Z]")) {
                                    mContactsInfoVO.setSortLetters(sort.toUpperCase());
                                } else {
                                    mContactsInfoVO.setSortLetters("#");
                                }
                                filterList.add(mContactsInfoVO);
                            }
                            if (mContactAdapter != null) {
                                refreshContactsList(filterStr, filterList);
                            }

                            if (filterList.size() == 0) {
                                tvNofriends.setVisibility(View.VISIBLE);
                            } else {
                                tvNofriends.setVisibility(View.GONE);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (mContactAdapter != null) {
                            refreshContactsList(filterStr, filterList);
                        }
                        SnapToast.showToast(getActivity(), R.string.request_error);
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(SelectMembersActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFinish() {
                    hideLoading();
                }
            });
        }
    }

    /**
     * Returns a new list of the entries whose label equals sortLetter, in list order. sortLetter
     * must be non-null; callers pass section labels.
     */
    private List<ContactsInfoVO> getContactBySortLetter(List<ContactsInfoVO> mList, String sortLetter) {
        List<ContactsInfoVO> contactsInfoVOs = new ArrayList<>();
        for (int i = 0, j = mList.size(); i < j; i++) {
            if (sortLetter.equals(mList.get(i).getSortLetters())) {
                contactsInfoVOs.add(mList.get(i));
            }
        }
        return contactsInfoVOs;
    }

    /**
     * Asks for the user's own departments. Exactly one department opens the organisation list at
     * that department. Any other count, including zero, opens the department list. Add-friend mode
     * starts it without waiting for a result; select mode passes the current selection and waits
     * for a result.
     */
    public void loadMydeptsData() {
        RequestParams params = new RequestParams();
        String url = "dept/mydepts";
        SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Any error here, such as a missing "result", is only logged, so the tap does
                // nothing.
                try {
                    JSONArray organizationsArray = MyJsonUtils.getJSONArray(response, "result");
                    myDeptsCount = organizationsArray.length();
                    if (myDeptsCount == 1) {
                        String deptId = MyJsonUtils.getString(organizationsArray.getJSONObject(0), "deptId");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OrganizationListActivity.class);
                        intent.putExtra("deptId", deptId);
                        if (isAddFriendMode) {
                            SelectMembersUtils.setAddFriendMode(intent);
                        } else {
                            SelectMembersUtils.setSelectMemberMode(intent);
                        }
                        SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
                        startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
                    } else if (isAddFriendMode) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MyDeptListActivity.class);
                        SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
                        SelectMembersUtils.setAddFriendMode(intent);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), MyDeptListActivity.class);
                        SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
                        SelectMembersUtils.setSelectMemberMode(intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
                        startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                if (getActivity() != null) {
                    SnapToast.showToast(getActivity(), R.string.request_error);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Same single-versus-list rule for outside units. Both targets run in select mode with the
     * current selection and report back through onActivityResult.
     */
    public void loadExternalDeptsData() {
        RequestParams params = new RequestParams();
        String url = "dept/outer";
        SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    JSONArray organizationsArray = MyJsonUtils.getJSONArray(response, "result");
                    myExternalDeptsCount = organizationsArray.length();
                    if (myExternalDeptsCount == 1) {
                        String deptId = MyJsonUtils.getString(organizationsArray.getJSONObject(0), "deptId");
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), OrganizationListActivity.class);
                        intent.putExtra("deptId", deptId);
                        SelectMembersUtils.setSelectMemberMode(intent);
                        SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
                        startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), ExternalDeptsActivity.class);
                        SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
                        SelectMembersUtils.setSelectMemberMode(intent);
                        intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
                        startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                if (getActivity() != null) {
                    SnapToast.showToast(getActivity(), R.string.request_error);
                }
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Header rows. My unit loads first to choose its target; organisation opens at the root with
     * an empty deptId; external units and contacts both open the outside-unit list. Each passes
     * mode, common extras and the current selection.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ll_dept) {
            loadMydeptsData();
        } else if (id == R.id.ll_group) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), OrganizationListActivity.class);
            intent.putExtra("deptId", "");
            if (isAddFriendMode) {
                SelectMembersUtils.setAddFriendMode(intent);
            } else {
                SelectMembersUtils.setSelectMemberMode(intent);
            }
            SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
            intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
            startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
        } else if (id == R.id.ll_external) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExternalDeptsActivity.class);
            if (isAddFriendMode) {
                SelectMembersUtils.setAddFriendMode(intent);
            } else {
                SelectMembersUtils.setSelectMemberMode(intent);
            }
            SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
            intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
            startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
        } else if (id == R.id.ll_contact) {
            // 点击通讯录
            Intent intent = new Intent();
            intent.setClass(getActivity(), ExternalDeptsActivity.class);
            if (isAddFriendMode) {
                SelectMembersUtils.setAddFriendMode(intent);
            } else {
                SelectMembersUtils.setSelectMemberMode(intent);
            }
            SelectMembersUtils.copyCommonExtraData(getIntent(), intent);
            intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
            startActivityForResult(intent, ACTIVITY_REQ_CODE_GET_MEMBERS);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from one of this screen's pickers replaces the selection; a
        // cancel keeps it.
        if (requestCode == ACTIVITY_REQ_CODE_GET_MEMBERS && resultCode == RESULT_OK) {
            lstCurrentSelectMembers = data.getParcelableArrayListExtra("mySelectUserVOs");
            selectMembersBottom.updateListView(lstCurrentSelectMembers);
            if (lstCurrentSelectMembers != null) {
                // Every known id becomes true exactly when it is in the returned list, so picks
                // made or undone in the sub-picker show here. Example: {a:true, b:false} with
                // returned [b] becomes {a:false, b:true}. Ids not yet in the map are left to
                // getItemView, which treats them as unselected.
                Iterator<Map.Entry<String, Boolean>> iter = mMap.entrySet().iterator();
                while (iter.hasNext()) {
                    boolean find = false;
                    Map.Entry<String, Boolean> entry = iter.next();
                    String key = entry.getKey();
                    for (ContactsInfoVO info : lstCurrentSelectMembers) {
                        if (key.equals(info.getUserId())) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        // put on a key that is already present doesn't change the map's structure,
                        // so the entry iterator stays valid.
                        mMap.put(key, true);
                    } else {
                        mMap.put(key, false);
                    }
                }
                mContactAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, then doCancel sets the cancelled result and
        // finishes.
        super.onBackPressed();
        doCancel();
    }

    /**
     * Handles work posted from worker threads and the IM callback on the main thread; nothing runs
     * once the weakly held activity is gone.
     */
    class MyHandler extends Handler {
        WeakReference<SelectMembersActivity> ins;

        MyHandler(SelectMembersActivity activity) {
            ins = new WeakReference<SelectMembersActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SelectMembersActivity acy = ins.get();
            if (acy != null) {
                if (msg.what == 1) {
                    // An empty list keeps the current adapter, so a late empty load doesn't wipe
                    // the screen. filterList is copied before sorting and before the type 1 clear,
                    // so the side bar still sees the entries.
                    if (mContacts.size() > 0) {
                        filterList.clear();
                        filterList.addAll(mContacts);
                        Collections.sort(mContacts, pinyinComparator);
                        if (type == 1) {
                            mContacts.clear();
                        }
                        mContactAdapter = new ContactAdapter(SelectMembersActivity.this, mContacts);
                        mPinnedHeaderListView.setAdapter(mContactAdapter);
                        selectMembersBottom.refreshDataList();
                    }
                } else if (msg.what == 2) {
                    back();
                } else if (msg.what == 3) {
                    // Opens the group chat named in the message data. The current-chat globals are
                    // set before start, and the group's unread count is reset if the IM list holds
                    // it, before this screen finishes.
                    String groupId = msg.getData().getString("groupId");
                    Intent intent = new Intent();
                    intent.setClass(SelectMembersActivity.this, TalkGroupChatActivity.class);
                    intent.putExtra("discussionGroupId", groupId);
                    intent.putExtra("name", msg.getData().getString("groupName"));
                    intent.putExtra("creatorId", msg.getData().getString("creatorId"));
                    ImFragment.CURRENT_CHAT_USERID = groupId;
                    ImFragment.CURRENT_CHAT_TYPE = "group";
                    startActivity(intent);

                    ReceivedMessageBodyBean groupBean = ImListUtil.isExistGroup(groupId, ImFragment.getContactsMap());
                    if (groupBean != null) {
                        groupBean.setNewMsgCtr(0);
                        ImFragment.resetListStatic();
                    }
                    finish();
                } else if (msg.what == 6) {
                    // Group-change text from groupChangeHandler, shown here because that callback
                    // only posts it.
                    String contentText = (String) msg.obj;
                    showGroupChangeInfoDialog(contentText);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the condition used to subscribe in onCreate, then drops the selection listener
        // and the activity stack.
        if (NMafStringUtils.isNotEmpty(currentGroupId)) {
            imProvider.removeHandler(groupChangeHandler);
        }
        SelectMembersUtils.setCurrentSelectListener(null);
        SelectMembersUtils.clearActivityStacks();
        super.onDestroy();
    }

    private String currentGroupId = "";

    private ImProvider imProvider;

    /**
     * Watches change events for the group being edited, on the topic built from the group-change
     * prefix and the group id.
     */
    private IMessageHandler groupChangeHandler = new IMessageHandler() {
        @Override
        public String unSub() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + currentGroupId;
        }

        @Override
        public void handlMessage(String message) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
            // Messages for any other topic are ignored.
            if (message.getDestination().equals(
                    Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + currentGroupId)) {
                String type = message.getData().getType();
                String value = message.getData().getValue();

                // A dissolved group, a removed user or a changed membership each posts a dialog
                // text as message 6; removal of the logged-in user gets its own text. A name
                // change posts nothing.
                if (type.equals("dissolved")) {

                    String contentText = getString(R.string.title_group_dissolved);
                    Message msg = mHandler.obtainMessage(6, contentText);
                    mHandler.sendMessage(msg);


                } else if (type.equals("user")) {
                    String contentText;
                    if (NMafStringUtils.isEmpty(value)) {
                        contentText = getString(R.string.title_group_member_changed);
                    } else if (ContactUtils.isCurrentLoginedUser(value)) {
                        contentText = getString(R.string.title_group_removed);
                    } else {
                        contentText = getString(R.string.title_group_member_changed);
                    }
                    Message msg = mHandler.obtainMessage(6, contentText);
                    mHandler.sendMessage(msg);
                } else if (type.equals("name")) {
                    if (!value.isEmpty()) {
                    }
                }
            }
        }
    };

    /**
     * Reports a cancel, so the caller's result handling sees no new selection.
     */
    private void doCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

}
