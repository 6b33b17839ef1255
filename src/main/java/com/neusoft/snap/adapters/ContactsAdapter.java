/*
 * Shows contacts grouped under sort-letter headers in a sectioned list, and handles taps and
 * unfollow requests for them. initSections turns the contact list into a sorted array of section
 * letters with "#" forced last. Every row count and row lookup then filters the list again through
 * getMemBySortLetter against that array. Per-row flags live in isAttentions and isOpens, sized
 * sections by contacts when the adapter is built, while mOpenPosition holds the one expanded flat
 * position. cancelAttention posts an unfollow, and on success marks the contact unfollowed in
 * memory and in ContactsDao.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.fragments.ContactsFragment;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SectionedBaseAdapter;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人ListView加载器
 *
 */
public class ContactsAdapter extends SectionedBaseAdapter {

    private Context mContext;
    //联系人数据源
    private List<ContactsInfoVO> mContacts = null;
    //组别列表标题数组
    private String sections[] = new String[0];
    //组别数
    private int sectionCount = 0;
    //true : 已关注该人员
    private boolean[][] isAttentions;
    //icon展开/隐藏
    private boolean[][] isOpens;
    private Animation panelInAnimation;
    private Animation panelOutAnimation;

    private JSONObject jsonObject;
    /**
     * Written by the cancelAttention callbacks: the server's code on a response, "-1" on failure.
     * cancelAttention returns whatever this holds when the post call returns.
     */
    private String code = null;
    private String msg = null;
    private int position = 0;
    private String phoneNumber;
    /**
     * Reused by getItemView for the row being bound, so it holds the last contact drawn rather
     * than any selection.
     */
    private ContactsInfoVO mContactsInfoVO = null;
    //联系人项点击监听
    private class ConvertViewListener implements View.OnClickListener {
        /**
         * Section index and in-section position captured when the row is bound; the contact itself
         * is looked up again from the current list at tap time.
         */
        private int section;
        private int position;

        ConvertViewListener(int section, int position) {
            this.section = section;
            this.position = position;
        }

        @Override
        public void onClick(View v) {

            // While a row is expanded, a tap only collapses it and redraws. The detail page opens
            // only when nothing is open.
            if (mOpenPosition == INVALID_POSITION) {

                ContactUtils.ContactDetailInfo info = new ContactUtils.ContactDetailInfo();
                // Every contact shown by this adapter is passed on as a friend.
                info.setIsFriend(true);
                info.setUserId(getMemBySortLetter(sections[section]).get(position).getUserId());
                ContactUtils.goToContactDetailInfoPage(mContext, info);

            } else {
                mOpenPosition = INVALID_POSITION;
                notifyDataSetChanged();
            }
        }

    }

    //ViewHolder
    private class ViewHolder {
        private CircleImageView civ;//头像
        private TextView tvName;//名称
        private TextView tvPos;//岗位
    }

    //组别首字母与其在联系人列表中最后出现位置的映射
    private HashMap<String, Integer> alphaIndexer;
    /**
     * Sentinel for mOpenPosition meaning no row is expanded; flat list positions are never
     * negative, so -1 cannot collide with one.
     */
    public final int INVALID_POSITION = -1;
    /**
     * Flat ListView position, with headers counted, of the single expanded row, in the numbering
     * computed by getItemView.
     */
    private int mOpenPosition = INVALID_POSITION;
    private Set<FrameLayout> mShownLayouts = new HashSet<>();
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private DisplayImageOptions options;
    private ContactsDao mContactsDao;

    public ContactsAdapter(Context context, List<ContactsInfoVO> lists, ContactsFragment sidebarFragment) {
        super();
        this.mContext = context;
        this.mContacts = lists;

        // Empty or failed avatar URLs fall back to the default portrait. Images are cached in
        // memory and on disc, and decoded as RGB_565 with power-of-two downsampling.
        options = new DisplayImageOptions.Builder()
                .showStubImage(0)
                .showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait)
                .cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Sections must exist before sectionCount and the flag arrays are sized from them.
        initSections(mContacts);
        sectionCount = sections.length;
        // Both flag arrays are sized by section count and total contacts. updateListView does not
        // resize them, so every access to them checks bounds first.
        isAttentions = new boolean[sectionCount][this.mContacts.size()];
        isOpens = new boolean[sectionCount][this.mContacts.size()];

        mContactsDao = new ContactsDao(mContext);
        initAnimation();
    }

    private void initAnimation() {
        panelInAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.push_bottom_in);
        panelOutAnimation = AnimationUtils.loadAnimation(mContext,
                R.anim.push_bottom_out);
    }

    /**
     * Swaps in a new contact list and rebuilds the section letters. The per-row flag arrays keep
     * their original size and contents.
     */
    public void updateListView(List<ContactsInfoVO> list) {
        this.mContacts = list;
        initSections(mContacts);
        this.sectionCount = sections.length;
        this.notifyDataSetChanged();
    }

    /**
     * 根据组别和组内项的次序，返回联系人的位置
     *
     * @param section
     * @param position
     * @return
     */
    public Object getItem(int section, int position) {
        // Returns the in-section position as a boxed Integer, not the contact.
        return position;
    }

    /**
     * 根据组别和组内项的次序，返回联系人的ID
     *
     * @param section
     * @param position
     * @return
     */
    public long getItemId(int section, int position) {
        return position;
    }

    /**
     * 获取组别数
     *
     * @return
     */
    public int getSectionCount() {
        return this.sectionCount;
    }

    /**
     * 根据组别的序号，获取该组别内包含项的个数
     *
     * @param section
     * @return
     */
    public int getCountForSection(int section) {
        int c;
        // sections always ends with "#", so sectionCount is at least 1 here. Each count comes from
        // filtering the contacts by that section's letter, and an empty list gives a single "#"
        // section with 0 rows.
        if (this.sectionCount > 0) {
            c = getMemBySortLetter(sections[section]).size();
        } else {
            c = 0;
        }
        return c;
    }

    /**
     * 基本项视图
     */
    public View getItemView(final int section, final int position, View convertView,
                            ViewGroup parent) {
        //ListView中的项编号
        int itemNum = 0;
        // Converts (section, position) to the flat ListView index, with one header before each
        // section. Section 0 gives position + 1. Otherwise each earlier section adds its row count
        // plus its header, and the current section adds position plus its own header. With
        // sections of 3 and 4 rows, section 2 position 1 gives (3+1)+(4+1)+(1+1) = 11.
        for (int i = 0; i <= section; i++) {
            if (section == 0) {
                itemNum = itemNum + position + 1;
            } else {
                if (i == section) {
                    itemNum = itemNum + position;
                } else {
                    //累计组别中的联系人数
                    itemNum = itemNum + getCountForSection(i);
                }
                itemNum++;//累计组别头
            }
        }

        ViewHolder mViewHolder;
        // Only a fresh row is inflated and gets a new ViewHolder; a recycled row reuses the holder
        // stored in its tag.
        if (convertView == null) {
            mViewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.departmem_item, null);

            mViewHolder.civ = (CircleImageView) convertView.findViewById(R.id.departmem_icon);
            mViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
            mViewHolder.tvPos = (TextView) convertView.findViewById(R.id.user_pos);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        //当前联系人
        mContactsInfoVO = getMemBySortLetter(sections[section]).get(position);
        //联系人头像
        showImageByUrl(mContactsInfoVO.getAvatarUrl(), mViewHolder.civ);

        // 联系人姓名
        mViewHolder.tvName.setText(mContactsInfoVO.getUserName());
        // 联系人岗位
        String pos = mContactsInfoVO.getPos();
        // A missing or empty position shows the placeholder text instead.
        if (pos == null || pos.isEmpty()) {
            mViewHolder.tvPos.setText("暂无职位");
        } else {
            mViewHolder.tvPos.setText(pos);
        }

        //按钮监听
        convertView.setOnClickListener(new ConvertViewListener(section, position));

        //收起已展开的项
        if (section < isOpens.length && position < isOpens[section].length) {
            if (isOpens[section][position]) {
                closeItem(itemNum);
                isOpens[section][position] = false;
            }
        }
        return convertView;
    }

    /**
     * 组别头视图
     */
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {

        View view;
        // Sections with no rows, such as a "#" section no contact uses, get the null-head layout
        // instead of a titled header. Header views are inflated anew on each call.
        if (getCountForSection(section) > 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_head, null);
            TextView mTextView = (TextView) view.findViewById(R.id.group_head_name);
            mTextView.setText(sections[section]);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.groups_list_null_head, null);
        }

        return view;
    }


    /**
     * 显示图片
     *
     * @param imageUrl
     * @param iv
     */
    private void showImageByUrl(String imageUrl, ImageView iv) {
        // The listener overrides only call through to the superclass and add no behavior of their
        // own.
        imageLoader.displayImage(imageUrl,
                iv,
                options,
                new SimpleImageLoadingListener() {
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

    /**
     * 根据之前排好序的联系人列表，获取列表头的汉语拼音数组
     */
    private void initSections(List<ContactsInfoVO> members) {
        // Later contacts overwrite earlier ones, so each letter maps to its last index. Only the
        // key set is used below.
        alphaIndexer = new HashMap<>();

        for (int i = 0, j = members.size(); i < j; i++) {
            // 得到汉语拼音首字母
            ContactsInfoVO mDeptMember = members.get(i);
            String firstChar = mDeptMember.getSortLetters();
            alphaIndexer.put(firstChar, i);
        }

        Set<String> sectionLetters = alphaIndexer.keySet();
        Iterator<String> sl = sectionLetters.iterator();

        ArrayList<String> sectionList = new ArrayList<>();
        while (sl.hasNext()) {
            String sectionChar = sl.next();
            // "#" is kept out of the sort and appended last, so it is always the final section
            // even when no contact uses it. Letters b, a, #, a give [a, b, #].
            if (!sectionChar.equals("#")) {
                sectionList.add(sectionChar);
            }
        }
        Collections.sort(sectionList);
        sections = new String[sectionList.size() + 1];
        sectionList.toArray(sections);
        sections[sections.length - 1] = "#";
    }

    /**
     * 根据标题组别简拼（小写字母），返回联系人列表
     */
    private List<ContactsInfoVO> getMemBySortLetter(String sortLetter) {
        // Builds a new list on each call by scanning all contacts in their original order. Row
        // counts and row lookups each repeat this scan.
        List<ContactsInfoVO> mContactsInfoVOs = new ArrayList<>();

        for (int i = 0, j = mContacts.size(); i < j; i++) {
            if (sortLetter.equals(mContacts.get(i).getSortLetters())) {
                mContactsInfoVOs.add(mContacts.get(i));
            }
        }
        return mContactsInfoVOs;
    }

    /**
     * 响应取消关注接口
     *
     * @param url     取消关注接口
     * @param userId  用户id
     * @param section
     * @param position
     * @return
     */
    public String cancelAttention(Context context, String url, final String userId, final int section, final int position) {
        // The request body is {"targetId": userId}, sent as application/json.
        jsonObject = new JSONObject();
        try {
            jsonObject.put("targetId", userId);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        SnapHttpClient.post(context, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler() {
            //请求成功时
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                try {
                    code = response.getString("code");
                    msg = response.getString("msg");
                    // Code "0" means success: every contact with the requested userId gets
                    // relation "0", and the same change is written to ContactsDao.
                    if ("0".equals(code)) {
                        // The contact is found by the requested userId in the list current at that moment.
                        for (ContactsInfoVO c : mContacts) {
                            if (userId != null && userId.equals(c.getUserId())) {
                                c.setRelation("0");//已关注修改为未关注
                            }
                        }
                        mContactsDao.update("0", userId);//更新数据库
                    } else {
                        // Any other code flips the attention flag back and shows the server's msg.
                        if (section < isAttentions.length && position < isAttentions[section].length) {
                            isAttentions[section][position] = !isAttentions[section][position];
                        }
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //请求异常时
            public void onFailure(Throwable error, String content) {
                // A failed request records code "-1" and also flips the flag back.
                code = "-1";
                if (section < isAttentions.length && position < isAttentions[section].length) {
                    isAttentions[section][position] = !isAttentions[section][position];
                }
                Toast.makeText(mContext, "取消关注失败", Toast.LENGTH_SHORT).show();
            }

            //请求完成时
            public void onFinish() {
                // Runs after either outcome, so the list redraws with the updated relation or
                // flag.
                notifyDataSetChanged();
            }
        });
        // Returns the code field as it stands when post returns; only the callbacks above write
        // it.
        return code;
    }

    /**
     * 得到httpEntity
     *
     * @param jsonObject
     * @return
     */
    private HttpEntity getEtity(JSONObject jsonObject) {
        // Returns null if the encoding is rejected, and the caller passes that result straight to
        // post.
        StringEntity entity = null;
        try {
            entity = new StringEntity(jsonObject.toString());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return entity;
    }

    /**
     * Expands the row at flat position p, numbered as in getItemView. Only one row can be open at
     * a time.
     */
    public void openItem(int p) {
        mOpenPosition = p;
        notifyDataSetChanged();
    }

    /**
     * Clears the open row only if p is the one open, but redraws in either case.
     */
    public void closeItem(int p) {
        if (mOpenPosition == p) {
            mOpenPosition = INVALID_POSITION;
        }
        notifyDataSetChanged();
    }

    /**
     * dp转pixel
     *
     * @param dpValue
     * @param context
     * @return
     */
    public static int dip2px(Context context, float dpValue) {

        // Rounds to the nearest pixel by adding 0.5 before truncating. At density 1.5, 10dp gives
        // 15.5, which becomes 15, and 3dp gives 4.5 + 0.5 = 5.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public void goToSingleChat(ContactsInfoVO mInfoVO) {
        // Copies the avatar, name and userId from the contact and hands them to ContactUtils to
        // open a one-to-one chat.
        ContactUtils.SingleChatInfo info = new ContactUtils.SingleChatInfo();
        info.setAvatarUrl(mInfoVO.getAvatarUrl());
        info.setName(mInfoVO.getUserName());
        info.setUserId(mInfoVO.getUserId());
        ContactUtils.doSingleChat(mContext, info);
    }
}
