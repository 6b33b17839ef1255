/*
 * Shows the phone's address-book contacts grouped under section letters, with pinned headers and a
 * side bar to jump between letters. After loading the contacts it sends all their phone numbers to
 * the server. Contacts whose numbers match registered users are marked and given that user's id,
 * relation and name. Matched rows show the user's avatar and name, plus an add button or an added
 * label; tapping a matched row opens its detail page. The adapter owns the contact lists, but
 * section letters and match flags live in activity fields it shares.
 */
package com.neusoft.snap.activities.contact;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapNoDataTip;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.views.SideBar;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileContactsActivity extends NmafFragmentActivity {

    private PinnedHeaderListView pinnedHeaderListView;
    private SnapNoDataTip noDataTip;
    private SideBar sideBar;
    private SnapTitleBar titleBar;

    private ContactsAdapter contactAdapter;
    /**
     * Starts empty so the adapter reports zero sections, and the side bar finds nothing, before
     * any data arrives.
     */
    private String[] sections = new String[0];
    /**
     * Sized as section count × total contacts, so any position within a section fits. Entries are
     * only ever set to true; they reset when updateListView allocates a new array.
     */
    private boolean[][] isSnapUser;// 按分组和组内位置标记是否为已注册用户
    private List<ContactsInfoVO> contactList = new ArrayList<ContactsInfoVO>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mobile_contacts);

        initView();

        // The adapter must exist before loadData, which calls it directly.
        contactAdapter = new ContactsAdapter();
        pinnedHeaderListView.setAdapter(contactAdapter);

        loadData();
    }

    public void initView() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        pinnedHeaderListView = (PinnedHeaderListView) findViewById(R.id.mobile_contacts_list);
        noDataTip = (SnapNoDataTip) findViewById(R.id.no_data_tip);
        sideBar = (SideBar) findViewById(R.id.side_bar);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String s) {
                if (contactAdapter != null) {
                    boolean existFlag = false;
                    int position = 0;
                    for (int i = 0; i < sections.length; i++) {
                        if (s.equals(sections[i])) {
                            position = i;
                            existFlag = true;
                        }
                    }
                    // List index of the touched letter's header: each earlier section adds its
                    // rows plus one header row. Example: sections A, B, C with 2, 3 and 1
                    // contacts; touching "C" gives (2+1)+(3+1)=7. An absent letter leaves
                    // existFlag false, so the list does not move.
                    int count = 0;
                    for (int i = 0; i < position; i++) {
                        count = count + contactAdapter.getCountForSection(i) + 1;// header也形成item，section+1
                    }
                    if (existFlag) {
                        pinnedHeaderListView.setSelection(count);
                    }
                }
            }
        });
    }

    public void loadData() {
        showLoading();
        contactList = ContactUtils.getMobileContacts();
        // A null result skips all updates.
        if (contactList != null) {
            contactAdapter.updateListView(contactList);
            contactAdapter.notifyDataSetChanged();
            // An empty address book hides the list container and shows a tip covering both no
            // contacts and no permission.
            if (contactList.size() == 0) {
                hideLoading();
                findViewById(R.id.fragment_content).setVisibility(View.GONE);
                noDataTip.doTipsView(getString(R.string.no_data_or_no_permission));
            } else {
                // 获取所有参数，使用接口查询额遇是哪些人
                List<String> numberList = new ArrayList<String>();
                for (ContactsInfoVO contactsInfoVO : contactList) {
                    numberList.add(contactsInfoVO.getMobilephone());
                }
                // Every contact's phone number is joined into one string and sent as the
                // "contacts" parameter.
                String numbers = CommonUtils.List2String(numberList);

                String url = UrlConstant.getMainUrls() + "friend/mobiles";
                RequestParams params = new RequestParams();
                params.put("contacts", numbers);
                SnapHttpClient.getDirect(url, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int stateCode, JSONObject response) {
                        hideLoading();
                        // Only HTTP 200 is parsed; the "friends" array is converted into
                        // ContactsInfoVO objects used for matching.
                        if (stateCode == 200) {
                            List<ContactsInfoVO> snapContactsList = new ArrayList<ContactsInfoVO>();
                            JSONArray dataArray = MyJsonUtils.getJSONArray(response, "friends");
                            // 通过json转对象

                            List<ContactsInfoVO> snapDataList = MyJsonUtils.fromJsonArray(
                                    dataArray.toString(),
                                    ContactsInfoVO.class);
                            contactAdapter.updateSnapDataList(snapDataList);
                        } else {
                            SnapToast.showToast(getActivity(), "用户匹配失败");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // On failure the contacts stay listed, all shown as unmatched.
                        hideLoading();
                        SnapToast.showToast(getActivity(), "用户匹配失败");
                    }
                });
            }

        }

    }

    class ViewHolder {
        CircleImageView imageView;
        TextView tvName;
        TextView tvContent;
        Button btnAdd;
        TextView tvAdded;
    }

    /**
     * dataList holds every address-book contact and snapDataList the registered users returned by
     * the server. Rows are found by filtering dataList by each section's letter.
     */
    class ContactsAdapter extends SectionedBaseAdapter {

        private List<ContactsInfoVO> dataList = new ArrayList<ContactsInfoVO>();
        private List<ContactsInfoVO> snapDataList = new ArrayList<ContactsInfoVO>();

        /**
         * Matching compares phone numbers exactly. Example: if the contact "138…" equals a server
         * entry's mobilephone, that server entry's userId, relation and userName are copied onto
         * the address-book contact. Each pair is compared, so the cost is contacts × matches.
         */
        public void updateSnapDataList(List<ContactsInfoVO> snapContactsList) {
            this.snapDataList.clear();
            this.snapDataList.addAll(snapContactsList);
            // 从通讯录中，匹配联系人用户是否存在
            if (dataList.size() > 0 && snapDataList.size() > 0) {
                for (ContactsInfoVO contactsInfoVO : dataList) {
                    for (ContactsInfoVO snapContactInfo : snapDataList) {
                        if (contactsInfoVO.getMobilephone().equals(snapContactInfo.getMobilephone())) {
                            contactsInfoVO.setUserId(snapContactInfo.getUserId());
                            contactsInfoVO.setRelation(snapContactInfo.getRelation());
                            contactsInfoVO.setUserName(snapContactInfo.getUserName());
                        }
                    }
                }
                notifyDataSetChanged();
            }

        }

        /**
         * Replacing the contacts recomputes the section letters and reallocates isSnapUser, which
         * clears earlier match flags.
         */
        public void updateListView(List<ContactsInfoVO> mContactsInfoVOs) {
            this.dataList.clear();
            this.dataList.addAll(mContactsInfoVOs);
            sections = ContactUtils.getSections(dataList);
            isSnapUser = new boolean[sections.length][dataList.size()];

            notifyDataSetChanged();
        }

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
            // Each call filters the whole dataList by the section's letter. The guard returns 0
            // before any sections exist.
            return sections.length > 0 ? ContactUtils.getContactBySortLetter(dataList, sections[section]).size() : 0;
        }

        @Override
        public View getItemView(final int section, final int position, View convertView, ViewGroup parent) {
            final ContactsInfoVO contactsInfoVO = ContactUtils.getContactBySortLetter(dataList, sections[section])
                    .get(position);
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = View.inflate(getActivity(), R.layout.item_mobile_contacts_list, null);
                viewHolder.imageView = (CircleImageView) convertView.findViewById(R.id.item_img);
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.item_name);
                viewHolder.tvContent = (TextView) convertView.findViewById(R.id.item_content);
                viewHolder.tvAdded = (TextView) convertView.findViewById(R.id.item_right_text);
                viewHolder.btnAdd = (Button) convertView.findViewById(R.id.item_right_button);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // 判断用户是否存在
            for (int i = 0; i < snapDataList.size(); i++) {
                if (contactsInfoVO.getMobilephone().equals(snapDataList.get(i).getMobilephone())) {
                    isSnapUser[section][position] = true;
                }
            }

            viewHolder.tvName.setText(contactsInfoVO.getMobileContactName());
            if (isSnapUser[section][position]) {

                // 弹出通讯录用户详情
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleSelect(v, section, position);
                    }
                });

                // 绑定好友头像
                String avatarUrl = UrlConstant.getUserAvatarUrlSmall(contactsInfoVO.getUserId());
                ImageLoader.getInstance().displayImage(avatarUrl, viewHolder.imageView);
                // 绑定好友昵称
                viewHolder.tvContent.setVisibility(View.VISIBLE);
                viewHolder.tvContent.setText("snap:" + contactsInfoVO.getUserName());
                // The current user's own row shows neither the add button nor the added label. For
                // other users, relation "2" shows the added label; any other relation shows the
                // add button.
                if (UserProfileManager.getInstance().getCurrentUserId().equals(contactsInfoVO.getUserId())) {
                    viewHolder.btnAdd.setVisibility(View.INVISIBLE);
                    viewHolder.tvAdded.setVisibility(View.INVISIBLE);
                } else {
                    // 绑定添加好友点击
                    if (contactsInfoVO.getRelation().equals("2")) {
                        viewHolder.btnAdd.setVisibility(View.INVISIBLE);
                        viewHolder.tvAdded.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.btnAdd.setVisibility(View.VISIBLE);
                        viewHolder.tvAdded.setVisibility(View.INVISIBLE);
                        // The contact is stored in the button's tag and read back on click, so a
                        // recycled button always uses the contact it was last bound to.
                        viewHolder.btnAdd.setTag(R.id.tag_msg, contactsInfoVO);
                        viewHolder.btnAdd.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ContactsInfoVO item = (ContactsInfoVO) v.getTag(R.id.tag_msg);
                                ContactUtils.goToAddFriendActivity(getActivity(), item.getUserId());
                            }
                        });
                    }
                }
            } else {

                // 绑定好友默认头像
                viewHolder.imageView.setImageResource(R.drawable.default_portrait);
                // 不跳转
                convertView.setOnClickListener(null);

                // 隐藏好友昵称
                viewHolder.tvContent.setVisibility(View.GONE);
                // Unmatched rows must clear the click listener and hide both controls, because
                // convertView may be a recycled matched row.
                viewHolder.btnAdd.setVisibility(View.INVISIBLE);
                viewHolder.tvAdded.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Opens the detail page for the contact at this section and position, passing only its
         * userId.
         */
        public void toggleSelect(View v, int section, int position) {
            ContactUtils.ContactDetailInfo contactDetailInfo = new ContactUtils.ContactDetailInfo();
            ContactsInfoVO contactInfo = ContactUtils.getContactBySortLetter(dataList, sections[section])
                    .get(position);
            contactDetailInfo.setUserId(contactInfo.getUserId());
            ContactUtils.goToContactDetailInfoPage(getActivity(), contactDetailInfo);
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            View layout;
            // Empty sections get the null-head layout instead of a letter header. A new header
            // view is inflated on every call and convertView is not reused.
            if (getCountForSection(section) > 0) {
                layout = LayoutInflater.from(getActivity()).inflate(R.layout.groups_list_head, null);

                TextView tvGroupHeadName = (TextView) layout.findViewById(R.id.group_head_name);
                tvGroupHeadName.setText(sections[section]);
            } else {
                layout = LayoutInflater.from(getActivity()).inflate(R.layout.groups_list_null_head, null);
            }

            return layout;

        }

    }
}
