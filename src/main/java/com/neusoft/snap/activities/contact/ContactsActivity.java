/*
 * Lets the user pick one of their friends and returns that friend's user id to the calling screen.
 * On creation it first shows the friends cached in the local database, loaded on a background
 * thread. It then asks the server for the current user's friends. A successful reply replaces the
 * shown list and rewrites the database cache on another thread. A failed reply falls back to the
 * cached list again. Tapping a row ends the activity with the chosen id; the back controls end it
 * without a result.
 */
package com.neusoft.snap.activities.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.reponse.ContactsResponse;
import com.neusoft.snap.utils.ChineseToPinyin;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系人，选择好友返回
 */
public class ContactsActivity extends NmafFragmentActivity implements View.OnClickListener {

    private ListView mListView;

    /**
     * Backing list for MyAdapter and for the item-click lookup. The database load replaces the
     * reference, while a network success clears and refills it in place, so the adapter always
     * reads whichever list is current when it is asked for rows.
     */
    private List<ContactsInfoVO> mContacts = new ArrayList<ContactsInfoVO>();

    private Button backBtn;

    private ContactsResponse mContactsResponse;

    private String url = "colleague/all/obtain";

    // 图片加载类
    private ImageLoader imageLoader;

    // 显示图片的属性
    private DisplayImageOptions options;

    /**
     * Guards the database rewrite after a network success. It is false while a rewrite thread
     * runs, so a second success arriving during that time updates the screen but skips writing the
     * cache.
     */
    private boolean isRefresh = true;
    /**
     * Relative path; filledFriendsData(String, boolean) appends it to UrlConstant.getMainUrls() to
     * build the request URL.
     */
    private String friendsUrl = "friend/all/obtain";
    private Button addBtn;
    private LinearLayout backLayout;
    private TextView headText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_activity);
        // Avatars are loaded through the shared ImageLoader instance with these options: a missing
        // or failed URL shows default_portrait, and RGB_565 uses 2 bytes per pixel instead of
        // ARGB_8888's 4.
        imageLoader = ImageLoader.getInstance();

        // 使用DisplayImageOption.Builder()创建DisplayImageOptions
        options = new DisplayImageOptions.Builder() // 设置图片下载期间显示的图片
                .showStubImage(0) // 设置图片Uri为空或是错误的时候显示的图片
                .showImageForEmptyUri(R.drawable.default_portrait) // 设置图片加载或解码过程中发生错误显示的图片
                .showImageOnFail(R.drawable.default_portrait) // 设置下载的图片是否缓存在内存中
                .cacheInMemory() // 设置下载的图片是否缓存在SD卡中
                .cacheOnDisc() // 设置图片的缩放类型，该方法可以有望节省内存
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2) // 设置图片以如何的编码方式显示
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        mListView = (ListView) findViewById(R.id.contacts_list);

        // The adapter has no header rows, so the clicked position indexes mContacts directly. The
        // chosen userId goes back under the extra key "name" with RESULT_OK, and the caller
        // receives it in onActivityResult.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Intent intent = new Intent();

                intent.putExtra("name", mContacts.get(position).getUserId());

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        backBtn = (Button) this.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) this.findViewById(R.id.head_text);
        headText.setText("联系人");
        addBtn = (Button) this.findViewById(R.id.btn_add_talk);
        // The add button from the shared header layout is hidden because this screen only selects
        // a friend.
        addBtn.setVisibility(View.GONE);
        backLayout = (LinearLayout) this.findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        mListView.setDividerHeight(0);// 去掉listview的下划线
        // The cached list is requested first so something shows quickly; the network request that
        // follows replaces it when it succeeds.
        filledFriendsData();
        filledFriendsData(friendsUrl, true);
    }

    /**
     * Loads friends from the local database on a new thread and shows them on the UI thread. It does
     * nothing once getActivity() is null. The current list is emptied first.
     */
    private void filledFriendsData() {
        if (mContacts.size() > 0) {
            mContacts.clear();
        }
        new Thread(new Runnable() {

            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                final List<ContactsInfoVO> friends = SnapDBManager.getInstance(getActivity().getApplicationContext()).getAllFriends();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mContacts = friends;
                        mListView.setAdapter(new MyAdapter());
                    }
                });
            }
        }).start();
    }

    /**
     * Fetches the friend list for the current user, sending userId as a parameter, from the main
     * URL plus url. flag is only consulted in onStart.
     */
    private void filledFriendsData(String url, final boolean flag) {
        RequestParams params = new RequestParams();
        final String userId = UserProfileManager.getInstance().getCurrentUserId();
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
                    // Only code "0" rebuilds the list; any other code leaves the shown contacts
                    // unchanged.
                    if ("0".equals(code)) {
                        List<ContactsInfoVO> friendList = new ArrayList<ContactsInfoVO>();
                        JSONArray friendArray = MyJsonUtils.getJSONArray(response, "friends");
                        for (int i = 0; i < friendArray.length(); i++) {
                            JSONObject jsonObject = friendArray.getJSONObject(i);
                            ContactsInfoVO friendContactVO = new ContactsInfoVO();
                            String userId = MyJsonUtils.getString(jsonObject, "userId");
                            String userName = MyJsonUtils.getString(jsonObject, "userName");
                            String relation = MyJsonUtils.getString(jsonObject, "relation");

                            // Sort letter example: if the pinyin of userName starts with "z", sort
                            // becomes "Z" and matches [A-Z]. An empty userName leaves sort as "",
                            // and a leading digit or symbol fails the match; both get "#".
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
                            friendList.add(friendContactVO);
                        }
                        // The list is refilled in place and a fresh adapter is set, so rows built
                        // from the old data are discarded.
                        mContacts.clear();
                        mContacts.addAll(friendList);
                        mListView.setAdapter(new MyAdapter());
                        // The cache is replaced by deleting all stored friends and then
                        // batch-inserting the current mContacts. This runs off the UI thread
                        // because it touches the database.
                        if (isRefresh == true) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    isRefresh = false;
                                    SnapDBManager.getInstance(getActivity().getApplicationContext()).deleteAllFriends();
                                    SnapDBManager.getInstance(getActivity().getApplicationContext())
                                            .batchAddContacts(mContacts);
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
                // A failed request falls back to the database copy, which clears the list and
                // reloads it.
                filledFriendsData();
            }

            @Override
            public void onFinish() {
            }

        });
    }

    private void filledData(String url) {
        SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);
                mContactsResponse = new ContactsResponse();
                mContactsResponse.parseJson(response);
                mContacts = mContactsResponse.getContactsInfoVOs();

                ContactsActivity.this.mListView.setAdapter(new MyAdapter());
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
     * Holds a row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    private class ViewHolder {
        CircleImageView civ;
        TextView tvName;
        TextView tvDept;
        TextView tvPos;
    }

    /**
     * Every method reads mContacts at call time, so counts and rows follow whichever list the
     * field holds.
     */
    private final class MyAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return mContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;

            // A null convertView means a new row must be inflated; otherwise the recycled row's
            // holder is reused and only its contents are rebound.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(ContactsActivity.this).inflate(R.layout.con_activity_item, null);
                mViewHolder.civ = (CircleImageView) convertView.findViewById(R.id.contact_icon);
                mViewHolder.tvName = (TextView) convertView.findViewById(R.id.user_name);
                mViewHolder.tvDept = (TextView) convertView.findViewById(R.id.user_dept);
                mViewHolder.tvPos = (TextView) convertView.findViewById(R.id.user_pos);
                convertView.setTag(mViewHolder);

            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.tvName.setText(mContacts.get(position).getUserName());
            mViewHolder.tvDept.setText((mContacts.get(position).getDeptInfos()));
            showImageByUrl(mContacts.get(position).getAvatarUrl(), mViewHolder.civ);
            // A user name equal to the literal string "null" blanks the position text; any other
            // name shows getPos().
            if ("null".equals(mContacts.get(position).getUserName())) {
                mViewHolder.tvPos.setText("");
            } else {
                mViewHolder.tvPos.setText((mContacts.get(position).getPos()));
            }
            return convertView;
        }
    }

    /**
     * Loads url into iv with the shared options. The listener's callbacks only delegate to the
     * default behaviour.
     */
    private void showImageByUrl(String url, ImageView iv) {
        imageLoader.displayImage(url, iv, options, new SimpleImageLoadingListener() {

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

    @Override
    public void onClick(View v) {
        // Both back controls finish without calling setResult, so the caller receives
        // RESULT_CANCELED and no extras.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.back_layout:
                finish();
                break;
        }
    }

}
