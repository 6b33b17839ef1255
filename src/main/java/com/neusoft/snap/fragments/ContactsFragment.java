/*
 * Shows the contacts tab: a list of friends with a pinned letter header for each section, plus
 * header rows that lead to departments, groups, external organisations and pending friend
 * requests. onCreateView first publishes the friends cached in SnapDBManager, read on a worker
 * thread and handed to mHandler as message 1. It then requests the friend list from the server; a
 * successful reply is parsed into ContactsInfoVO objects, given sort letters, sorted, shown, and
 * written back to the cache. Typing in the search box sends the text to the IM search service, and
 * the results replace the list until the box is empty again. The shared state is mContacts (the
 * full list), filterList (the list on screen), sections, and mContactsAdapter, which the side bar
 * reads; initSearch is only called once a list has been published.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.im.GroupListActivity;
import com.neusoft.snap.adapters.ContactsAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.PinyinComparator;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.ptr.PtrDefaultHandler;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.views.ptr.PullToRefreshHeader;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.DeptVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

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
 * Also acts as the click listener for every header row, and passes itself to each ContactsAdapter
 * it creates.
 */
public class ContactsFragment extends NmafBaseFragment implements View.OnClickListener {
    /**
     * Root of the inflated layout; refreshContactsList builds every adapter with this view's
     * context.
     */
    public View mView;
    private PinnedHeaderListView mPinnedHeaderListView;
    private ContactsAdapter mContactsAdapter;
    /**
     * Full friend list and the source for an empty search. filledFriendsData() and filledData()
     * replace the reference from a worker thread, while the network callbacks clear and refill the
     * same list in place.
     */
    private List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>();
    private SearchEditText mSearchEditText;
    private String url = "colleague/all/obtain";
    /**
     * Relative path appended to UrlConstant.getMainUrls(); requested by onCreateView, by
     * pull-to-refresh and by the friend accept and delete event handlers.
     */
    private String friendsUrl = "friend/all/obtain";
    private ContactsResponse mContactsResponse;
    private SideBar sideBar;
    /**
     * Sorted section letters with "#" always last; it starts empty, so side bar touches find
     * nothing before the first load.
     */
    private String[] sections = new String[0];

    /**
     * Contacts currently on screen; the side bar rebuilds its sections from this list, so the
     * letters match what is visible during a search.
     */
    private List<ContactsInfoVO> filterList = new ArrayList<ContactsInfoVO>();
    private PinyinComparator pinyinComparator;
    private ContactsDao mContactsDao;
    /**
     * Guards the cache rewrite: it stays false while a background save runs, so a second
     * successful reply arriving meanwhile skips its own save.
     */
    private boolean isRefresh = true;
    private TextView tvNofriends;
    private TextView tvContactTip;
    /**
     * Code and message of the most recent list response; a code other than "0" sends msg to the
     * handler as message 3.
     */
    private String code = "";
    private String msg = "";
    /**
     * Generation counter for filterData; only the thread started by the newest call publishes its
     * result.
     */
    private int lastest = 0;

    private SharedPreferences sp;
    /**
     * Read from the "config" preferences; each successful list load that runs with flag true
     * stores false here.
     */
    private boolean first;
    private LinearLayout llDept;
    private LinearLayout llGroup;
    private LinearLayout llExternalDept;
    private LinearLayout llContact;
    private LinearLayout talkGroup;
    /**
     * At most this many request avatars are placed in the friend request grid.
     */
    final int MAX_SHOW_MEMBERS = 4;
    private String organizationUrl = "dept/organizations";
    private List<DeptVO> rootDeptList = new ArrayList();
    private Map<String,List<DeptVO>> organizationMap = new HashMap();
    /**
     * Set from the length of the "dept/mydepts" result; a value of exactly 1 decides which screen
     * loadMydeptsData opens.
     */
    private int myDeptsCount = 0;
    private int myExternalDeptsCount = 0;

    private LinearLayout llNewFriend;
    SnapIconTextGridView gridViewFriendRequestMembers;
    private RelativeLayout friendLayout;
    private TextView friendTabText;

    private View mListViewHead;
    private PullToRefreshHeader header;
    private PtrFrameLayout mPtrFrame;
    /**
     * Kept so initSearch can detach the previous watcher before adding a new one; without this,
     * each reload would add another watcher and one keystroke would start several searches.
     */
    private TextWatcher mSearchWatcher;

    public ContactsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root is not attached to container here.
        mView = inflater.inflate(R.layout.contacts_layout, null);
        mContactsDao = new ContactsDao(getActivity());
        pinyinComparator = new PinyinComparator();
        initViews();
        initListeners();
        // The same "config" file that the success handlers update when they store false under
        // "first".
        sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
        first = sp.getBoolean("first", true);
        // Cached friends are shown first because they need no network; the server call that
        // follows replaces them. Both paths end by refreshing the list and calling initSearch.
        filledFriendsData();
        filledFriendsData(friendsUrl, true);
        // The result comes back through the GetUnReadFriendRequest UI event handled by
        // eventOnGetUnReadFriendRequest.
        ContactUtils.getUnReadFriendRequest(getActivity());
        return mView;
    }

    /**
     * Finds the views, builds the list header, and chooses which header rows are visible from the
     * current user's profile.
     */
    private void initViews() {
        SnapTitleBar titleBar = (SnapTitleBar) mView.findViewById(R.id.title_bar);
        // Hides the right side of the title bar when the friends feature is off.
        if (!UserProfileManager.getInstance().isEnableFriend()) {
            titleBar.hideRightLayout();
        }

        mPinnedHeaderListView = (PinnedHeaderListView) mView.findViewById(R.id.contacts_list);
        mListViewHead = LayoutInflater.from(getActivity()).inflate(R.layout.contact_listview_head, null);
        llDept = (LinearLayout) mListViewHead.findViewById(R.id.ll_dept);
        llGroup = (LinearLayout) mListViewHead.findViewById(R.id.ll_group);
        talkGroup = (LinearLayout) mListViewHead.findViewById(R.id.talk_group);
        llExternalDept = (LinearLayout) mListViewHead.findViewById(R.id.ll_external);
        llContact = (LinearLayout) mListViewHead.findViewById(R.id.ll_contact);
        llNewFriend = (LinearLayout) mListViewHead.findViewById(R.id.ll_new_friend);
        if (UserProfileManager.getInstance().isEnableFriend()) {
            llNewFriend.setVisibility(View.GONE);
        } else {
            llNewFriend.setVisibility(View.GONE);
        }
        tvContactTip = (TextView) mListViewHead.findViewById(R.id.contact_tip);
        friendTabText = (TextView) mListViewHead.findViewById(R.id.contactTabTxt);
        friendLayout = (RelativeLayout) mListViewHead.findViewById(R.id.rl_friend);
        gridViewFriendRequestMembers = (SnapIconTextGridView) mListViewHead.findViewById(R.id.gridview_friend_request_members);

        // While loading, the stub is image 0; the default portrait appears for an empty or failed
        // image. Images are cached in memory and on disk and decoded as RGB_565, which uses less
        // memory than ARGB_8888.
        DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                .showStubImage(0)          // 设置图片下载期间显示的图片
                .showImageForEmptyUri(R.drawable.default_portrait)  // 设置图片Uri为空或是错误的时候显示的图片
                .showImageOnFail(R.drawable.default_portrait)       // 设置图片加载或解码过程中发生错误显示的图片
                .cacheInMemory()                        // 设置下载的图片是否缓存在内存中
                .cacheOnDisc()                          // 设置下载的图片是否缓存在SD卡中
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)  // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)    // 设置图片的解码类型
                .build();
        // Lets the grid view load and cancel avatar images through the Universal Image Loader
        // singleton with options1.
        gridViewFriendRequestMembers.setImageLoader(new SnapIconTextGridView.MyImageLoader() {

            @Override
            public void displayImage(String url, ImageView imageView) {
                ImageLoader.getInstance().displayImage(url, imageView, options1);
            }

            @Override
            public void cancelDisplayTask(ImageView imageView) {
                ImageLoader.getInstance().cancelDisplayTask(imageView);
            }
        });
        // The friend request area stays hidden until setMembers receives pending requests.
        friendLayout.setVisibility(View.GONE);

        TextView llExternalName = (TextView) mListViewHead.findViewById(R.id.ll_external_name);
        // These three values are stored in fields; type is checked again when mHandler handles
        // message 2.
        type = UserProfileManager.getInstance().getCurrentUserInfo().getType();
        isHasOuters = UserProfileManager.getInstance().getCurrentUserInfo().isHasOuters();
        isDisplayOrganization = UserProfileManager.getInstance().isDisplayOrganization();

        // Visibility rules: with organisations hidden, every header row is hidden; type 1 users
        // get the external and contact rows; other users get the department and group rows, plus
        // the external row when they have outside organisations.
        if (isDisplayOrganization) {
            if (type == 1) { //来自外部组织的用户
                llDept.setVisibility(View.GONE);
                llGroup.setVisibility(View.GONE);
                llExternalDept.setVisibility(View.VISIBLE);
                llExternalName.setText(R.string.other_depart);

                // role 3 hides the contact tip and the external department entry
                SharedPreferences prefs = getActivity().getSharedPreferences(PingAnUtils.PingAnShare, Context.MODE_PRIVATE);
                // A missing role value counts as 1, so only a stored value of 3 hides the tip and
                // the external row.
                int role = prefs.getInt(PingAnUtils.Role, 1);
                if (role == 3) {
                    tvContactTip.setVisibility(View.GONE);
                    llExternalDept.setVisibility(View.GONE);
                }
                llContact.setVisibility(View.VISIBLE);
            } else {
                if (isHasOuters) { //既是内部用户因为添加了外部组织所以也显示外部组织
                    llDept.setVisibility(View.VISIBLE);
                    llGroup.setVisibility(View.VISIBLE);
                    llExternalDept.setVisibility(View.VISIBLE);
                    llContact.setVisibility(View.GONE);
                } else {
                    llDept.setVisibility(View.VISIBLE);
                    llGroup.setVisibility(View.VISIBLE);
                    llExternalDept.setVisibility(View.GONE);
                    llContact.setVisibility(View.GONE);
                }
            }
        } else {
            tvContactTip.setVisibility(View.GONE);
            llDept.setVisibility(View.GONE);
            llGroup.setVisibility(View.GONE);
            llExternalDept.setVisibility(View.GONE);
            llContact.setVisibility(View.GONE);
        }

        // Every header row is handled by onClick, which picks the action from the view id.
        llDept.setOnClickListener(this);
        llGroup.setOnClickListener(this);
        talkGroup.setOnClickListener(this);

        llExternalDept.setOnClickListener(this);
        llContact.setOnClickListener(this);
        llNewFriend.setOnClickListener(this);
        friendLayout.setOnClickListener(this);
        // The header is added before any adapter is set; refreshContactsList later removes it
        // during a search and restores it when the search is cleared.
        mPinnedHeaderListView.addHeaderView(mListViewHead);

        header = new PullToRefreshHeader(getActivity());

        mPtrFrame = (PtrFrameLayout) mView.findViewById(R.id.fragment_rotate_header_with_text_view_frame);

        // Pulling feels 1.7 times stiffer, and a refresh starts once the pull reaches 1.2 times
        // the header height.
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(500);
        // With pull-to-refresh off, the refresh starts when the finger is released rather than as
        // soon as the threshold is crossed; the header stays visible until refreshComplete is
        // called.
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);

        mPtrFrame.setHeaderView(header);
        // The header is also registered as a UI handler so it can follow the pull and refresh
        // states.
        mPtrFrame.addPtrUIHandler(header);
        sideBar = (SideBar) mView.findViewById(R.id.sidrbar);
        mSearchEditText = (SearchEditText) mView.findViewById(R.id.filter_edit);
        tvNofriends = (TextView) mView.findViewById(R.id.title_layout_no_friends);
    }

    /**
     * Connects side bar letter touches to list scrolling, and pull-to-refresh to a server reload.
     */
    private void initListeners() {
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                if(mContactsAdapter == null) {
                    return ;
                }
                // Sections are rebuilt from filterList so that, during a search, the position math
                // counts only the visible results.
                initSections(filterList);
                int position = 0;
                boolean existFlag = false;
                for (int i = 0; i < sections.length; i++) {
                    if (s.equals(sections[i])) {
                        position = i;
                        existFlag = true;
                    }
                }

                // Each earlier section adds its rows plus one header row. With sections A, B and #
                // and three contacts under A, touching "B" gives position 1 and firstPosition 3 +
                // 1 = 4.
                int firstPosition = 0;
                for (int i = 0; i < position; i++) {
                    firstPosition += mContactsAdapter.getCountForSection(i) + 1;
                }
                // A letter with no contacts leaves the list where it is.
                if (existFlag) {
                    mPinnedHeaderListView.setSelection(firstPosition);
                }
            }
        });

        mPtrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A pull reloads from the server with flag true, which rebuilds the adapter and
                // reinstalls the search watcher.
                filledFriendsData(friendsUrl, true);
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Uses PtrDefaultHandler's standard check of whether the content can be pulled
                // down.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing a non-empty search fires the watcher with empty text, which shows the full list
        // and restores the header.
        String searchContent = mSearchEditText.getText().toString();
        if (!TextUtils.isEmpty(searchContent)) {
            mSearchEditText.setText("");
            tvNofriends.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the search watcher; it is called after each list load that publishes directly.
     */
    private void initSearch() {
        mSearchEditText.removeTextChangedListener(mSearchWatcher);
        mSearchWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text is sent to the server search; empty text shows the full local
                // list again.
                if (!TextUtils.isEmpty(s)) {
                    filterDataFromServer(s.toString());
                } else {
                    tvNofriends.setVisibility(View.GONE);
                    filterDataFromServer("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        };
        mSearchEditText.addTextChangedListener(mSearchWatcher);
    }

    /**
     * Loads cached friends: it clears the current list, then a worker thread replaces mContacts
     * with the database result, computes sections, and posts message 1. Nothing is read if the
     * fragment is already detached.
     */
    private void filledFriendsData() {
        if (mContacts.size() > 0) {
            mContacts.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    mContacts = SnapDBManager.getInstance(getActivity().getApplicationContext()).getAllFriends();
                    initSections(mContacts);
                    Message msg = new Message();
                    msg.what = 1;
                    mHandler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Loads cached colleagues from ContactsDao the same way; it is the fallback when
     * filledData(url, flag) fails.
     */
    private void filledData() {
        showLoading();
        if (mContacts.size() > 0) {
            mContacts.clear();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mContacts = mContactsDao.getAllContacts();
                initSections(mContacts);
                Message msg = new Message();
                msg.what = 1;
                mHandler.sendMessage(msg);
            }
        }).start();
    }

    /**
     * Downloads the user's friends from the main server, passing the user id. When flag is true it
     * rebuilds the list, installs the search watcher and stores first=false; otherwise it posts
     * message 2. The first successful reply also rewrites the local friend cache.
     */
    private void filledFriendsData (String url,final boolean flag) {
        RequestParams params = new RequestParams();
        String userId = UserProfileManager.getInstance().getCurrentUserId();
        params.put("userId",userId);
        final String friendListUrl = UrlConstant.getMainUrls() + url;
        SnapHttpClient.getDirect(friendListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (flag) {
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                // A reply that arrives after the fragment is detached is ignored; onFinish still
                // ends the refresh animation.
                if (getActivity() == null) {
                    return;
                }
                try {
                    mPtrFrame.refreshComplete();
                    // getString throws JSONException when "code" or "msg" is missing; the
                    // exception is printed and the list keeps its old content.
                    code = response.getString("code");
                    msg = response.getString("msg");
                    if("0".equals(code)) {
                        List<ContactsInfoVO> friendList = new ArrayList();
                        JSONArray friendArray = MyJsonUtils.getJSONArray(response, "friends");
                        for(int i=0;i<friendArray.length();i++) {
                            JSONObject jsonObject = friendArray.getJSONObject(i);
                            ContactsInfoVO friendContactVO = new ContactsInfoVO();
                            String userId = MyJsonUtils.getString(jsonObject,"userId");
                            String userName = MyJsonUtils.getString(jsonObject,"userName");
                            String relation = MyJsonUtils.getString(jsonObject, "relation");
                            // The sort letter is the first character of the pinyin string,
                            // upper-cased, if it is a single A–Z letter. A missing or empty name
                            // leaves "" and a leading digit gives something like "7"; both fail
                            // the pattern and become "#".
                            String sort="";
                            if(NMafStringUtils.isNotEmpty(userName)) {
                                sort = ChineseToPinyin.getPingYin(userName).substring(0, 1).toUpperCase();
                            }

                            // 正则表达式判断首字母是否是英文字母
                            if (sort.matches("[A-Z]")) {
                                friendContactVO.setSortLetters(sort.toUpperCase());
                            }else{
                                friendContactVO.setSortLetters("#");
                            }
                            friendContactVO.setUserId(userId);
                            friendContactVO.setUserName(userName);
                            friendContactVO.setRelation(relation);
                            // The last argument is the fallback passed to MyJsonUtils when the key
                            // is absent: 0 for vp and type, false for the boolean flags.
                            friendContactVO.setVp(MyJsonUtils.getInt(jsonObject,"vp",0));
                            friendContactVO.setGender(MyJsonUtils.getString(jsonObject,"gender"));
                            friendContactVO.setDept(MyJsonUtils.getString(jsonObject,"dept"));
                            friendContactVO.setPos(MyJsonUtils.getString(jsonObject,"pos"));
                            friendContactVO.setTelephone(MyJsonUtils.getString(jsonObject, "telephone"));
                            friendContactVO.setMobilephone(MyJsonUtils.getString(jsonObject,"mobilephone"));
                            friendContactVO.setEmail(MyJsonUtils.getString(jsonObject,"email"));
                            friendContactVO.setLocation(MyJsonUtils.getString(jsonObject, "location"));
                            friendContactVO.setBirthday(MyJsonUtils.getString(jsonObject,"birthday"));
                            friendContactVO.setType(MyJsonUtils.getInt(jsonObject,"type", 0));
                            friendContactVO.setStaffId(MyJsonUtils.getString(jsonObject, "staffId"));
                            friendContactVO.setHasOuters(MyJsonUtils.getBoolean(jsonObject, "hasOuters", false));
                            friendContactVO.setRegion(MyJsonUtils.getString(jsonObject, "region"));
                            friendContactVO.setAddress(MyJsonUtils.getString(jsonObject, "address"));
                            friendContactVO.setFax(MyJsonUtils.getString(jsonObject, "fax"));
                            friendContactVO.setSignature(MyJsonUtils.getString(jsonObject, "signature"));
                            friendContactVO.setStarFriend(MyJsonUtils.getBoolean(jsonObject, "starFriend", false));
                            friendContactVO.setAdminState(MyJsonUtils.getBoolean(jsonObject, "adminState", false));
                            friendList.add(friendContactVO);

                        }
                        // mContacts is refilled in place. filterList is copied before sorting,
                        // which is harmless because the side bar only reads its sort letters, not
                        // their order.
                        mContacts.clear();
                        mContacts.addAll(friendList);
                        filterList.clear();
                        filterList.addAll(mContacts);
                        initSections(mContacts);
                        Collections.sort(mContacts, pinyinComparator);
                        if (flag) {
                            refreshContactsList("", mContacts);
                            initSearch();
                            // Stores first=false in the "config" preferences once a server list
                            // has been shown.
                            sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("first", false);
                            editor.commit();
                        } else {
                            Message mMsg = new Message();
                            mMsg.what = 2;
                            mHandler.sendMessage(mMsg);
                        }
                        if (isRefresh) {
                            isRefresh = false;
                            // A copy is saved so that later clears of mContacts cannot change the
                            // rows being written. Deleting before the batch add makes the cache
                            // hold exactly the latest server list.
                            final List<ContactsInfoVO> friendsToSave = new ArrayList<ContactsInfoVO>(mContacts);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    SnapDBManager.getInstance(getActivity().getApplicationContext()).deleteAllFriends();
                                    SnapDBManager.getInstance(getActivity().getApplicationContext()).batchAddContacts(friendsToSave);
                                    // Written by the worker thread when the cache rewrite
                                    // finishes, which lets the next successful reply save again.
                                    isRefresh = true;
                                }
                            }).start();
                        }
                    } else {
                        // A server error code passes its message as message 3; mHandler takes no
                        // action for 3.
                        Message mMsg = new Message();
                        mMsg.what = 3;
                        mMsg.obj = msg;
                        mHandler.sendMessage(mMsg);
                    }
                    // The refresh is also completed in onFinish, so the animation ends on every
                    // outcome.
                    mPtrFrame.refreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Message 4 has no handling in mHandler; the visible effect is falling back to the
                // cached friends below.
                Message mMsg = new Message();
                mMsg.what = 4;
                mHandler.sendMessage(mMsg);
                filledFriendsData();
            }

            @Override
            public void onFinish() {
                mPtrFrame.refreshComplete();
            }
        });
    }

    /**
     * Colleague list variant of the friend download: it calls the given url, parses the reply with
     * ContactsResponse, and saves through saveInfoToDB; on failure it falls back to the cached
     * colleagues.
     */
    private void filledData(String url, final boolean flag) {
        SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (flag) {
                    showLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    mPtrFrame.refreshComplete();
                    code = response.getString("code");
                    msg = response.getString("msg");
                    if("0".equals(code)) {
                        mContactsResponse = new ContactsResponse();
                        mContactsResponse.parseJson(response);
                        mContacts.clear();
                        mContacts.addAll(mContactsResponse.getContactsInfoVOs());
                        filterList.clear();
                        filterList.addAll(mContacts);
                        initSections(mContacts);
                        Collections.sort(mContacts, pinyinComparator);
                        if (flag) {
                            refreshContactsList("", mContacts);
                            initSearch();
                            sp = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean("first", false);
                            editor.commit();
                        } else {
                            Message mMsg = new Message();
                            mMsg.what = 2;
                            mHandler.sendMessage(mMsg);
                        }
                        // Here the flag is cleared inside the worker, and the worker writes the
                        // shared mContacts list rather than a copy.
                        if (isRefresh) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    isRefresh = false;
                                    saveInfoToDB(mContacts);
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
                    mPtrFrame.refreshComplete();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Message mMsg = new Message();
                mMsg.what = 4;
                mHandler.sendMessage(mMsg);
                filledData();
            }

            @Override
            public void onFinish() {
                // Pairs with the showLoading in onStart when flag is true.
                hideLoading();
                mPtrFrame.refreshComplete();
            }
        });
    }

    /**
     * Filters mContacts locally on a worker thread. A contact matches if its name contains the
     * text, or if its pinyin, head characters or upper-cased pinyin start with the text.
     */
    private void filterData(final String filterStr) {
        List<ContactsInfoVO> filterDateList = new ArrayList<ContactsInfoVO>();
        // Each call takes a new number. If "a" and then "ab" are typed, threads 1 and 2 run, and
        // thread 1 discards its result because lastest is already 2.
        final int i = ++lastest;


        new Thread(new Runnable() {
            @Override
            public void run() {

                if (TextUtils.isEmpty(filterStr)) {
                    filterDateList.clear();
                    filterDateList.addAll(mContacts);
                } else {
                    filterDateList.clear();
                    for (ContactsInfoVO sortModel : mContacts) {
                        String name = sortModel.getUserName();
                        if (name.indexOf(filterStr.toString()) != -1 || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPinYinHeadChar(name).startsWith(filterStr.toString()) || ChineseToPinyin.getPingYin(name).toUpperCase().startsWith(filterStr.toString())) {
                            filterDateList.add(sortModel);
                        }
                    }
                }
                if (i == lastest) {
                    // 根据a-z进行排序
                    Collections.sort(filterDateList, pinyinComparator);

                    filterList.clear();
                    filterList.addAll(filterDateList);

                    // The filtered list is published through refreshContactsList, which moves the
                    // work to the UI thread.
                    refreshContactsList(filterStr, filterDateList);
                }
            }
        }).start();
    }

    /**
     * Empty text publishes the full local list synchronously; other text is sent as "q" to the IM
     * search URL, and the returned users replace the visible list.
     */
    private void filterDataFromServer(final String filterStr) {
        List<ContactsInfoVO> filterDateList = new ArrayList<ContactsInfoVO>();
        if (TextUtils.isEmpty(filterStr)) {
            filterDateList.clear();
            filterDateList.addAll(mContacts);
            Collections.sort(filterDateList, pinyinComparator);
            filterList.clear();
            filterList.addAll(filterDateList);

            refreshContactsList(filterStr, filterDateList);
        } else {
            RequestParams params = new RequestParams();
            params.put("q", filterStr);
            // The current time makes each request URL distinct, so a cached reply is not reused.
            params.put("_", System.currentTimeMillis() + "");
            ImHelper.getImHttpClient().get(UrlConstant.getImSearchUrl(), params, new JsonHttpResponseHandler() {

                @Override
                public void onStart() {
                    showLoading();
                }

                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);
                    // Drops replies for text the user has since changed; a reply for "li" that
                    // arrives after "lin" was typed is ignored.
                    if (!NMafStringUtils.equals(filterStr, mSearchEditText.getText().toString())) {
                        return;
                    }
                    filterDateList.clear();
                    try {
                        Log.e("搜索到的数据", response.toString());
                        String code = MyJsonUtils.getString(response, "code");
                        // A code other than "0" leaves the visible list unchanged.
                        if ("0".equals(code)) {
                            JSONArray mJsonArray = response.getJSONArray("users");
                            String sort;
                            String userId;
                            for (int i = 0; i < mJsonArray.length(); i++) {
                                ContactsInfoVO contactsInfoVO = new ContactsInfoVO();
                                JSONObject mObject = (JSONObject) mJsonArray.get(i);
                                // getString throws if "id", "name" or "position" is missing, which
                                // stops the parse; the list is then not updated.
                                userId = mObject.getString("id");
                                contactsInfoVO.setUserId(userId);
                                String userName = mObject.getString("name");
                                contactsInfoVO.setUserName(userName);
                                contactsInfoVO.setPos(mObject.getString("position"));
                                // Uses the same sort letter rule as the friend download, so "#"
                                // collects names whose pinyin does not start with A–Z.
                                sort = "";
                                if (NMafStringUtils.isNotEmpty(userName)) {
                                    sort = ChineseToPinyin.getPingYin(userName).substring(0, 1).toUpperCase();
                                }

                                // 正则表达式判断首字母是否是英文字母
                                if (sort.matches("[A-Z]")) {
                                    contactsInfoVO.setSortLetters(sort.toUpperCase());
                                } else {
                                    contactsInfoVO.setSortLetters("#");
                                }
                                filterDateList.add(contactsInfoVO);
                            }

                            // 根据a-z进行排序
                            Collections.sort(filterDateList, pinyinComparator);

                            filterList.clear();
                            filterList.addAll(filterDateList);

                            refreshContactsList(filterStr, filterDateList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Failure shows a short toast; a detached fragment skips it because there is
                    // no activity.
                    Toast.makeText(getActivity(), "获取失败", Toast.LENGTH_SHORT).show();
                    Log.e("获取搜索数据失败", error.toString());
                }

                @Override
                public void onFinish() {
                    // Pairs with the showLoading in onStart so the indicator ends on success and
                    // on failure.
                    hideLoading();
                }
            });
        }
    }

    /**
     * Replaces the list content on the UI thread, because callers include worker threads. The
     * call does nothing when the fragment is no longer attached.
     */
    public void refreshContactsList(final String searchStr, final List<ContactsInfoVO> listContact) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The header rows only appear on the unfiltered list; a search shows only its
                // results.
                if (TextUtils.isEmpty(searchStr)) {
                    if (mPinnedHeaderListView.getHeaderViewsCount() == 0)
                        mPinnedHeaderListView.addHeaderView(mListViewHead);
                } else {
                    if (mPinnedHeaderListView.getHeaderViewsCount() > 0)
                        mPinnedHeaderListView.removeHeaderView(mListViewHead);
                }

                // A new adapter is created each time, which replaces the one the side bar reads
                // for section counts.
                mContactsAdapter = new ContactsAdapter(mView.getContext(), listContact, ContactsFragment.this);
                mPinnedHeaderListView.setAdapter(mContactsAdapter);
                // 当且仅当搜索内容不为空且查询不到联系人时，给出无联系人提示
                if (!TextUtils.isEmpty(searchStr) && listContact.size() == 0) {
                    tvNofriends.setVisibility(View.VISIBLE);
                } else {
                    tvNofriends.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Maps each sort letter to the index of the last contact carrying it, because put overwrites
     * earlier entries; only the keys are used.
     */
    private HashMap<String, Integer> alphaIndexer;

    /**
     * Collects the distinct sort letters, sorts them, and appends "#". Letters B, A, #, B give [A,
     * B, #]; an empty list gives ["#"], and "#" is added even when no contact uses it.
     */
    private void initSections(List<ContactsInfoVO> mContacts) {
        // 判断属于那组分组字母
        alphaIndexer = new HashMap<String, Integer>();
        for (int i = 0, j = mContacts.size(); i < j; i++) {
            ContactsInfoVO mDeptMember = mContacts.get(i);
            String firstChar = mDeptMember.getSortLetters();
            alphaIndexer.put(firstChar, i);
        }
        Set<String> keys = alphaIndexer.keySet();
        Iterator<String> it = keys.iterator();
        ArrayList<String>keyList = new ArrayList<String>();
        while (it.hasNext()) {
            String sectionChar = it.next();
            if(!sectionChar.equals("#")){
                keyList.add(sectionChar);
            }
        }

        // 进行排序
        Collections.sort(keyList);

        // The array is one slot larger. toArray fills the first slots and sets the slot after them
        // to null, which the next line overwrites with "#".
        sections = new String[keyList.size()+1];
        keyList.toArray(sections);
        sections[sections.length-1] = "#";

    }

    /**
     * Writes the colleague list through ContactsDao; filledData calls it from a worker thread.
     */
    private void saveInfoToDB(List<ContactsInfoVO> mContacts) {
        mContactsDao.add(mContacts);
    }

    /**
     * Defaults used until initViews reads the current user profile.
     */
    int type = 0;
    boolean isHasOuters = false;
    boolean isDisplayOrganization = true;

    //请求我所在组织列表
    public void loadMydeptsData() {
        RequestParams params = new RequestParams();
        String url = "dept/mydepts";
        SnapHttpClient.get(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    JSONArray organizationsArray = MyJsonUtils.getJSONArray(response, "result");
                    myDeptsCount = organizationsArray.length();
                    //如果查询到的部门数据只有一个，那么把这个用户所属的部门作为根部门
                    if (myDeptsCount == 1) {
                        String deptId = MyJsonUtils.getString(organizationsArray.getJSONObject(0), "deptId");
                        ContactUtils.goToOrganizationList(getActivity(), deptId);
                    } else {
                        //不为只有一个组织的情况下，进入可以查看某个部门成员的界面
                        ContactUtils.goToMyDeparts(getActivity());
                    }
                } catch (Exception ex) {
                    // Any exception is printed and no screen opens.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                if (getActivity() == null) {
                    return;
                }
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * Stores the number of external departments and then opens ExternalDeptsActivity whatever that
     * number is.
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
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), ExternalDeptsActivity.class);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                error.printStackTrace();
                if (getActivity() == null) {
                    return;
                }
                // Request errors show a toast only while the fragment is attached.
                SnapToast.showToast(getActivity(), R.string.request_error);
            }

            @Override
            public void onFinish() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both the external row and the contact row load the external departments; the group row
        // opens the organisation list with an empty dept id.
        int viewId = v.getId();
        if (viewId == R.id.ll_dept) {
            loadMydeptsData();
        } else if (viewId == R.id.ll_group) {
            ContactUtils.goToOrganizationList(getActivity(), "");
        } else if (viewId == R.id.talk_group){
            Intent intent = new Intent();
            intent.setClass(getActivity(), GroupListActivity.class);
            startActivity(intent);
        } else if (viewId == R.id.ll_external) {
            loadExternalDeptsData();
        } else if (viewId == R.id.ll_contact) {
            loadExternalDeptsData();
        } else if (viewId == R.id.ll_new_friend || viewId == R.id.rl_friend) {
            ContactUtils.goToFriendRequestListActivity(getActivity());
            // Marks requests as read; on success the badges on the main tab and in the header go
            // to zero and the request area is hidden. Errors leave everything as it was.
            ContactUtils.setReadFriendRequest(getActivity(), new SnapCallBack() {
                @Override
                public void onSuccess(Object data) {
                    ContactUtils.displayUnRead(0, MainTabActivity.contactTabTxt);
                    ContactUtils.displayUnRead(0, friendTabText);
                    friendLayout.setVisibility(View.GONE);
                    llNewFriend.setVisibility(View.GONE);
                }

                @Override
                public void onError(int error, String msg) {

                }
            });
        }
    }

    @UIEventHandler(UIEventType.GetUnReadFriendRequest)
    public void eventOnGetUnReadFriendRequest(UIEvent uiEvent) {
        // A null or empty list changes nothing; otherwise the badge shows the full count and
        // setMembers shows the first few requesters.
        List<ContactsInfoVO> friendList = (List<ContactsInfoVO>) uiEvent.getData("friendlist");
        if (friendList != null && friendList.size() > 0) {
            int count =friendList.size();
            ContactUtils.displayUnRead(count, friendTabText);
            setMembers(friendList);

        }
    }

    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent uiEvent) {
        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) uiEvent.getData("data");
        // Accepting a friend reloads the whole list from the server with flag true.
        filledFriendsData(friendsUrl, true);
    }

    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent uiEvent) {
        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) uiEvent.getData("data");
        // Deleting a friend triggers the same full reload as an accept.
        filledFriendsData(friendsUrl, true);
    }

    /**
     * Shows the request area at once, builds grid items for at most MAX_SHOW_MEMBERS requesters on
     * a worker thread, and swaps them into the grid on the UI thread. With 6 requests, 4 avatars
     * appear.
     */
    public void setMembers(final List<ContactsInfoVO> members) {
        friendLayout.setVisibility(View.VISIBLE);
        llNewFriend.setVisibility(View.GONE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<SnapIconTextGridView.MyItem> gridItems = new ArrayList<SnapIconTextGridView.MyItem>();
                for (int i = 0; i < members.size() && i < MAX_SHOW_MEMBERS; i++) {
                    ContactsInfoVO friendInfo = members.get(i);
                    SnapIconTextGridView.MyItem item = new SnapIconTextGridView.MyItem();
                    gridItems.add(item);
                    item.setData(friendInfo);
                    item.setImg(UrlConstant.getUserAvatarUrlSmall(friendInfo.getUserId()));
                    item.setTitle(friendInfo.getUserName());
                    item.setClickable(false);
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The grid and its items are made non-interactive, so taps reach
                        // friendLayout, whose click opens the request list.
                        gridViewFriendRequestMembers.setClickable(false);
                        gridViewFriendRequestMembers.setPressed(false);
                        gridViewFriendRequestMembers.setEnabled(false);
                        gridViewFriendRequestMembers.clearData();
                        gridViewFriendRequestMembers.addAllItems(gridItems);
                        gridViewFriendRequestMembers.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    /**
     * Performs the same steps as tapping the request row: it opens the request list and clears the
     * unread badges once the server confirms.
     */
    SnapIconTextGridView.MyItem.OnItemClickListener memberClickListener =
            new SnapIconTextGridView.MyItem.OnItemClickListener() {
                @Override
                public void onClick(View v, SnapIconTextGridView.MyItem item) {
                    ContactUtils.goToFriendRequestListActivity(getActivity());
                    ContactUtils.setReadFriendRequest(getActivity(), new SnapCallBack() {
                        @Override
                        public void onSuccess(Object data) {
                            ContactUtils.displayUnRead(0, MainTabActivity.contactTabTxt);
                            ContactUtils.displayUnRead(0, friendTabText);
                            friendLayout.setVisibility(View.GONE);
                            llNewFriend.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(int error, String msg) {

                        }
                    });
                }
            };

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that
     * constructs the fragment. Message 1 publishes a freshly loaded cache; message 2 is posted
     * after a server load with flag false.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // filterList is copied before mContacts is sorted; the side bar only needs its
                // letters.
                filterList.clear();
                filterList.addAll(mContacts);
                Collections.sort(mContacts, pinyinComparator);
                refreshContactsList("", mContacts);
                initSearch();
            } else if (msg.what == 2) {
                // For type 1 users with an adapter, message 2 empties mContacts and pushes the
                // empty list into the existing adapter.
                if(mContactsAdapter != null && type == 1) {
                    mContacts.clear();
                    mContactsAdapter.updateListView(mContacts);
                }
            } else if (msg.what == 3) {

            } else if (msg.what == 4) {

            }
        }
    };
}
