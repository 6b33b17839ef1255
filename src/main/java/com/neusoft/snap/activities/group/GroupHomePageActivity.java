/*
 * Shows one group's home page, with its name, logo, visibility, announcement, follow button and
 * the feed, question and member counts, above that group's feed list. The group id arrives in the
 * launching Intent. onCreate sends two requests: httpInfoRequest fills the header through
 * setInfoView, and httpRequest loads feeds into allList, which backs the adapter. httpRequest
 * takes a flag: "1" for the first load, "2" for the next page when the list is scrolled to its
 * footer, and "3" for pull-down refresh. ableToPull and isLoadingData decide whether another page
 * may be requested. onActivityResult applies changes made on the feed detail and publish screens
 * to allList without reloading it. The follow button sends a follow or unfollow call depending on
 * relation.
 */
package com.neusoft.snap.activities.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.account.GroupDetailedInfo;
import com.neusoft.snap.activities.contact.GroupMemberActivity;
import com.neusoft.snap.activities.feed.ReleaseTrendsAxtivity;
import com.neusoft.snap.adapters.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.reponse.GroupHomeResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PullToZoomListView;
import com.neusoft.snap.vo.FeedListVO;
import com.neusoft.snap.vo.GroupHomeVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组首页
 */
public class GroupHomePageActivity extends NmafFragmentActivity implements View.OnClickListener {
    private Button backBtn;
    private LinearLayout backLayout;
    private Button addBtn;
    private LayoutInflater mLayoutInfalter;
    private PullToZoomListView mListView;
    private CustomDialog mDialog;
    private Intent intent;
    /**
     * Read from the launching Intent in initView and sent with every request, and passed on to
     * every screen this page opens.
     */
    private String groupId = null;
    private String groupType = null;
    private TextView headText;
    /**
     * The one list handed to FeedListAdapter, so every change to it here must be followed by
     * notifyDataSetChanged for the list view to match.
     */
    private ArrayList<FeedListVO> allList;
    private FeedListReponse feedResponse;
    private FeedListAdapter feedAdapter;
    /**
     * Feeds from the latest successful response. onFinish reads it after the request ends, so if a
     * request fails or returns a non-"0" result, it still holds the previous page.
     */
    private ArrayList<FeedListVO> list;
    private LinearLayout dynamicBtn, questionBtn, memberBtn, memberLayout, questionLayout;
    /**
     * Cleared once a page shows there is nothing more to load. It is set again by a first load or
     * a refresh, and while it is false, scrolling to the footer does not request more.
     */
    private boolean ableToPull = true;
    /**
     * Set when a feed request starts and cleared in its onFinish, so that repeated scroll events
     * don't fetch the same next page twice.
     */
    private boolean isLoadingData = false;
    private View lvFavorite_footer;// 更多
    private TextView lvFavorite_foot_more;
    private ProgressBar lvFavorite_foot_progress;
    private TextView dynamicCount, questionCount, memberCount, dynamicText,dynamicCountText, questionCountText, memberCountText, dtText, loadingText;
    private CircleImageView mCircleImg;
    private RelativeLayout loadingLayout;
    private Animation favorAnimation;
    private ImageView favorImg;
    /**
     * Shared by both request methods, and each call replaces it with a new object before filling
     * it.
     */
    private RequestParams mParams;
    private GroupHomeResponse groupResponse;
    private GroupHomeVO infoVO;
    private TextView groupNameTxt, groupPosTxt, groupDesTxt;
    private String groupName;
    private LinearLayout tipLayout;
    private TextView tipText;
    private Animation panelAnimationDisappear;
    DisplayImageOptions options;
    ImageLoader imageLoader;
    /**
     * Relative paths appended to the main mobile base URL in followRequest, and also compared with
     * equals there to pick the follow or unfollow branch of the response handling.
     */
    String followUrl = "relation/follow";
    String unfollowUrl = "relation/unfollow";
    /**
     * Follow state as a string, "0" for not following and "1" for following. It starts at "0", is
     * set to "1" by setInfoView when the group is followed, and is updated by followRequest
     * responses.
     */
    private String relation = "0";
    /**
     * Sticky copy of the tab bar, shown once the list has scrolled past its first item.
     */
    private LinearLayout stickBoxLayout;
    private boolean isFirstIn = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_home_page);
        initView();
        // The dialog shown here is dismissed only in the onFinish of the feed request, not by the
        // info request.
        mDialog.show();
        httpInfoRequest();
        httpRequest("1");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // 删除、赞、收藏、评论的变更
            if (resultCode == -9) {
                Bundle bundle = data.getExtras();
                int position = bundle.getInt("position", -1);
                int favorPos = bundle.getInt("favorPos", -1);
                int favoritePos = bundle.getInt("favoritePos", -1);
                int favorNotPos = bundle.getInt("favorNotPos", -1);
                int favoriteNotPos = bundle.getInt("favoriteNotPos", -1);
                int commentPos = bundle.getInt("commentPos", -1);
                int commentNotPos = bundle.getInt("commentNotPos", -1);

                if (position != -1) {
                    // Removes the deleted feed by its adapter position, then asks for the group
                    // info again so the counts in the header refresh.
                    allList.remove(position);
                    httpInfoRequest();
                    feedAdapter.notifyDataSetChanged();
                } else if (favorPos != -1) {
                    feedAdapter.favorPublic(favorPos);
                } else if (favorNotPos != -1) {
                    feedAdapter.favorNotPublic(favorNotPos);
                }
                if (favoritePos != -1) {
                    feedAdapter.favoritePublic(favoritePos);
                } else if (favoriteNotPos != -1) {
                    feedAdapter.favoriteNotPublic(favoriteNotPos);
                }
                if (commentPos != -1) {
                    feedAdapter.commentPublic(commentPos);
                } else if (commentNotPos != -1) {
                    feedAdapter.commentNotPublic(commentNotPos);
                }

            } else if (resultCode == -10) {// 发布成功

                FeedListVO feedListVO = (FeedListVO) data.getExtras().getSerializable("feedListVO");
                allList.add(0, feedListVO);
                feedAdapter.notifyDataSetChanged();
            }
        }

    }


    public void initView() {
        intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        groupType = intent.getStringExtra("groupType");

        mDialog = new CustomDialog(this, R.style.CustomDialog);
        allList = new ArrayList<FeedListVO>();
        favorAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_favor);
        mLayoutInfalter = LayoutInflater.from(this);

        stickBoxLayout = (LinearLayout) findViewById(R.id.stick_box);
        mListView = (PullToZoomListView) findViewById(R.id.listview);
        // The header layout goes into the zoomable header area, while the tab bar layout is added
        // as an ordinary list header.
        mListView.getHeaderLayout().addView(mLayoutInfalter.inflate(R.layout.group_home_page_header, null));
        mListView.addHeaderView(mLayoutInfalter.inflate(R.layout.group_suspend, null));
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        headText.setText("群组首页");
        addBtn = (Button) findViewById(R.id.btn_add_talk);
        addBtn.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);
        mCircleImg = (CircleImageView) findViewById(R.id.personal_img);
        mCircleImg.setOnClickListener(this);
        groupNameTxt = (TextView) findViewById(R.id.personal_text_name);
        groupPosTxt = (TextView) findViewById(R.id.personal_text_info);
        groupDesTxt = (TextView) findViewById(R.id.personal_text_xq);
        favorImg = (ImageView) findViewById(R.id.group_zhan_img);
        favorImg.setOnClickListener(this);

        dynamicBtn = (LinearLayout) findViewById(R.id.dt_layout);
        dynamicBtn.setOnClickListener(this);
        questionBtn = (LinearLayout) findViewById(R.id.wd_layout);
        questionBtn.setOnClickListener(this);
        memberBtn = (LinearLayout) findViewById(R.id.cy_layout);
        memberBtn.setOnClickListener(this);
        memberLayout = (LinearLayout) findViewById(R.id.cy_layout1);
        memberLayout.setOnClickListener(this);
        questionLayout = (LinearLayout) findViewById(R.id.wd_layout1);
        questionLayout.setOnClickListener(this);
        dynamicCount = (TextView) findViewById(R.id.dt_count_txt);
        dynamicCountText = (TextView) findViewById(R.id.dt_count_txt1);
        dynamicText = (TextView) findViewById(R.id.dt_txt);
        dtText = (TextView) findViewById(R.id.dt_txt1);
        questionCount = (TextView) findViewById(R.id.wd_count_txt);
        questionCountText = (TextView) findViewById(R.id.wd_count_txt1);
        memberCount = (TextView) findViewById(R.id.cy_count_txt);
        memberCountText = (TextView) findViewById(R.id.cy_count_txt1);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);

        loadingText = (TextView) findViewById(R.id.head_loading_text);
        lvFavorite_footer = getLayoutInflater().inflate(R.layout.listview_footer2, null);
        lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
        lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
        // The footer is added here, before any adapter is set, and serves as the paging marker the
        // scroll listener looks for.
        mListView.addFooterView(lvFavorite_footer);

        tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
        tipText = (TextView) findViewById(R.id.tip_text);
        panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_tip_dispare);

        // Pull-down refresh reloads the header info and sends a flag "3" feed request, which
        // replaces allList.
        mListView.setRefresh(new PullToZoomListView.Refresh() {

            @Override
            public void doRefresh() {
                loadingText.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
                httpInfoRequest();
                httpRequest("3");

            }
        });

        // These callbacks only change the loading label and its visibility as the pull gesture
        // passes or falls short of the refresh threshold.
        mListView.setTr(new PullToZoomListView.ToRefresh() {

            @Override
            public void toRefresh() {
                loadingText.setText(R.string.pull_to_refresh_from_bottom_release_label);
            }

            @Override
            public void notRefresh() {
                loadingLayout.setVisibility(View.INVISIBLE);

            }

            @Override
            public void morePull() {
                loadingText.setText(R.string.pull_to_refresh_pull_label);
                loadingLayout.setVisibility(View.VISIBLE);

            }
        });


        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging is skipped on an empty list, which also keeps httpRequest("2") from
                // reading the last item of an empty list.
                if (allList.size() != 0) {
                    boolean scrollEnd = false;
                    // getPositionForView can throw when the footer isn't attached; in that case
                    // scrollEnd stays false and nothing loads.
                    try {
                        if (view.getPositionForView(lvFavorite_footer) == view.getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                    }

                    // The footer shows "loading" whenever it is the last visible row and paging is
                    // allowed, but a new request starts only if none is already running.
                    if (scrollEnd && ableToPull) {
                        lvFavorite_foot_more.setText(R.string.load_ing);
                        lvFavorite_foot_progress.setVisibility(View.VISIBLE);
                        if (!isLoadingData) {
                            httpRequest("2");
                        }
                    }
                }


            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem above 0 means the list has scrolled past its first row, so the
                // sticky tab bar is shown; at 0 it is hidden.
                if (firstVisibleItem > 0) {
                    stickBoxLayout.setVisibility(View.VISIBLE);
                } else {
                    stickBoxLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    public void setInfoView() {
        initImg(infoVO.getGroupSmallLogo());
        groupName = infoVO.getName();
        groupNameTxt.setText(groupName);
        String publicity = infoVO.getPublicity();
        // Only the three publicity values known here change the label; any other value leaves the
        // text from the layout.
        if ("public".equals(publicity)) {
            groupPosTxt.setText(R.string.public_group);
        }
        if ("private".equals(publicity)) {
            groupPosTxt.setText(R.string.private_group);
        }
        if ("private_customer".equals(publicity)) {
            groupPosTxt.setText(R.string.private_customer);
        }
        groupDesTxt.setText(infoVO.getAnnouncement());
        boolean followState = infoVO.getFollowState();
        // Only a true follow state changes relation and the icon; false leaves them at their
        // current values.
        if (followState) {
            relation = "1";
            favorImg.setImageResource(R.drawable.new_follow);
        }
        // Non-members get neither the follow button nor the publish button.
        if (!infoVO.isMemberState()) {
            favorImg.setVisibility(View.INVISIBLE);
            addBtn.setVisibility(View.INVISIBLE);
        }

        // Both the header counts and the sticky tab bar copies get the same three values, so the
        // two stay in step.
        dynamicCount.setText(infoVO.getFeedAmount());
        questionCount.setText(infoVO.getQuestionAmount());
        memberCount.setText(infoVO.getMemberAmount());
        
        dynamicCountText.setText(infoVO.getFeedAmount());
        questionCountText.setText(infoVO.getQuestionAmount());
        memberCountText.setText(infoVO.getMemberAmount());
        
        // Marks the feed tab as the selected one, in both the header and the sticky copy.
        int color = getResources().getColor(R.color.click);
        dynamicText.setTextColor(color);
        dtText.setTextColor(color);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();// 关注等 圆圈 图片 问答 成员
        if (id == R.id.personal_img) {
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.setClass(GroupHomePageActivity.this, GroupDetailedInfo.class);
            startActivity(intent);
        } else if (id == R.id.wd_layout) {//wd_layout
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.setClass(GroupHomePageActivity.this, GroupQuestions.class);
            startActivity(intent);
        } else if (id == R.id.cy_layout) {//cy_layout
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupType", groupType);
            intent.setClass(GroupHomePageActivity.this, GroupMemberActivity.class);
            startActivity(intent);
        } else if (id == R.id.cy_layout1) {//cy_layout1
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupType", groupType);
            intent.setClass(GroupHomePageActivity.this, GroupMemberActivity.class);
            startActivity(intent);
        } else if (id == R.id.wd_layout1) {//wd_layout1
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.setClass(GroupHomePageActivity.this, GroupQuestions.class);
            startActivity(intent);
        } else if (id == R.id.back_btn) {// 标题返回按钮 //back_btn
            finish();
        } else if (id == R.id.back_layout) {// 返回按钮 //back_layout
            finish();
        } else if (id == R.id.btn_add_talk) {// 发布按钮 // btn_add_talk
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupName", groupName);
            intent.setClass(GroupHomePageActivity.this, ReleaseTrendsAxtivity.class);
            // Request code 0. The publish screen's result is handled through result code -10 in
            // onActivityResult.
            startActivityForResult(intent, 0);
        } else if (id == R.id.headRightLayout) {// headRightLayout
            intent = new Intent();
            intent.putExtra("groupId", groupId);
            intent.putExtra("groupName", groupName);
            intent.setClass(GroupHomePageActivity.this, ReleaseTrendsAxtivity.class);
            startActivityForResult(intent, 0);
        } else if (id == R.id.group_zhan_img) {
            // relation picks follow when it is "0" and unfollow when it is "1". The animation
            // starts at once, before the server answers.
            if ("0".equals(relation)) {
                followRequest(followUrl);
            }
            if ("1".equals(relation)) {
                followRequest(unfollowUrl);
            }
            favorImg.startAnimation(favorAnimation);
        }
    }

    /**
     * 请求动态列表方法
     *
     * @param flag
     */
    public void httpRequest(final String flag) {
        // With no network this only dismisses the dialog and shows a toast; the method goes on and
        // sends the request anyway.
        if (!CheckNetUtil.isNetworkAvailable()) {// 无网络提示查看网络连接
            mDialog.dismiss();
            Toast.makeText(GroupHomePageActivity.this, R.string.noti_nonet_text, 1000).show();
        }
        final String url = "/feed/group"; // url
        // Set before the request is built. It is cleared in onFinish, on success and on failure.
        isLoadingData = true;
        mParams = new RequestParams();
        mParams.put("groupId", groupId);// 群组编号
        // 表示第一次加载或者下拉刷新加载
        if ("1".equals(flag) || "3".equals(flag)) {
            mParams.put("feedId", "");// 动态编号
        }
        // 表示上拉加载
        if ("2".equals(flag)) {
            // Paging uses the last loaded feed's id as a cursor; with 10 feeds loaded, the id of
            // the feed at index 9 is sent. The scroll listener makes sure allList is not empty
            // here.
            mParams.put("feedId", allList.get(allList.size() - 1).getFeedId());// 动态编号
        }

        SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // 解析动态列表的JSON
                feedResponse = new FeedListReponse();
                feedResponse.parseJson(response);
                // Only a result of "0" is handled; any other result skips the list changes, and
                // onFinish still runs.
                if ("0".equals(feedResponse.getResult())) {// 是否服务器出错？
                    list = feedResponse.getFeedList();

                    if (list != null) { // 说明还有数据
                        // The first load creates the adapter, while paging (flag 2) relies on the
                        // adapter already being there.
                        if ("1".equals(flag)) {
                            allList.addAll(list);
                            feedAdapter = new FeedListAdapter(GroupHomePageActivity.this, allList, 1);
                            mListView.setAdapter(feedAdapter);
                        }
                        if ("2".equals(flag)) {
                            allList.addAll(list);
                            feedAdapter.notifyDataSetChanged();
                        }
                        // Refresh empties allList before adding the new page, so stale feeds are
                        // dropped and later pages are fetched again by scrolling.
                        if ("3".equals(flag)) {
                            allList.clear();
                            allList.addAll(list);
                            if (feedAdapter != null) {
                                feedAdapter.notifyDataSetChanged();
                            }

                        }

                    } else {

                        // 说明没有数据
                        if ("1".equals(flag)) {// 第一次加载 即没有列表数据
                            // An adapter is still set over the empty list so that the footer shows
                            // the "no data" text.
                            feedAdapter = new FeedListAdapter(GroupHomePageActivity.this, allList, 1);
                            mListView.setAdapter(feedAdapter);
                            mListView.freshOk();
                            loadingLayout.setVisibility(View.INVISIBLE);
                            ableToPull = true;
                            lvFavorite_foot_more.setText(R.string.group_nodata);
                            lvFavorite_foot_progress.setVisibility(View.GONE);
                        }
                        if ("2".equals(flag)) {// 上拉加载方式
                            lvFavorite_foot_more.setText(R.string.already_load_data);
                            lvFavorite_foot_progress.setVisibility(View.GONE);
                            // A null page during paging means the end of the feed, so paging stops
                            // until the next first load or refresh.
                            ableToPull = false;
                        }
                        if ("3".equals(flag)) {// 下拉刷新方式
                            allList.clear();
                            if (feedAdapter != null) {
                                feedAdapter.notifyDataSetChanged();
                            }
                            mListView.freshOk();
                            loadingLayout.setVisibility(View.INVISIBLE);
                            lvFavorite_foot_more.setText(R.string.group_nodata);
                            lvFavorite_foot_progress.setVisibility(View.GONE);
                        }

                    }
                }
            }

            @Override
            public void onFailure(Throwable e, String errorResponse) {
                super.onFailure(e, errorResponse);
            }

            @Override
            public void onFinish() {
                mDialog.dismiss();
                // Ends the refresh gesture for flags 1 and 3 and allows paging again; the
                // page-size check below can turn it back off.
                if ("3".equals(flag) || "1".equals(flag)) {
                    mListView.freshOk();
                    loadingLayout.setVisibility(View.INVISIBLE);
                    ableToPull = true;
                }
                if (list != null) {
                    // A page of fewer than 10 feeds is read as the last one; for example, 7
                    // returned feeds set "already loaded" and stop paging. Because list may be
                    // left over from an earlier page, that earlier page's size is what gets
                    // checked after a failed request.
                    if (list.size() < 10) {
                        lvFavorite_foot_more.setText(R.string.already_load_data);
                        lvFavorite_foot_progress.setVisibility(View.GONE);
                        ableToPull = false;
                    }
                }
                // Cleared last, so scroll events during the request could not start another page.
                isLoadingData = false;

            }
        });
    }


    public void httpInfoRequest() {
        final String url = "/group/home"; // url
        mParams = new RequestParams();
        mParams.put("groupId", groupId);// 群组编号
        SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Parses the group info; the header is updated only when the response holds a VO,
                // and otherwise is left as it was.
                groupResponse = new GroupHomeResponse();
                groupResponse.parseJson(response);
                infoVO = groupResponse.getVO();
                if (infoVO != null) {
                    setInfoView();
                }

            }

            @Override
            public void onFinish() {
            }
        });
    }


    public void followRequest(final String url) {
        Release release = new Release();
        // The full URL is the main mobile base followed by the relative follow or unfollow path.
        release.createUrl(UrlConstant.getMainMobileUrls()).append(url);
        release.putItem("targetId", groupId);
        if (url.equals(followUrl)) {
            // Only the follow call sends type "group"; unfollow sends just targetId.
            release.putItem("type", "group");
        }
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    int code = response.getInt("code");
                    // A code of -1 only shows a toast, with relation and the icon left as they
                    // were.
                    if (code == -1) {
                        Toast.makeText(GroupHomePageActivity.this, "操作失败", 1000).show();
                    } else {
                        if (url.equals(followUrl)) {
                            JSONObject obj = response.getJSONObject("result");
                            // Follow takes the new state from result.status: "0" means the follow
                            // failed and the icon goes back to unfollowed.
                            relation = obj.getString("status");
                            if ("0".equals(relation)) {
                                favorImg.setImageResource(R.drawable.new_unfollow);
                                tipText.setText("关注失败");
                                tipLayout.setVisibility(View.VISIBLE);
                                dispareTip();
                            } else {
                                favorImg.setImageResource(R.drawable.new_follow);
                                tipText.setText("关注成功");
                                tipLayout.setVisibility(View.VISIBLE);
                                dispareTip();
                            }

                        }
                        if (url.equals(unfollowUrl)) {
                            String MSG = response.getString("msg");
                            String code1 = response.getString("code");
                            // Unfollow counts as done only when the code string is "0" and the
                            // message matches exactly. Otherwise the icon is set back to followed
                            // and relation is not changed.
                            if ("0".equals(code1) && MSG.equals("取消关注成功")) {
                                relation = "0";
                                favorImg.setImageResource(R.drawable.new_unfollow);
                                tipText.setText("取消关注成功");
                                tipLayout.setVisibility(View.VISIBLE);
                                dispareTip();
                            } else {
                                favorImg.setImageResource(R.drawable.new_follow);
                                tipText.setText("取消关注失败");
                                tipLayout.setVisibility(View.VISIBLE);
                                dispareTip();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A response missing an expected key lands here, with no change to the UI.
                    e.printStackTrace();
                }
            }
        });
    }

    public void dispareTip() {
        // A delay of 0 still posts the Runnable to the message queue, so it runs after the current
        // work. The tip is hidden, and then the fade-out animation plays on the layout.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tipLayout.setVisibility(View.INVISIBLE);
                tipLayout.startAnimation(panelAnimationDisappear);
            }

        }, 0L);
    }


    public void initImg(String imgUrl) {
        imageLoader = ImageLoader.getInstance();
        // The transparent drawable is used while loading, for an empty URL and on failure. Caching
        // in memory and on disk avoids downloading the logo again on refresh. Power-of-two
        // downsampling and RGB_565, at two bytes per pixel, keep the decoded bitmap small.
        options = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent).showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.tranparent)
                .cacheInMemory().cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565).build();
        // The listener overrides nothing, so loading the logo has no side effects beyond showing
        // it in mCircleImg.
        imageLoader.displayImage(imgUrl, mCircleImg, options, new SimpleImageLoadingListener() {

        });
    }
}
