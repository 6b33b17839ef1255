/*
 * Shows a list of colleagues fetched from the server, sorted by pinyin into letter sections,
 * filtered by the search box and jumped through with the side letter bar. The "mark" intent extra
 * picks the mode: 0 opens a colleague's calendar on row tap, 3 returns the tapped user's id, and 1
 * and 2 let the user toggle contacts into a selection, with 2 allowing only one at a time.
 * Selected contacts appear in a horizontal avatar strip and are returned on save as parallel id
 * and name lists. mMap, avatarUrls, userIds, userNames and count are kept in step by each toggle
 * path. sections is rebuilt by initSections whenever the contact adapter's list changes, and is
 * read by the adapter and the side bar.
 */
package com.neusoft.snap.activities.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.PinyinComparator;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SearchEditText;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.views.StretchedListView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Description:通讯录
 * <p>
 * 
 */
public class ContactsActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * Action URL for get contact
     */
    private String contactUrl = com.neusoft.nmaf.im.constant.UrlConstant.getMainMobileUrls() + "colleague/all/obtain";

    /**
     * headLeftLayout
     */
    private RelativeLayout headLeftLayout;
    /**
     * bt_back
     */
    private Button btBack;
    /**
     * headMidTxt
     */
    private TextView headMidTxt;
    /**
     * mSearchEditText
     */
    private SearchEditText mSearchEditText;

    /**
     * PinnedHeaderListView
     */
    private PinnedHeaderListView mPinnedHeaderListView;
    /**
     * mContactsResponse
     */
    private ContactsResponse mContactsResponse;
    /**
     * mContactAdapter
     */
    private ContactAdapter mContactAdapter;
    /**
     * mContacts is List<ContactsInfoVO>
     */
    private List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>();
    /**
     * imageLoader
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * sections
     */
    private String[] sections = new String[] {};
    /**
     * alphaIndexer
     */
    private HashMap<String, Integer> alphaIndexer;
    /**
     * tvNoContact
     */
    private TextView tvNoContact;
    /**
     * pinyinComparator
     */
    private PinyinComparator pinyinComparator;
    /**
     * progressBar
     */
    private RelativeLayout progressBar;
    /**
     * sideBar
     */
    private SideBar sideBar;
    /**
     * mAddMemberAdapter
     */
    private AddMemberAdapter mAddMemberAdapter;

    /**
     * options
     */
    private DisplayImageOptions options;
    /**
     * avatarUrls is List<ContactsInfoVO>
     */
    private List<ContactsInfoVO> avatarUrls = new ArrayList<ContactsInfoVO>();
    /**
     * mStretchedListView
     */
    private StretchedListView mStretchedListView;
    /**
     * mMap is HashMap<String,Boolean>
     */
    private HashMap<String, Boolean> mMap = new HashMap<String, Boolean>();
    /**
     * count 为保存时显示人数
     */
    private int count = 0;
    /**
     * btSave
     */
    private Button btSave;
    /**
     * 根据mark来判断是哪个页面里调取的该页面
     */
    private int mark = 0;
    /**
     * mScrollView
     */
    private HorizontalScrollView mScrollView;
    /**
     * rlBottom
     */
    private RelativeLayout rlBottom;
    /**
     * userIds 保存选中的联系人
     */
    private List<String> userIds = new ArrayList<String>();
    /**
     * userNames 保存选择的联系人姓名
     */
    private List<String> userNames = new ArrayList<String>();
    /**
     * isCheck 选择负责人时是否已选中一人
     */
    private boolean isCheck = false;
    /**
     * code
     */
    private String code = "";
    /**
     * msg
     */
    private String msg = "";

    /**
     * Views are looked up before listeners are attached, and mAddMemberAdapter is created before
     * the request starts because the success callback attaches it to the strip. A mark outside 0
     * to 3 leaves the title as the layout sets it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.task_contact_layout);

        // 实例化拼音比较器
        pinyinComparator = new PinyinComparator();

        // Defaults to 0, the calendar-viewing mode, when the caller passes no "mark" extra.
        mark = getIntent().getIntExtra("mark", 0);

        initViews();
        initListeners();
        // The adapter is given the same list object as the avatarUrls field, so additions and
        // removals made on the field are already visible to it before updateListView refreshes the
        // strip.
        mAddMemberAdapter = new AddMemberAdapter(this, avatarUrls);

        if (mark == 0) {
            headMidTxt.setText("查看同事日历");
        } else if (mark == 1) {
            headMidTxt.setText("选择参与人");
        } else if (mark == 2) {
            headMidTxt.setText("选择负责人");
        } else if (mark == 3) {
            headMidTxt.setText("@联系人");
        }
        // Shared by both adapters; a missing or failing avatar URL shows the default portrait.
        options = new DisplayImageOptions.Builder().showStubImage(0).showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait).cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The request is asynchronous, so mContactAdapter stays null until onSuccess finds at
        // least one contact; the side bar and filterData both check for that.
        getContacts(contactUrl);
    }

    /**
     * 
     * initViews: 实例化控件
     * <p>
     *
     * @return void
     */
    private void initViews() {

        headLeftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout);
        btBack = (Button) findViewById(R.id.bt_back);
        headMidTxt = (TextView) findViewById(R.id.headMidTxt);
        mSearchEditText = (SearchEditText) findViewById(R.id.contact_filter_edit);
        rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
        btSave = (Button) findViewById(R.id.bt_save);
        mStretchedListView = (StretchedListView) findViewById(R.id.contact_icon_list);
        mScrollView = (HorizontalScrollView) findViewById(R.id.mScroll);
        mPinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.contact_list);
        tvNoContact = (TextView) findViewById(R.id.title_layout_no_contact);
        sideBar = (SideBar) findViewById(R.id.sidrbar);
        progressBar = (RelativeLayout) findViewById(R.id.progressBar);
    }

    /**
     * 
     * initListeners: 初始化事件监听器
     * <p>
     *
     * @return void
     */
    private void initListeners() {
        headLeftLayout.setOnClickListener(this);
        btBack.setOnClickListener(this);
        btSave.setOnClickListener(this);
        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            // Maps the touched letter to a flat list position by adding, for each earlier section,
            // its row count plus one for its header. Example: sections [A, B, #] with 3 A rows and
            // 2 B rows; touching "#" gives index 2 and pos (3+1)+(2+1)=7, the "#" header. A letter
            // with no section leaves the list where it is. Letters in sections are unique, so at
            // most one index matches.
            @Override
            public void onTouchingLetterChanged(String s) {
                // 该字母首次出现的位置
                if (null != mContactAdapter) {
                    int position = 0;
                    int pos = 0;
                    boolean existFlag = false;
                    for (int i = 0; i < sections.length; i++) {
                        if (s.equals(sections[i])) {
                            position = i;
                            existFlag = true;
                        }
                    }
                    for (int k = 0; k < position; k++) {
                        pos = pos + mContactAdapter.getCountForSection(k) + 1;
                    }

                    if (existFlag) {
                        mPinnedHeaderListView.setSelection(pos);
                    }
                }

            }
        });

        // Filtering runs on every edit, so clearing the box restores the full sorted list.
        mSearchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
                filterData(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Tapping an avatar in the strip removes that contact from the selection and updates the
        // row icons, the save count and the strip.
        StretchedListView.OnItemClickListener mListener = new StretchedListView.OnItemClickListener() {
            @Override
            public void onItemClick(StretchedListView parent, View view, int position, long id) {

                // Clear the flag by user id and redraw the main list, so that the contact's row
                // shows the dark icon again.
                mMap.put(avatarUrls.get(position).getUserId(), false);
                // 更新ContactAdapter内容
                mContactAdapter.notifyDataSetChanged();
                // The id and name are removed while avatarUrls still holds the contact, since each
                // of these reads goes through avatarUrls.get(position); removing the VO first
                // would shift the indexes.
                userIds.remove(avatarUrls.get(position).getUserId());
                userNames.remove(avatarUrls.get(position).getUserName());
                avatarUrls.remove(avatarUrls.get(position));
                mAddMemberAdapter.updateListView(avatarUrls);
                count--;
                btSave.setText("保存" + "(" + count + ")");
                // Clearing isCheck lets mode 2 accept a new responsible person after the current
                // one is dropped from the strip.
                isCheck = false;
            }
        };

        mStretchedListView.setOnItemClickListener(mListener);

    }

    /**
     * 
     * getContacts: 获取联系人
     * <p>
     *
     * @return void
     */
    private void getContacts(String target) {
        // With no network a toast is shown and no request is made, so the progress bar never
        // appears and the list stays empty.
        if (!CheckNetUtil.isNetworkAvailable()) {
            Toast.makeText(ContactsActivity.this, this.getResources().getString(R.string.please_check_network),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // onStart shows the progress overlay and onFinish hides it, so it is hidden on both
        // success and failure.
        SnapHttpClient.getIntent(target, null, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, JSONObject jsonObject) {
                super.onSuccess(statusCode, jsonObject);
                try {
                    // Missing "code" or "msg" keys make getString throw; the JSONException is only
                    // printed and the list is left unchanged.
                    code = jsonObject.getString("code");
                    msg = jsonObject.getString("msg");
                    // "0" means success; any other code shows the server's msg text.
                    if ("0".equals(code)) {
                        mContactsResponse = new ContactsResponse();
                        mContactsResponse.parseJson(jsonObject);
                        // Cleared before addAll so that a repeated load replaces the contacts
                        // instead of appending duplicates.
                        mContacts.clear();
                        mContacts.addAll(mContactsResponse.getContactsInfoVOs());
                        // With zero contacts no adapter is set, so the list stays blank and
                        // mContactAdapter stays null.
                        if (mContacts.size() > 0) {
                            // 根据a-z进行排序源数据
                            Collections.sort(mContacts, pinyinComparator);
                            mContactAdapter = new ContactAdapter(ContactsActivity.this, mContacts);
                            mPinnedHeaderListView.setAdapter(mContactAdapter);
                            // The avatar strip's adapter is attached only after contacts have
                            // loaded.
                            mStretchedListView.setAdapter(mAddMemberAdapter);
                        }
                    } else {
                        Toast.makeText(ContactsActivity.this, msg, 1000).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                Toast.makeText(ContactsActivity.this, "failure", 1000).show();
            }

            @Override
            public void onFinish() {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 
     * filterData: 根据输入框中的值来过滤数据并更新ListView
     * <p>
     *
     * @return void
     * @param filterStr
     *            filterStr
     */
    private void filterData(String filterStr) {
        // Builds the list to display: the whole contact list for empty text, otherwise the
        // contacts that match.
        List<ContactsInfoVO> filterDateList = new ArrayList<ContactsInfoVO>();

        if (TextUtils.isEmpty(filterStr)) {
            // This makes filterDateList the same object as mContacts, so the sort below reorders
            // the master list in place; it is already pinyin-sorted, so the order stays the same.
            filterDateList = mContacts;
            tvNoContact.setVisibility(View.GONE);
        } else {
            filterDateList.clear();
            for (ContactsInfoVO sortModel : mContacts) {
                String name = sortModel.getUserName();
                // A contact matches if its name contains the typed text anywhere, or if
                // ChineseToPinyin's conversion of the name starts with it; both tests compare
                // case-sensitively.
                if (name.indexOf(filterStr.toString()) != -1
                        || ChineseToPinyin.getPingYin(name).startsWith(filterStr.toString())) {
                    filterDateList.add(sortModel);
                }
            }
        }

        // 根据a-z进行排序
        Collections.sort(filterDateList, pinyinComparator);
        // Null before any contacts have loaded; then only the no-contact label is updated.
        if (mContactAdapter != null) {
            mContactAdapter.updateListView(filterDateList);
        }
        // The label is shown for any empty result, including empty search text when no contacts
        // were loaded.
        if (filterDateList.size() == 0) {
            tvNoContact.setVisibility(View.VISIBLE);
        } else {
            tvNoContact.setVisibility(View.GONE);
        }
    }

    /**
     * 
     * getContactBySortLetter: 根据首字母来过滤数据
     * <p>
     *
     * @return List<ContactsInfoVO>
     * @param mLists
     *            is List<ContactsInfoVO>
     * @param sortLetter
     *            is String
     */
    private List<ContactsInfoVO> getContactBySortLetter(List<ContactsInfoVO> mLists, String sortLetter) {
        // A linear scan that keeps list order, so a section's rows follow the pinyin sort. It runs
        // once for every section count and for every row bind or click, each time over the whole
        // list. The local list shadows the field of the same name.
        List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>();
        for (int i = 0; i < mLists.size(); i++) {
            if (sortLetter.equals(mLists.get(i).getSortLetters())) {
                mContacts.add(mLists.get(i));
            }
        }
        return mContacts;

    }

    /**
     * 
     * initSections: 根据联系人首字母初始化分组
     * <p>
     *
     * @return void
     * @param mContacts
     *            联系人列表
     */
    private void initSections(List<ContactsInfoVO> mContacts) {
        // Rebuilds the shared sections array from the sort letters of the given list; only the
        // map's key set is used, and the stored indexes are overwritten per letter.
        int j;
        alphaIndexer = new HashMap<String, Integer>();
        j = mContacts.size();
        for (int i = 0; i < j; i++) {
            ContactsInfoVO mDeptMember = mContacts.get(i);
            // 得到字母表位置
            String firstChar = mDeptMember.getSortLetters();
            alphaIndexer.put(firstChar, i);
        }
        Set<String> keys = alphaIndexer.keySet();// set条目中选取键的Set视图。
        Iterator<String> it = keys.iterator();
        ArrayList<String> keyList = new ArrayList<String>();
        while (it.hasNext()) {
            String key = it.next();
            // "#" is left out here so it can be placed last, after the letters are sorted.
            if (!key.equals("#")) {
                keyList.add(key);
            }
        }
        // Example: sort letters B, A, #, A give keyList [A, B] and sections [A, B, #]. "#" is
        // added even when no contact has it, which yields a section with zero rows; an empty list
        // gives sections ["#"].
        Collections.sort(keyList);
        sections = new String[keyList.size() + 1];
        // The array has one slot more than keyList, so toArray fills the leading slots and puts
        // null just after them; the next line overwrites that null with "#".
        keyList.toArray(sections);
        sections[sections.length - 1] = "#";
    }

    /**
     * 
     * onClick: 按钮的监听方法
     * <p>
     *
     * @return void
     * @param v
     *            is View
     */
    @Override
    public void onClick(View v) {
        // The header area and the back button both close without setting a result.
        switch (v.getId()) {
        case R.id.headLeftLayout:
            finish();
            break;
        case R.id.bt_back:
            finish();
            break;
        // The casts hold because both fields are created as ArrayList. A result code is set only
        // in modes 1 and 2 and equals the mode, so callers can tell the participant list from the
        // responsible person; in other modes the caller gets the platform's default canceled
        // result.
        case R.id.bt_save:
            Intent intent = new Intent();
            intent.putStringArrayListExtra("userIds", (ArrayList<String>) userIds);
            intent.putStringArrayListExtra("userNames", (ArrayList<String>) userNames);
            if (mark == 1) {
                setResult(1, intent);
            } else if (mark == 2) {
                setResult(2, intent);
            }
            finish();
            break;
        default:
            break;
        }
    }

    /*
     * 联系人Adapter
     */
    private final class ContactAdapter extends SectionedBaseAdapter {
        /**
         * Holds whatever list was last passed in, either the full contact list or a filtered one,
         * while the section names come from the activity's shared sections array.
         */
        private List<ContactsInfoVO> mContacts;
        private Context mContext;
        private ContactsInfoVO mContactVO = null;

        /**
         * 
         * 创建一个新的实例 ContactAdapter.
         * <p>
         *
         * @param mContext
         *            is Context
         * @param mContacts
         *            is List<ContactsInfoVO>
         */
        public ContactAdapter(Context mContext, List<ContactsInfoVO> mContacts) {
            // Besides building sections, the constructor puts a false flag in mMap for every
            // contact. Filtering does not repeat this, so selections survive changes to the search
            // text.
            this.mContext = mContext;
            this.mContacts = mContacts;
            initSections(mContacts);
            int j = mContacts.size();
            for (int i = 0; i < j; i++) {
                mMap.put(mContacts.get(i).getUserId(), false);
            }
        }

        /**
         * 
         * updateListView: 更新列表
         * 筛选后更新
         * <p>
         *
         * @return void
         * @param mContact
         *            筛选后的联系人列表
         */
        public void updateListView(List<ContactsInfoVO> mContact) {
            // Sections are rebuilt for the new list before the refresh, because the section and
            // row counts are computed from sections and mContacts.
            this.mContacts = mContact;
            initSections(mContacts);
            notifyDataSetChanged();
        }

        
        /**
         * Returns the position index rather than the contact; rows are looked up through
         * getContactBySortLetter instead.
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
            // Includes the trailing "#" section, so after any initSections call this is at least
            // 1.
            return sections.length;
        }

        
        @Override
        public int getCountForSection(int section) {
            // sections starts as an empty array, so this guard covers any call made before
            // initSections has run.
            if (sections.length > 0) {
                return getContactBySortLetter(mContacts, sections[section]).size();
            } else {
                return 0;
            }
        }

        
        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            final ViewHolder mViewHolder;
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.task_contact_layout_item, null);
                mViewHolder.civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
                mViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
                mViewHolder.tvDept = (TextView) convertView.findViewById(R.id.user_dept);
                mViewHolder.tvPos = (TextView) convertView.findViewById(R.id.user_pos);
                mViewHolder.ivAddcontact = (ImageView) convertView.findViewById(R.id.iv_addcontact);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // mContactVO is a single field that each bind overwrites, so the click listeners below
            // do not use it. They capture section and position and look the contact up again when
            // clicked, against the list current at that time.
            mContactVO = getContactBySortLetter(mContacts, sections[section]).get(position);
            imageLoader.displayImage(mContactVO.getAvatarUrl(), mViewHolder.civ, options);
            mViewHolder.tvName.setText(mContactVO.getUserName());
            mViewHolder.tvDept.setText(mContactVO.getDeptInfos());
            mViewHolder.tvPos.setText(mContactVO.getPos());

            // A recycled row gets a new listener on each bind, replacing the one set for its
            // earlier contact. Modes 0 and 3 listen on the whole row; modes 1 and 2 listen only on
            // the add icon.
            switch (mark) {
            case 0:
                mViewHolder.ivAddcontact.setVisibility(View.GONE);
                // Opens ColleagueCalendarActivity for the tapped contact, passing its user id and
                // name.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(ContactsActivity.this, ColleagueCalendarActivity.class);
                        intent.putExtra("userId", getContactBySortLetter(mContacts, sections[section]).get(position)
                                .getUserId());
                        intent.putExtra("userName", getContactBySortLetter(mContacts, sections[section]).get(position)
                                .getUserName());
                        startActivity(intent);
                    }
                });
                break;
            case 1:
                mViewHolder.ivAddcontact.setVisibility(View.VISIBLE);
                mViewHolder.ivAddcontact.setOnClickListener(new View.OnClickListener() {

                    // Toggles the contact: a set flag means it is selected, so it is removed from
                    // the strip, ids, names and count; otherwise it is added to all of them. count
                    // tracks the size of avatarUrls, so selecting two contacts shows "保存(2)".
                    @Override
                    public void onClick(View v) {

                        // Unboxing needs an entry for every listed id; the ContactAdapter
                        // constructor puts false for each contact. Each contact has its own flag,
                        // keyed by user id.
                        if (mMap.get(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId())) {
                            v.setBackgroundResource(R.drawable.addcontact_dark);
                            mMap.put(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId(),
                                    false);
                            avatarUrls.remove(getContactBySortLetter(mContacts, sections[section]).get(position));
                            userIds.remove(getContactBySortLetter(mContacts, sections[section]).get(position)
                                    .getUserId());
                            userNames.remove(getContactBySortLetter(mContacts, sections[section]).get(position)
                                    .getUserName());
                            count--;
                            btSave.setText("保存" + "(" + count + ")");
                            mAddMemberAdapter.updateListView(avatarUrls);
                        } else {
                            v.setBackgroundResource(R.drawable.addcontact_green);
                            mMap.put(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId(),
                                    true);
                            avatarUrls.add(getContactBySortLetter(mContacts, sections[section]).get(position));
                            userIds.add(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId());
                            userNames.add(getContactBySortLetter(mContacts, sections[section]).get(position)
                                    .getUserName());
                            count++;
                            btSave.setText("保存" + "(" + count + ")");
                            mAddMemberAdapter.updateListView(avatarUrls);
                        }

                    }
                });
                break;
            case 2:
                mViewHolder.ivAddcontact.setVisibility(View.VISIBLE);
                mViewHolder.ivAddcontact.setOnClickListener(new View.OnClickListener() {

                    // Same toggle as mode 1, except that a contact is added only while isCheck is
                    // false. A second pick does nothing until the current one is removed from its
                    // row or from the strip, which clears isCheck.
                    @Override
                    public void onClick(View v) {

                        if (mMap.get(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId())) {
                            v.setBackgroundResource(R.drawable.addcontact_dark);
                            mMap.put(getContactBySortLetter(mContacts, sections[section]).get(position).getUserId(),
                                    false);
                            avatarUrls.remove(getContactBySortLetter(mContacts, sections[section]).get(position));
                            userIds.remove(getContactBySortLetter(mContacts, sections[section]).get(position)
                                    .getUserId());
                            userNames.remove(getContactBySortLetter(mContacts, sections[section]).get(position)
                                    .getUserName());
                            count--;
                            btSave.setText("保存" + "(" + count + ")");
                            mAddMemberAdapter.updateListView(avatarUrls);
                            isCheck = false;
                        } else {

                            if (!isCheck) {

                                v.setBackgroundResource(R.drawable.addcontact_green);
                                mMap.put(getContactBySortLetter(mContacts, sections[section]).get(position)
                                        .getUserId(), true);
                                avatarUrls.add(getContactBySortLetter(mContacts, sections[section]).get(position));
                                userIds.add(getContactBySortLetter(mContacts, sections[section]).get(position)
                                        .getUserId());
                                userNames.add(getContactBySortLetter(mContacts, sections[section]).get(position)
                                        .getUserName());
                                count++;
                                btSave.setText("保存" + "(" + count + ")");
                                mAddMemberAdapter.updateListView(avatarUrls);
                                isCheck = true;
                            }
                        }

                    }
                });
                break;
            case 3:
                mViewHolder.ivAddcontact.setVisibility(View.GONE);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Returns the tapped user's id under the key "name" with RESULT_OK and
                        // closes the screen.
                        Intent intent = new Intent();
                        intent.putExtra("name", getContactBySortLetter(mContacts, sections[section]).get(position)
                                .getUserId());
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
                break;
            default:
                break;
            }

            // Sets the icon from the stored flag on every bind, so a recycled row shows the state
            // of its current contact instead of the previous one.
            if (mMap.get(mContactVO.getUserId())) {
                mViewHolder.ivAddcontact.setBackgroundResource(R.drawable.addcontact_green);
            } else {
                mViewHolder.ivAddcontact.setBackgroundResource(R.drawable.addcontact_dark);
            }
            return convertView;

        }

        
        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // Headers are reused when possible; each one only shows its section's letter.
            if (convertView == null) {
                // 说明不是一个之前构造过的view, 我们必须创建一个新的给他
                convertView = LayoutInflater.from(mContext).inflate(R.layout.task_contact_item_head, null);
            }
            TextView tvGroupHeadName = (TextView) convertView.findViewById(R.id.contact_head_name);
            tvGroupHeadName.setText(sections[section]);
            return convertView;
        }
    }

    /**
     * Caches a row's child views in its tag so rebinding does not repeat the lookups.
     */
    private class ViewHolder {
        CircleImageView civ;
        TextView tvName;
        TextView tvDept;
        TextView tvPos;
        ImageView ivAddcontact;
    }

    /*
     * 添加参与人Adapter
     */
    private final class AddMemberAdapter extends BaseAdapter {

        /**
         * The same list object as the activity's avatarUrls field unless updateListView is passed
         * a different one.
         */
        private List<ContactsInfoVO> avatarUrls;
        private Context mContext;

        public AddMemberAdapter(Context mContext, List<ContactsInfoVO> avatarUrls) {
            this.mContext = mContext;
            this.avatarUrls = avatarUrls;
        }

        /**
         * 
         * updateListView: 更新列表
         * <p>
         *
         * @return void
         * @param avatarUrl
         *            已选中的联系人列表
         */
        public void updateListView(List<ContactsInfoVO> avatarUrl) {
            // The bottom bar, which holds the strip and the save button, is visible only while at
            // least one contact is selected.
            this.avatarUrls = avatarUrl;
            if (avatarUrl.size() > 0) {
                rlBottom.setVisibility(View.VISIBLE);
            } else {
                rlBottom.setVisibility(View.GONE);
            }
            notifyDataSetChanged();
            // After 200 ms the strip is scrolled right by the summed width of all avatars, so the
            // newest one is in view. Each width comes from a freshly inflated item measured with
            // unspecified specs (measure(0, 0)); HorizontalScrollView limits the scroll to its
            // content, so the total can exceed the visible width.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    int totalWidth = 0;
                    for (int i = 0; i < getCount(); i++) {
                        View listItem = getView(i, null, mStretchedListView);
                        listItem.measure(0, 0);
                        totalWidth += listItem.getMeasuredWidth();
                    }
                    mScrollView.scrollTo(totalWidth, 0);
                }
            }, 200);
        }

        
        @Override
        public int getCount() {
            return avatarUrls.size();
        }

        
        @Override
        public Object getItem(int position) {
            return position;
        }

        
        @Override
        public long getItemId(int position) {
            return position;
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled item when there is one, and binds only the avatar image.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.addmemicon_item, null);
            }
            CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
            imageLoader.displayImage(avatarUrls.get(position).getAvatarUrl(), civ, options);
            return convertView;
        }

    }

}
