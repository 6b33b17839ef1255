/*
 * Shows a department's members, fetched from the server, as a sectioned list with pinned headers:
 * department heads come first, then the other members grouped under their sort letters, with "#"
 * last. getDeptMembers loads the member lists on start and reloads them on pull-to-refresh.
 * filterData narrows and re-sorts the lists as the search text changes, and DepartmentMemAdapter
 * turns them into sections. The side bar jumps to the header of a touched letter. In select-member
 * mode, set from the intent through SelectMembersUtils, tapping a row toggles it in
 * lstCurrentSelectMembers, a bottom bar mirrors that list, and leaving returns the list as the
 * activity result; otherwise a row opens the contact detail page.
 */
package com.neusoft.snap.activities.contact;

import android.content.Context;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.ContactUtils.ContactDetailInfo;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.reponse.DeptMemberResponse;
import com.neusoft.snap.utils.CharacterParser;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.RefreshableView;
import com.neusoft.snap.views.RefreshableView.PullToRefreshListener;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SelectMembersBottomView;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.SideBar.OnTouchingLetterChangedListener;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.views.StretchedListView.OnItemClickListener;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * 部门成员详细页面
 * 
 */

public class DepartmentMemActivity extends NmafFragmentActivity {
    private PinnedHeaderListView mPinnedHeaderListView;
    private DepartmentMemAdapter mDepartmentMemAdapter;
    private SearchEditText mSearchEditText;
    private SideBar sideBar;
    private CharacterParser characterParser;
    private PinyinComparator pinyinComparator;
    private RequestParams mParams;
    /**
     * Relative endpoint handed to SnapHttpClient.get with a deptId parameter; the first load and
     * every refresh use it.
     */
    private String deptMemUrl = "dept/employees/view";
    private String deptId;
    /**
     * Each successful response replaces all three lists. filterData reads the admin and ordinary
     * lists, and while they are null nothing has loaded yet, so filtering does nothing.
     */
    private List<ContactsInfoVO> mDeptMembers = null;
    private List<ContactsInfoVO> mDeptAdminMems = null;
    private List<ContactsInfoVO> mDeptOrdinaryMems = null;
    private DeptMemberResponse mDeptMemberResponse;
    private String deptName;
    private RefreshableView refreshableView;
    /**
     * Sorted sort letters of the ordinary members with "#" forced last, rebuilt by the activity's
     * initSections after each load; the side bar reads the adapter's own copy instead.
     */
    private String[] sections = new String[0];
    /**
     * Hold the "code" and "msg" of the latest response; only code "0" is treated as success.
     */
    private String code = "", msg = "";
    /**
     * Maps each sort letter to the index of its last member in the ordinary list; only its key set
     * is used to build sections.
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Members picked in select-member mode. initCurrentSelect replaces this list with the one
     * passed in the intent, and doBack returns it as the result.
     */
    private ArrayList<ContactsInfoVO> lstCurrentSelectMembers = new ArrayList<ContactsInfoVO>();
    private ArrayList<String> excludeUserIds = null;

    SelectMembersBottomView selectMembersBottom;

    /**
     * Must be set before initViews runs, because the bottom bar and its listeners are wired only
     * in this mode.
     */
    boolean isSelectMemberMode = false;

    /**
     * Lazily reads "deptName" from the intent and caches it; if the extra is absent it stays null
     * and the next call reads the intent again.
     */
    public String getDeptName() {
        if (deptName == null) {
            deptName = getIntent().getStringExtra("deptName");
        }
        return deptName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.department_mem_layout);
        // Created before the first request so the handler exists when a refresh response posts its
        // message.
        mHandler = new MyHandler(this);

        //用于添加群成员时，保存多选数据
        isSelectMemberMode = SelectMembersUtils.isSelectMemberMode(getIntent());
        if (isSelectMemberMode) {
            // Registered with SelectMembersUtils here and removed in onDestroy, so the two calls
            // must stay paired.
            SelectMembersUtils.addToActivityStacks(this);
        }

        characterParser = CharacterParser.getInstance();
        pinyinComparator = new PinyinComparator();
        initViews();
        initListeners();
        // deptId is read after the views are set up and before the first request, which passes
        // flag true so the loading indicator shows.
        deptId = getIntent().getStringExtra("deptId");
        getDeptMembers(deptMemUrl, deptId, true);
    }

    /*** 初始化布局 ***/
    private void initViews() {
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        // The title keeps the layout's default when no department name was passed.
        if (NMafStringUtils.isNotEmpty(getDeptName())) {
            titleBar.setTitle(getDeptName());
        }
        titleBar.setLeftLayoutClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doBack();
            }
        });
        mSearchEditText = (SearchEditText) findViewById(R.id.filter_edit);
        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.departmem_list);
        refreshableView = (RefreshableView) findViewById(R.id.refreshable_view);
        sideBar = (SideBar) findViewById(R.id.sidrbar);

        if (isSelectMemberMode) {
            selectMembersBottom = (SelectMembersBottomView) findViewById(R.id.selectMembersBottom);
            // Runs before any row is drawn, so the first rendering already marks the members
            // passed in the intent as selected.
            initCurrentSelect();

            selectMembersBottom.setSaveButtonOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The raw cast hands over the member list object itself as SelectBaseVO items;
                    // SelectMembersUtils decides what saving does with it and the bottom bar.
                    ArrayList<SelectBaseVO> lstSelectUsers = (ArrayList) lstCurrentSelectMembers;
                    SelectMembersUtils.doOnSaveBtnClick(getActivity(), lstSelectUsers, selectMembersBottom);
                }
            });
            selectMembersBottom.setOnItemClickListener(new OnItemClickListener() {

                @Override
                public void onItemClick(StretchedListView parent, View view, int position,
                                        long id) {
                    // Tapping an entry in the bottom bar deselects it: the entry at that position
                    // is removed from the shared list, so its row's icon turns dark when redrawn,
                    // and the bar is rebuilt from the list.
                    mDepartmentMemAdapter.notifyDataSetChanged();
                    lstCurrentSelectMembers.remove(lstCurrentSelectMembers
                            .get(position));
                    selectMembersBottom.updateListView(lstCurrentSelectMembers);
                }
            });
        }

    }

    /*** 初始化监听器 ***/
    private void initListeners() {
        sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                // Until the first successful load there is no adapter, and touching a letter does
                // nothing.
                if (mDepartmentMemAdapter != null) {
                    int position = 0;
                    int positionAccumulative = 0;
                    boolean existFlag = false;
                    // These are the adapter's sections, built from the lists it currently shows,
                    // so they match getCountForSection. A letter not in them leaves
                    // existFlag false and the list does not scroll.
                    for (int i = 0; i < mDepartmentMemAdapter.sections.length; i++) {
                        if (s.equals(mDepartmentMemAdapter.sections[i])) {
                            position = i;
                            existFlag = true;
                        }
                    }
                    // Each section counts as its header plus its items, summed over adapter
                    // sections 0 to position, that is the admin section plus the letter sections
                    // up to the match. Example: 2 heads, sections A with 3 members, then B and #;
                    // touching B gives position 1 and (2+1)+(3+1)=7, the row after the head block
                    // and the A block.
                    for (int i = 0; i < position + 1; i++) {
                        positionAccumulative += mDepartmentMemAdapter.getCountForSection(i) + 1;
                    }
                    if (existFlag) {
                        /* 通过Section位置选择ListView对应项的位置 */
                        mPinnedHeaderListView.setSelection(positionAccumulative);
                    }
                }
            }
        });
        // Pull-to-refresh reloads with flag false, so no loading indicator shows and the existing
        // adapter is reused; the 0 goes to RefreshableView as given.
        refreshableView.setOnRefreshListener(new PullToRefreshListener() {

            @Override
            public void onRefresh() {
                getDeptMembers(deptMemUrl, deptId, false);
            }

            @Override
            public void onPreRefresh() {

            }

            @Override
            public void onPostRefresh() {

            }
        }, 0);

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change refilters and re-sorts the last loaded lists.
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * flag true marks the first load, which shows the loading indicator and builds a new adapter;
     * false marks a refresh. The request parameters are rebuilt on each call.
     */
    private void getDeptMembers(final String url, String deptId, final boolean flag) {
        mParams = new RequestParams();
        mParams.put("deptId", deptId);
        SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                if (flag) {
                    showLoading();
                }
            }

            @Override
            public void onSuccess(int statusCode, JSONObject content) {
                super.onSuccess(statusCode, content);
                try {
                    // getString throws JSONException when "code" or "msg" is missing, which skips
                    // the rest of the handling and only prints the stack trace.
                    code = content.getString("code");
                    msg = content.getString("msg");
                    if ("0".equals(code)) {
                        mDeptMemberResponse = new DeptMemberResponse();
                        mDeptMemberResponse.parseJson(content);
                        mDeptMembers = mDeptMemberResponse.getDeptMembers();
                        mDeptAdminMems = mDeptMemberResponse.getDeptAdminMems();
                        mDeptOrdinaryMems = mDeptMemberResponse.getDeptOrdinaryMems();
                        // The activity's sections are rebuilt here even though the adapter builds
                        // its own from the same list.
                        initSections(mDeptOrdinaryMems);
                        // First load, or any load with no adapter yet, builds the adapter. A
                        // pull-to-refresh hands the new lists to the existing adapter and posts
                        // message 1 so it is notified through the handler.
                        if (flag || mDepartmentMemAdapter == null) {
                            // The new adapter gets the lists as received, so heads and each letter
                            // group keep server order until filterData sorts them.
                            mDepartmentMemAdapter = new DepartmentMemAdapter(
                                    DepartmentMemActivity.this, mDeptMembers, mDeptAdminMems,
                                    mDeptOrdinaryMems);
                            mPinnedHeaderListView.setAdapter(mDepartmentMemAdapter);
                        } else {
                            // Reapplies the current search text to the new lists; this sorts them
                            // and updates the adapter before message 1 notifies it again and ends
                            // the refresh animation.
                            filterData(mSearchEditText.getText().toString());
                            Message msg = new Message();
                            msg.what = 1;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        // Any code other than "0" shows the server's msg as a toast and leaves the
                        // current list unchanged.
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
                // Clears both the first-load indicator and the pull-to-refresh header, whichever
                // one this request used.
                hideLoading();
                refreshableView.finishRefreshing();
            }
        });
    }

    /**
     * 根据名称匹配内容
     *
     * @param filterStr
     */
    private void filterData(String filterStr) {
        if (mDeptAdminMems == null || mDeptOrdinaryMems == null) {
            return;
        }
        List<ContactsInfoVO> newAdminSortList = new ArrayList<ContactsInfoVO>();
        List<ContactsInfoVO> newOrdinarySortList = new ArrayList<ContactsInfoVO>();
        // Empty text restores the full lists, which are then sorted in place, so the stored lists
        // themselves become ordered.
        if (TextUtils.isEmpty(filterStr)) {
            newAdminSortList = mDeptAdminMems;
            newOrdinarySortList = mDeptOrdinaryMems;
        } else {
            newAdminSortList.clear();
            newOrdinarySortList.clear();
            for (ContactsInfoVO sortModel : mDeptAdminMems) {
                String name = sortModel.getUserName();
                // A member matches when the filter appears anywhere in the raw name or when
                // characterParser.getSelling(name) starts with it; both checks are case-sensitive
                // as written.
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    newAdminSortList.add(sortModel);
                }
            }
            for (ContactsInfoVO sortModel : mDeptOrdinaryMems) {
                String name = sortModel.getUserName();
                if (name.indexOf(filterStr.toString()) != -1
                        || characterParser.getSelling(name).startsWith(filterStr.toString())) {
                    newOrdinarySortList.add(sortModel);
                }
            }
        }
        // 根据a-z进行排序
        Collections.sort(newAdminSortList, pinyinComparator);
        Collections.sort(newOrdinarySortList, pinyinComparator);
        // Before the adapter exists, for example when typing during the first load, the sorted
        // lists are computed but not shown.
        if (mDepartmentMemAdapter != null) {
            mDepartmentMemAdapter.updateListView(newAdminSortList, newOrdinarySortList);
        }
        if (newAdminSortList.size() == 0 && newOrdinarySortList.size() == 0) {
        }
    }

    /**
     * Builds sections from the distinct sort letters: the letters other than "#" sorted ascending,
     * then "#" appended. Example: letters B, A, B, # give ["A","B","#"]; an empty list gives
     * ["#"].
     */
    private void initSections(List<ContactsInfoVO> mDeptOrdinaryMems) {
        alphaIndexer = new HashMap<String, Integer>();
        // 从获取的数据中，解析排序字段
        int j = mDeptOrdinaryMems.size();
        for (int i = 0; i < j; i++) {
            ContactsInfoVO mDeptMember =  mDeptOrdinaryMems.get(i);
            // 该字母最后出现的位置
            String firstChar = mDeptMember.getSortLetters();
            // Later members overwrite earlier ones under the same key, so duplicate letters
            // collapse into one entry; only the keys matter below.
            alphaIndexer.put(firstChar, i);
        }
        Set<String> keys = alphaIndexer.keySet(); // 返回键的集合
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        while (it.hasNext()) { // 判断是否到达Map对象的尾部
            String sectionChar = it.next(); // 返回下一个元素
            if (!sectionChar.equals("#")) {
                keyList.add(sectionChar);
            }
        }
        // HashMap keys come out in no set order, so they are sorted with natural String order.
        Collections.sort(keyList);
        // One extra slot is reserved: toArray fills the first keyList.size() entries and "#" takes
        // the last, whether or not any member has "#".
        this.sections = new String[keyList.size() + 1];
        keyList.toArray(this.sections); // 将List中的值转化为数组
        this.sections[this.sections.length - 1] = "#";
    }

    // 赋值并添加头部字符信息
    class DepartmentMemAdapter extends SectionedBaseAdapter {
        /**
         * One shared listener serves all rows; it finds the member through the tapped view's tag,
         * not through captured state.
         */
        ToggleSelectViewListener mToggleSelectViewListener;
        private Context mContext;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private DisplayImageOptions options;
        /**
         * These shadow the activity's lists; the adapter changes what it shows only through
         * updateListView.
         */
        private List<ContactsInfoVO> mDeptMembers = null;
        private List<ContactsInfoVO> mDeptAdminMems = null;
        private List<ContactsInfoVO> mDeptOrdinaryMems = null;
        private HashMap<String, Integer> alphaIndexer;
        /**
         * Same layout as the activity's sections: sorted letters, then "#", so it is never empty.
         */
        private String[] sections = new String[0];
        /**
         * Section 0 holds the department heads and section i for i ≥ 1 shows sections[i - 1], so
         * the count is sections.length + 1, at least 2.
         */
        private int sectionCount = 0;

        public DepartmentMemAdapter(Context mContext, List<ContactsInfoVO> mDeptMembers,
                                    List<ContactsInfoVO> mDeptAdminMems,
                                    List<ContactsInfoVO> mDeptOrdinaryMems) {
            super();
            this.mContext = mContext;
            this.mDeptMembers = mDeptMembers;
            this.mDeptAdminMems = mDeptAdminMems;
            this.mDeptOrdinaryMems = mDeptOrdinaryMems;
            // Missing or failed avatars fall back to default_portrait; images are cached in memory
            // and on disk and decoded as RGB_565.
            options = new DisplayImageOptions.Builder().showStubImage(0)
                    .showImageForEmptyUri(R.drawable.default_portrait)
                    .showImageOnFail(R.drawable.default_portrait).cacheInMemory().cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                    .build();
            // sections must be built before sectionCount is derived from its length.
            initSections(this.mDeptOrdinaryMems);
            sectionCount = this.sections.length + 1;
        }

        /**
         * 当ListView数据发生变化时,调用此方法来更新ListView
         *
         * @param mDeptAdminMems
         * @param mDeptOrdinaryMems
         */
        public void updateListView(List<ContactsInfoVO> mDeptAdminMems, List<ContactsInfoVO> mDeptOrdinaryMems) {
            // Only the two displayed lists change; mDeptMembers keeps the constructor's list.
            this.mDeptAdminMems = mDeptAdminMems;
            this.mDeptOrdinaryMems = mDeptOrdinaryMems;
            initSections(this.mDeptOrdinaryMems);
            sectionCount = this.sections.length + 1;
            notifyDataSetChanged();
        }

        /**
         * Returns the position itself rather than the member; rows look members up by section and
         * position instead.
         */
        public Object getItem(int section, int position) {
            return position;
        }

        public long getItemId(int section, int position) {
            return position;
        }

        @Override
        public int getSectionCount() {
            return sectionCount;
        }

        @Override
        public int getCountForSection(int section) {
            if (section == 0) {
                return mDeptAdminMems.size();
            }
            // Letter sections count their members on each call by scanning the whole ordinary
            // list; "#" yields 0 when no member has it.
            return sectionCount > 1 ? getMemBySortLetter(sections[section - 1]).size() : 0;
        }

        @Override
        public View getItemView(int section, int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.addgroupmem_layout_item, null);
                mViewHolder.civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
                mViewHolder.ivAddMem = (ImageView) convertView.findViewById(R.id.iv_addmem);
                mViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // Resolves the member the same way getCountForSection counts, so position must stay
            // below that section's size.
            ContactsInfoVO item = null;
            if (section == 0) {
                item = mDeptAdminMems.get(position);
            } else {
                item = getMemBySortLetter(sections[section - 1]).get(position);
            }
            showImageByUrl(item.getAvatarUrl(), mViewHolder.civ);
            mViewHolder.tvName.setText(item.getUserName());

            if (isSelectMemberMode) {
                // 从已选择界面跳转过来时 已选择的好友不能再次被选择
                if (getExcludeUserIds().contains(item.getUserId())) {
                    // A recycled row may still carry a previous member's listener and tag, so both
                    // are cleared and the icon hidden, leaving excluded members untappable.
                    mViewHolder.ivAddMem.setOnClickListener(null);
                    convertView.setOnClickListener(null);
                    mViewHolder.ivAddMem.setTag(R.id.tag_msg, null);
                    convertView.setTag(R.id.tag_msg, null);
                    mViewHolder.ivAddMem.setVisibility(View.INVISIBLE);
                }
                else {
                    mViewHolder.ivAddMem.setVisibility(View.VISIBLE);
                    // The selected state relies on ContactsInfoVO equality with the list entries,
                    // including those passed in through the intent.
                    if (lstCurrentSelectMembers.contains(item)) {
                        mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        mViewHolder.ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    Log.d("snap_im_test", "user_id:"+item.getUserId()+" "+lstCurrentSelectMembers.contains(item)+" "+String.valueOf(lstCurrentSelectMembers));
                    // Tagging both the icon and the row lets the shared toggle listener find the
                    // member whichever of the two is tapped.
                    mViewHolder.ivAddMem.setTag(R.id.tag_msg, item);
                    convertView.setTag(R.id.tag_msg, item);
                    mViewHolder.ivAddMem.setOnClickListener(getToggleSelectViewListener());
                    convertView.setOnClickListener(getToggleSelectViewListener());
                }
            } else {
                // Outside select mode the icon is removed from the layout, and a tap opens the
                // member's detail page.
                mViewHolder.ivAddMem.setVisibility(View.GONE);
                convertView.setOnClickListener(new ConvertViewListener(section,position));
            }
            return convertView;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            View layout = null;
            // Empty sections, such as "#" with no members or a department without heads, get the
            // blank header layout instead of a title; a new view is inflated on every call.
            int realCount = getCountForSection(section);
            if (realCount > 0) {
                layout = LayoutInflater.from(mContext).inflate(R.layout.groups_list_head, null);
                TextView tvGroupHeadName = (TextView) layout.findViewById(R.id.group_head_name);
                if (section == 0) {
                    tvGroupHeadName.setText("部门负责人");
                } else {
                    tvGroupHeadName.setText(sections[section - 1]);
                }
            } else {
                layout = LayoutInflater.from(mContext).inflate(R.layout.groups_list_null_head, null);
            }
            return layout;
        }

        ToggleSelectViewListener getToggleSelectViewListener() {
            if (mToggleSelectViewListener == null) {
                mToggleSelectViewListener = new ToggleSelectViewListener();
            }
            return mToggleSelectViewListener;
        }


        /**
         * The listener overrides only call the default implementations.
         */
        private void showImageByUrl(String imageUrl, ImageView iv) {
            imageLoader.displayImage(imageUrl, iv, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    super.onLoadingStarted(imageUri, view);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    super.onLoadingFailed(imageUri, view, failReason);

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    super.onLoadingComplete(imageUri, view, loadedImage);

                }

            });
        }

        private void initSections(List<ContactsInfoVO> mDeptOrdinaryMems) {
            alphaIndexer = new HashMap<String, Integer>();
            // 从获取的数据中，解析排序字段
            int j = mDeptOrdinaryMems.size();
            for (int i = 0; i < j; i++) {
                ContactsInfoVO mDeptMember = mDeptOrdinaryMems.get(i);
                // 该字母最后出现的位置
                String firstChar = mDeptMember.getSortLetters();
                alphaIndexer.put(firstChar, i);
            }
            Set<String> keys = alphaIndexer.keySet(); // 返回键的集合
            Iterator<String> it = keys.iterator();
            ArrayList<String> keyList = new ArrayList<String>();
            while (it.hasNext()) { // 判断是否到达Map对象的尾部
                String sectionChar = it.next(); // 返回下一个元素
                if (!sectionChar.equals("#")) {
                    keyList.add(sectionChar);
                }
            }
            Collections.sort(keyList);
            this.sections = new String[keyList.size() + 1];
            keyList.toArray(this.sections); // 将List中的值转化为数组
            this.sections[this.sections.length - 1] = "#";
        }

        /**
         * Returns a new list, in ordinary-list order, of the members whose sort letter equals
         * sortLetter exactly; an unknown letter gives an empty list.
         */
        private List<ContactsInfoVO> getMemBySortLetter(String sortLetter) {
            List<ContactsInfoVO> memberVOs = new ArrayList<ContactsInfoVO>();
            int j = mDeptOrdinaryMems.size();
            for (int i = 0; i < j; i++) {
                if (sortLetter.equals(mDeptOrdinaryMems.get(i).getSortLetters())) {
                    memberVOs.add(mDeptOrdinaryMems.get(i));
                }
            }
            return memberVOs;
        }

        private class ViewHolder {
            CircleImageView civ;
            TextView tvName;
            ImageView ivAddMem;
        }

        /**
         * Handles taps on both the row and its icon. In single-select mode the member goes
         * straight to SelectMembersUtils.invokeListener; otherwise its membership in
         * lstCurrentSelectMembers is toggled, the icon recolored and the bottom bar rebuilt.
         */
        private class ToggleSelectViewListener implements OnClickListener {

            @Override
            public void onClick(View v) {
                ContactsInfoVO item = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                ImageView ivAddMem;

                if (v.getId() == R.id.iv_addmem) {
                    ivAddMem = (ImageView) v;
                }
                else {
                    // When the row itself was tapped, the row's own icon is looked up so it can be
                    // recolored.
                    ivAddMem = (ImageView) v.findViewById(R.id.iv_addmem);
                }
                if (SelectMembersUtils.isSingleSelect(getIntent())) {
                    SelectMembersUtils.invokeListener(item);
                }
                else {
                    if (lstCurrentSelectMembers.contains(item)) {
                        lstCurrentSelectMembers.remove(item);
                    }
                    else {
                        lstCurrentSelectMembers.add(item);
                    }
                    // Checking again after the toggle turns the icon green for a member just added
                    // and dark for one just removed.
                    if (lstCurrentSelectMembers.contains(item)) {
                        ivAddMem.setBackgroundResource(R.drawable.addmem_green);
                    } else {
                        ivAddMem.setBackgroundResource(R.drawable.addmem_dark);
                    }
                    selectMembersBottom.updateListView(lstCurrentSelectMembers);
                }
            }
        }

        /**
         * Keeps the section and position the row had when drawn, and resolves the member again at
         * click time.
         */
        private class ConvertViewListener implements OnClickListener {
            private int section;
            private int position;


            ConvertViewListener(int section,int position) {
                this.section = section;
                this.position = position;
            }
            @Override
            public void onClick(View v) {
                notifyDataSetChanged();
                ContactDetailInfo detailInfo = new ContactDetailInfo();
                // The detail page opens with isFriend false for any department member.
                detailInfo.setIsFriend(false);
                // 第0组为部门负责人
                ContactsInfoVO member = section == 0 ? mDeptAdminMems.get(position)
                        : getMemBySortLetter(sections[section - 1]).get(position);
                detailInfo.setUserId(member.getUserId());
                ContactUtils.goToContactDetailInfoPage(mContext,
                        detailInfo);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the addToActivityStacks call in onCreate.
        if (isSelectMemberMode) {
            SelectMembersUtils.removeFromActivityStacks(this);
        }
        super.onDestroy();
    }

    /**
     * Reads "myExcludeUserIds" once and falls back to an empty list, so callers never get null.
     */
    public ArrayList<String> getExcludeUserIds() {
        if (excludeUserIds == null) {
            excludeUserIds = getIntent().getStringArrayListExtra("myExcludeUserIds");
        }
        if (excludeUserIds == null) {
            excludeUserIds = new ArrayList<String>();
        }
        return excludeUserIds;
    }

    /**
     * In select mode, back from either the title bar or the system key returns the current
     * selection under "mySelectUserVOs" with RESULT_OK, the same key the intent supplied it under;
     * otherwise it just finishes.
     */
    private void doBack() {
        if (isSelectMemberMode) {
            Intent intent = new Intent();
            intent.putParcelableArrayListExtra("mySelectUserVOs", lstCurrentSelectMembers);
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    private void initCurrentSelect() {
        // The intent's list, when present, becomes the working list that toggles change and doBack
        // returns.
        lstCurrentSelectMembers = getIntent().getParcelableArrayListExtra("mySelectUserVOs");
        if (lstCurrentSelectMembers == null) {
            lstCurrentSelectMembers = new ArrayList<ContactsInfoVO>();
        }
        selectMembersBottom.updateListView(lstCurrentSelectMembers);
    }

    /**
     * Orders by sort letter only: equal letters give 0, "@" comes first, "#" comes last, and
     * anything else uses String order. Example: "#" against "A" fails the first three checks and
     * hits the o1 "#" case, returning 1, so "#" goes after "A".
     */
    private class PinyinComparator implements Comparator<ContactsInfoVO> {
        @Override
        public int compare(ContactsInfoVO o1, ContactsInfoVO o2) {
            if (o1.getSortLetters().equals(o2.getSortLetters())) {
                return 0;
            } else if (o1.getSortLetters().equals("@") || o2.getSortLetters().equals("#")) {
                return -1;
            } else if (o1.getSortLetters().equals("#") || o2.getSortLetters().equals("@")) {
                return 1;
            } else {
                return o1.getSortLetters().compareTo(o2.getSortLetters());
            }
        }
    }

    Handler mHandler;

    class MyHandler extends Handler {

        /**
         * The weak reference lets handleMessage skip work once the activity has been collected.
         */
        WeakReference<DepartmentMemActivity> ins;

        MyHandler(DepartmentMemActivity activity) {
            ins = new WeakReference<DepartmentMemActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DepartmentMemActivity acy = ins.get();
            if (acy == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    // Message 1 is sent only after a refresh load; it redraws the list and ends
                    // the pull-to-refresh animation.
                    mDepartmentMemAdapter.notifyDataSetChanged();
                    refreshableView.finishRefreshing();
                    break;
            }
            ;
        }
    }
}
