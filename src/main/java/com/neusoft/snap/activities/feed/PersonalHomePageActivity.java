/*
 * Shows one user's personal home page: a pull-to-zoom list whose header holds the profile and four
 * counters (feeds, fans, follows, groups), and whose rows are that user's feeds. onCreate reads
 * the target userId from the launching Intent, builds the views, then startHttp fires the counts,
 * profile and relation requests plus the first feed page. httpRequest pages the feed list with a
 * flag: "1" for the first load, "2" to append after the last feed, "3" for pull-to-refresh. The
 * ableToPull and isLoadingData fields gate paging, and the shared relation field drives the follow
 * icon and what a tap on it sends.
 */
package com.neusoft.snap.activities.feed;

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
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.account.DetailedInfo;
import com.neusoft.snap.adapters.FeedListAdapter;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.reponse.PersonalCountResponse;
import com.neusoft.snap.reponse.PersonalInfoResponse;
import com.neusoft.snap.reponse.PersonalRelationResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PullToZoomListView;
import com.neusoft.snap.vo.FeedListVO;
import com.neusoft.snap.vo.PersonalCountVO;
import com.neusoft.snap.vo.PersonalInfoVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人主页，可以上下滚动，头部可下拉缩放
 */
public class PersonalHomePageActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * List view with a zoomable header. It reports pull states through the ToRefresh callbacks and
     * fires Refresh.doRefresh when a pull is released.
     */
    private PullToZoomListView dtListView;
    private FeedListAdapter feedAdapter;
    /**
     * Holds the launching Intent after onCreate, but onClick replaces it with a fresh Intent on
     * every click.
     */
    private Intent intent;
    /**
     * Each request method reassigns this before its own get call, so whatever is left here is from
     * the latest request built.
     */
    private RequestParams mParams;

    private CircleImageView personImg;
    private ImageView personFavor;
    private TextView personName;
    private TextView personTitle;
    private TextView personMood;
    private TextView desText;
    private TextView dtCountText, fsCountText, gzCountText, qzCountText;
    private TextView dtCount, fsCount, gzCount, qzCount;
    private Button backBtn;
    private Button addBtn;
    private TextView headText, tipText;
    private ImageView personSexIcon;
    private LinearLayout dynamicBtn, fansBtn, followBtn, groupBtn,fansLayout,groupLayout,followLayout;
    /**
     * Must be set before initListView runs, because that method inflates both header layouts with
     * it.
     */
    LayoutInflater layoutInflater;
    private LinearLayout stickBoxLayout;
    private RelativeLayout loadingLayout;
    private TextView loadingText;
    private String userName;
    /**
     * Relation to the viewed user as a string. "0" shows the new_unfollow icon and makes a tap
     * send a follow. "1" or "2" makes a tap send an unfollow. It stays null until the
     * relation/obtain or follow response sets it.
     */
    private String relation;

    private Animation favorAnimation, panelAnimationDisappear;

    private FeedListReponse feedResponse;
    /**
     * Page just parsed by the latest successful feed response. onFinish checks its size to decide
     * whether more pages exist.
     */
    private ArrayList<FeedListVO> personDtList;
    /**
     * Backing list for feedAdapter. The adapter is built over this same instance, so changes here
     * show after notifyDataSetChanged.
     */
    private ArrayList<FeedListVO> personAllList;

    private String userId, myUserId;
    private CustomDialog dialog;
    ImageLoader imageLoader;
    DisplayImageOptions options;

    private ContactsDao mContactsDao;
    private View lvFavorite_footer;
    private ProgressBar lvFavorite_foot_progress;
    private TextView lvFavorite_foot_more;
    private PersonalInfoVO mPersonalInfoVO;
    private PersonalCountVO mPersonalCountVO;
    private PersonalRelationResponse mPersonalRelationResponse;

    private LinearLayout tipLayout;
    /**
     * Relative endpoints for httpOtherRequest and followRequest. Both methods compare the passed
     * string against these literals or fields, so the values must stay identical.
     */
    String countUrl = "userprofile/obtain/statistics";
    String gzUrl = "relation/obtain";
    String zlUrl = "userprofile/obtain";
    String followUrl = "relation/follow";
    String unfollowUrl = "relation/unfollow";

    /**
     * A missing userId leaves the views built but sends no request and shows only a toast.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.person_home_page);
        intent = getIntent();
        
        userId = intent.getStringExtra("userId");
        // initView must run before the check below, since dialog is created there and is shown
        // right after.
        initView();
        if (userId != null) {
            dialog.show();
            startHttp();
        } else {
            Toast.makeText(this, R.string.no_user, 1000).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Applies what a feed detail screen reported back. Each extra defaults to -1, which means no
     * change. A removed feed ("position") takes priority over favor changes in the first chain;
     * favorite and comment updates are checked on their own.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle b = data.getExtras();
            int position = b.getInt("position", -1);
            int favorPos = b.getInt("favorPos", -1);
            int favoritePos = b.getInt("favoritePos", -1);
            int favorNotPos = b.getInt("favorNotPos", -1);
            int favoriteNotPos = b.getInt("favoriteNotPos", -1);
            int commentPos = b.getInt("commentPos", -1);
            int commentNotPos = b.getInt("commentNotPos", -1);
            // Removing the row shifts every later index down by one. The counts are fetched again
            // so the feed total matches the list.
            if (position != -1) {
                personAllList.remove(position);
                httpOtherRequest(userId, countUrl);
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
            // One refresh covers any combination of updates applied above.
            feedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * These four requests run side by side and can finish in any order. setInfoView reads relation
     * as it stands when the profile arrives. The relation response updates the field and redraws
     * the icon once the profile view exists.
     */
    public void startHttp() {
        httpOtherRequest(userId, countUrl);
        httpOtherRequest(userId, zlUrl);
        httpOtherRequest(userId, gzUrl);
        // 动态
        httpRequest(userId, "1");
    }

    /**
     * Looks up the title bar, the four counter buttons in the header and their copies in the
     * sticky bar (the *_layout1 ids), and loads the tip animation. It then calls initListView,
     * which needs layoutInflater and stickBoxLayout to be set first.
     */
    public void initView() {
        dialog = new CustomDialog(this, R.style.CustomDialog);
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        addBtn = (Button) findViewById(R.id.btn_add_talk);
        // Hidden rather than gone, so the title bar layout keeps its spacing.
        addBtn.setVisibility(View.INVISIBLE);
        personAllList = new ArrayList<FeedListVO>();
        dynamicBtn = (LinearLayout) findViewById(R.id.dt_layout);
        dynamicBtn.setOnClickListener(this);
        fansBtn = (LinearLayout) findViewById(R.id.fs_layout);
        fansBtn.setOnClickListener(this);
        followBtn = (LinearLayout) findViewById(R.id.gz_layout);
        followBtn.setOnClickListener(this);
        groupBtn = (LinearLayout) findViewById(R.id.qz_layout);
        groupBtn.setOnClickListener(this);
        favorAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_favor);
        layoutInflater = LayoutInflater.from(this);
        stickBoxLayout = (LinearLayout) findViewById(R.id.stick_box);
        initListView();
        fansLayout = (LinearLayout) findViewById(R.id.fs_layout1);
        fansLayout.setOnClickListener(this);
        groupLayout = (LinearLayout) findViewById(R.id.qz_layout1);
        groupLayout.setOnClickListener(this);
        followLayout = (LinearLayout) findViewById(R.id.gz_layout1);
        followLayout.setOnClickListener(this);
        mContactsDao = new ContactsDao(this);
        tipLayout = (LinearLayout) findViewById(R.id.tip_layout);
        tipText = (TextView) findViewById(R.id.tip_text);
        panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_tip_dispare);
    }

    /**
     * Wires the pull-to-refresh callbacks, adds the profile header and the suspend header, adds a
     * footer that shows paging status, and installs the scroll listener that loads more and
     * toggles the sticky bar.
     */
    public void initListView() {
        dtListView = (PullToZoomListView) findViewById(R.id.listview);
        dtListView.setRefresh(new PullToZoomListView.Refresh() {
            @Override
            public void doRefresh() {
                // On release, the counts and the first page are fetched again. Flag "3" makes the
                // success path clear personAllList before refilling it.
                loadingText.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
                httpOtherRequest(userId, countUrl);
                httpRequest(userId, "3");
            }
        });
        // Only updates the loading label and its visibility through the pull gesture. No request
        // is sent until doRefresh.
        dtListView.setTr(new PullToZoomListView.ToRefresh() {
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
        // The profile header goes into the zoomable header layout, while personal_suspend is a
        // normal list header. So the first data row sits at a list position after both.
        dtListView.getHeaderLayout().addView(layoutInflater.inflate(R.layout.person_header_layout, null));
        dtListView.addHeaderView(layoutInflater.inflate(R.layout.personal_suspend, null));
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        loadingText = (TextView) findViewById(R.id.head_loading_text);
        // Footer inflated from listview_footer2. Its text and progress bar show "loading", "no
        // data" or "all loaded", and its position is used to detect the list end.
        lvFavorite_footer = getLayoutInflater().inflate(R.layout.listview_footer2, null);
        lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
        lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
        dtListView.addFooterView(lvFavorite_footer);
        dtListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // With no feeds there is no last feedId to page from, so paging is skipped.
                // httpRequest with flag "2" reads the last element and relies on this check.
                if (personAllList.size() == 0) {
                    return;
                }
                boolean scrollEnd = false;
                // getPositionForView can throw if the footer is not attached. The exception is
                // swallowed and scrollEnd stays false, so no page is requested.
                try {
                    if (view.getPositionForView(lvFavorite_footer) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                }

                // The footer switches to its loading text even when a request is already running.
                // isLoadingData only stops a second request.
                if (scrollEnd && ableToPull) {
                    lvFavorite_foot_more.setText(R.string.load_ing);
                    lvFavorite_foot_progress.setVisibility(View.VISIBLE);
                    if (!isLoadingData) {
                        httpRequest(userId, "2");
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The sticky counter bar is visible once the first list position (the zoom header)
                // scrolls away. For example, firstVisibleItem 0 hides it and 1 shows it.
                if (firstVisibleItem > 0) {
                    stickBoxLayout.setVisibility(View.VISIBLE);
                } else {
                    stickBoxLayout.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    /**
     * Cleared when a page comes back with fewer than 10 items or with no list. Reset by flags "1"
     * and "3" and by a non-null first-page or refresh result.
     */
    private boolean ableToPull = true;
    /**
     * Set for the whole feed request. Cleared in onFinish only when personDtList is non-null.
     */
    private boolean isLoadingData = false;

    /**
     * Sends GET /feed/user for userId. Flags "1" and "3" send an empty feedId to get the newest
     * page. Flag "2" sends the feedId of the last loaded item as a cursor, so the server returns
     * what follows it. The request is still sent after the no-network toast.
     */
    public void httpRequest(String userId, final String flag) {
        if (!CheckNetUtil.isNetworkAvailable()) {
            dialog.dismiss();
            Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
        }
        String nextUrl = "/feed/user";
        isLoadingData = true;
        mParams = new RequestParams();
        mParams.put("userId", userId);
        if ("1".equals(flag) || "3".equals(flag)) {
            mParams.put("feedId", "");
            ableToPull = true;
        }
        if ("2".equals(flag)) {
            // Needs personAllList to be non-empty, or get(-1) throws. The scroll listener checks
            // this before calling with "2".
            mParams.put("feedId", personAllList.get(personAllList.size() - 1).getFeedId());
        }

        SnapHttpClient.get(nextUrl, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                feedResponse = new FeedListReponse();
                feedResponse.parseJson(response);
                // Only a result of "0" is handled. Any other result changes no list or footer
                // state here, leaving the outcome to onFinish.
                if ("0".equals(feedResponse.getResult())) {
                    personDtList = feedResponse.getFeedList();
                    if (personDtList != null) {
                        // First load builds the adapter and attaches it. This branch assumes
                        // feedAdapter is set before any "2" page arrives.
                        if ("1".equals(flag)) {
                            personAllList.addAll(personDtList);
                            feedAdapter = new FeedListAdapter(PersonalHomePageActivity.this, personAllList, 1);
                            dtListView.setAdapter(feedAdapter);
                        }
                        if ("2".equals(flag)) {
                            personAllList.addAll(personDtList);
                            feedAdapter.notifyDataSetChanged();
                        }
                        // Refresh replaces the contents of the same list instance, so an existing
                        // adapter stays valid. It is only created if the first load never built
                        // one.
                        if ("3".equals(flag)) {
                            personAllList.clear();
                            personAllList.addAll(personDtList);
                            if (feedAdapter == null) {
                                feedAdapter = new FeedListAdapter(PersonalHomePageActivity.this, personAllList, 1);
                            }
                            dtListView.setAdapter(feedAdapter);
                            feedAdapter.notifyDataSetChanged();
                            dtListView.freshOk();
                            loadingLayout.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        // No list on the first load or a refresh removes the adapter and shows the
                        // no-data footer. No list while paging only marks the end.
                        if ("1".equals(flag) || "3".equals(flag)) {
                            dtListView.setAdapter(null);
                            dtListView.freshOk();
                            loadingLayout.setVisibility(View.INVISIBLE);
                            lvFavorite_foot_more.setText(R.string.noti_nodata);
                            lvFavorite_foot_progress.setVisibility(View.GONE);
                            ableToPull = false;
                        }
                        if ("2".equals(flag)) {
                            lvFavorite_foot_more.setText(R.string.already_load_data);
                            lvFavorite_foot_progress.setVisibility(View.GONE);

                            ableToPull = false;
                        }
                    }
                }
            }

            @Override
            public void onFinish() {
                dialog.dismiss();
                // personDtList still holds the last successful page when this request failed, so
                // the checks below may reflect an earlier response.
                if (personDtList != null) {
                    if ("3".equals(flag) || "1".equals(flag)) {
                        dtListView.freshOk();
                        loadingLayout.setVisibility(View.INVISIBLE);
                        ableToPull = true;
                    }

                    // A full page is taken to mean more may exist. For example, a page of 10 keeps
                    // ableToPull true, while a page of 7 shows the already-loaded footer and stops
                    // paging. This runs after the branch above, so a short refresh page still ends
                    // paging.
                    if (personDtList.size() < 10) {
                        lvFavorite_foot_more.setText(R.string.already_load_data);
                        lvFavorite_foot_progress.setVisibility(View.GONE);
                        ableToPull = false;
                    }
                    isLoadingData = false;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

        });
    }

    /**
     * Sends one GET to nextUrl with userId, then branches on the same nextUrl string in onSuccess.
     * statistics fills the counters, obtain fills the profile header, and relation/obtain sets
     * relation and its icon.
     */
    public void httpOtherRequest(String userId, final String nextUrl) {
        mParams = new RequestParams();
        if (nextUrl.equals("userprofile/obtain") || nextUrl.equals("userprofile/obtain/statistics")) {
            mParams.put("userId", userId);
        }
        if (nextUrl.equals("relation/obtain")) {
            mParams.put("userId", userId);
        }

        SnapHttpClient.get(nextUrl, mParams, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (nextUrl.equals("userprofile/obtain/statistics")) {
                    PersonalCountResponse mPersonalCountResponse = new PersonalCountResponse();
                    mPersonalCountResponse.parseJson(response);
                    mPersonalCountVO = mPersonalCountResponse.getPersonCountVO();
                    // Counters are redrawn only when the response parsed into a counts object.
                    if (mPersonalCountVO != null) {
                        setAcountView();
                    }
                }
                if (nextUrl.equals("userprofile/obtain")) {
                    // The profile object is created fresh before parsing, so the null check below
                    // is always true and setInfoView always runs on success.
                    mPersonalInfoVO = new PersonalInfoVO();

                    PersonalInfoResponse.jsonToPersonalInfo(response, mPersonalInfoVO);
                    if (mPersonalInfoVO != null) {
                        setInfoView();
                    }
                }

                if (nextUrl.equals("relation/obtain")) {
                    mPersonalRelationResponse = new PersonalRelationResponse();
                    mPersonalRelationResponse.parseJson(response);
                    relation = mPersonalRelationResponse.returnRelation();
                    // personFavor is null until setInfoView has run. If the relation arrives
                    // first, setInfoView reads the stored relation instead.
                    if (personFavor != null) {
                        personFavor.setImageResource("0".equals(relation) ? R.drawable.new_unfollow : R.drawable.new_follow);
                    }
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
            }

        });
    }

    /**
     * Posts a follow or unfollow for userId to the main mobile URL plus url. Only a follow adds
     * type=user. On success it updates relation, the icon, the local contact row and a tip, then
     * reloads the counts.
     */
    public void followRequest(final String url) {
        Release release = new Release();
        release.createUrl(UrlConstant.getMainMobileUrls()).append(url);
        release.putItem("targetId", userId);
        if (url.equals(followUrl)) {
            release.putItem("type", "user");
        }
        release.release(new JsonHttpResponseHandler() {
            @Override
            public void onFinish() {

            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                try {
                    // For follow, relation is taken from result.status. "0" keeps the unfollow
                    // icon and shows a failure tip. Any other status marks the contact with "1" in
                    // ContactsDao.
                    if (url.equals(followUrl)) {
                        relation = response.getJSONObject("result").getString("status");
                        if ("0".equals(relation)) {
                            personFavor.setImageResource(R.drawable.new_unfollow);
                            tipText.setText("关注失败");
                            tipLayout.setVisibility(View.VISIBLE);
                            dispareTip();
                        } else {
                            personFavor.setImageResource(R.drawable.new_follow);
                            mContactsDao.update("1", userId);
                            tipText.setText("关注成功");
                            tipLayout.setVisibility(View.VISIBLE);
                            dispareTip();
                        }
                    }
                    if (url.equals(unfollowUrl)) {
                        String MSG = response.getString("msg");
                        String code = response.getString("code");
                        // Unfollow is treated as successful only when code is "0" and msg matches
                        // the exact text. Otherwise relation, the icon and the contact row stay
                        // unchanged.
                        if ("0".equals(code) && MSG.equals("取消关注成功")) {
                            relation = "0";
                            personFavor.setImageResource(R.drawable.new_unfollow);
                            mContactsDao.update("0", userId);
                            tipText.setText("取消关注成功");
                            tipLayout.setVisibility(View.VISIBLE);
                            dispareTip();
                        }
                    }
                    // Runs after either branch so the fans count reflects the new relation. It is
                    // skipped if a JSONException is thrown above.
                    httpOtherRequest(userId, countUrl);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {

            }
        });
    }

    public void dispareTip() {
        // A zero delay still defers the hide to a later pass of the main looper. This gives the
        // tip made visible in the same callback a chance to be laid out before the fade-out
        // animation starts.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tipLayout.setVisibility(View.INVISIBLE);
                tipLayout.startAnimation(panelAnimationDisappear);
            }
        }, 0);
    }

    @Override
    public void onClick(View v) {
        // A new Intent is made per click, so extras from an earlier click do not carry over.
        intent = new Intent();
        switch (v.getId()) {
            case R.id.back_btn: {
                this.finish();
                break;
            }
            case R.id.headLeftLayout: {
                this.finish();
                break;
            }
            case R.id.personal_img: {
                intent.setClass(this, DetailedInfo.class);
                intent.putExtra("id", userId);
                startActivity(intent);

                break;
            }
            case R.id.fs_layout: {
                intent.putExtra("userId", userId);
                intent.putExtra("type", "fans");
                intent.setClass(this, PersonalFansActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.fs_layout1: {
                intent.putExtra("userId", userId);
                intent.putExtra("type", "fans");
                intent.setClass(this, PersonalFansActivity.class);
                startActivity(intent);
                break;
            }

            // The feeds counter is clickable but has no action.
            case R.id.dt_layout: {
                break;
            }
            case R.id.gz_layout: {
                intent.putExtra("userId", userId);
                intent.putExtra("type", "friends");
                intent.setClass(this, PersonalFansActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.gz_layout1: {
                intent.putExtra("userId", userId);
                intent.putExtra("type", "friends");
                intent.setClass(this, PersonalFansActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.qz_layout: {
                intent.putExtra("userId", userId);
                intent.setClass(this, PersonalGroupActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.qz_layout1: {
                intent.putExtra("userId", userId);
                intent.setClass(this, PersonalGroupActivity.class);
                startActivity(intent);
                break;
            }
            // The tap sends follow when relation is "0", and unfollow when it is "1" or "2". A
            // null or other value sends nothing, but the animation below still plays.
            case R.id.personal_zhan_img: {
                if ("0".equals(relation)) {
                    followRequest(followUrl);
                }
                if ("1".equals(relation) || "2".equals(relation)) {
                    followRequest(unfollowUrl);

                }
                personFavor.startAnimation(favorAnimation);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Looks up both sets of counter text views, header and sticky bar, and writes the same four
     * amounts into each, so both rows stay in step.
     */
    public void setAcountView() {
        dtCountText = (TextView) findViewById(R.id.dt_count_txt);
        fsCountText = (TextView) findViewById(R.id.fs_count_txt);
        gzCountText = (TextView) findViewById(R.id.gz_count_txt);
        qzCountText = (TextView) findViewById(R.id.qz_count_txt);
        dtCount = (TextView) findViewById(R.id.dt_count_txt1);
        fsCount = (TextView) findViewById(R.id.fs_count_txt1);
        gzCount = (TextView) findViewById(R.id.gz_count_txt1);
        qzCount = (TextView) findViewById(R.id.qz_count_txt1);
        String fs;
        String gz;
        String qz;

        if (mPersonalCountVO != null) {
            String dt = mPersonalCountVO.getFeedAmount();
            fs = mPersonalCountVO.getFollowersAmount();
            gz = mPersonalCountVO.getFriendsAmount();
            qz = mPersonalCountVO.getGroupAmount();
            dtCountText.setText(dt);
            fsCountText.setText(fs);
            gzCountText.setText(gz);
            qzCountText.setText(qz);
            dtCount.setText(dt);
            fsCount.setText(fs);
            gzCount.setText(gz);
            qzCount.setText(qz);
        }

    }

    /**
     * Binds the profile header after the profile response. It looks up the views lazily, so
     * personFavor stays null until this runs. It hides the follow icon when viewing one's own page
     * and otherwise draws it from the relation known at that moment.
     */
    public void setInfoView() {
        personImg = (CircleImageView) findViewById(R.id.personal_img);
        personImg.setOnClickListener(this);
        personName = (TextView) findViewById(R.id.personal_text_name);
        personTitle = (TextView) findViewById(R.id.personal_text_info);
        personMood = (TextView) findViewById(R.id.personal_text_xq);
        personFavor = (ImageView) findViewById(R.id.personal_zhan_img);
        personFavor.setOnClickListener(this);
        personSexIcon = (ImageView) findViewById(R.id.personal_sex_icon);

        desText = (TextView) findViewById(R.id.personal_text_xq);
        userName = mPersonalInfoVO.getUserName();
        // Requires a logged-in user. getCurrentUserInfo() is dereferenced without a check.
        myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        if (userId.equals(myUserId)) {
            personFavor.setVisibility(View.INVISIBLE);
            headText.setText(R.string.myself);
        } else {
            personFavor.setVisibility(View.VISIBLE);
            headText.setText(userName);
            // A null relation, meaning it has not arrived yet, falls to the else branch and shows
            // new_follow until the relation response redraws it.
            if ("0".equals(relation) || relation == "0") {
                personFavor.setImageResource(R.drawable.new_unfollow);
            } else {
                personFavor.setImageResource(R.drawable.new_follow);
            }
        }
        // Uses the avatar at index 1 of getAvatars(), so that list needs at least two entries.
        if (mPersonalInfoVO.getAvatars().get(1) != null) {
            initImg(mPersonalInfoVO.getAvatars().get(1));
        }
        personName.setText(userName);
        personTitle.setText(mPersonalInfoVO.getPos());
        // Treats the literal text "null", a null value and an empty string all as no introduction,
        // and shows the default text for each.
        if ("null".equals(mPersonalInfoVO.getIntroduce()) || mPersonalInfoVO.getIntroduce() == null || "".equals(mPersonalInfoVO.getIntroduce())) {
            personMood.setText(R.string.personal_default_describe_text);
        } else {
            personMood.setText(mPersonalInfoVO.getIntroduce());
        }
        String gender = mPersonalInfoVO.getGender();
        // Only the value "女" switches to the nv_ico icon and the sex_female background. Any other
        // gender keeps the layout defaults.
        if (gender != null && gender.equals("女")) {
            personSexIcon.setImageResource(R.drawable.nv_ico);
            desText.setBackgroundResource(R.drawable.sex_female);
        }
    }

    /**
     * Loads imgUrl into personImg through the shared ImageLoader. It falls back to ic_launcher for
     * an empty or failed URI, caches on disk, and fades in over 300 ms.
     */
    public void initImg(String imgUrl) {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_launcher)
                .showImageOnFail(R.drawable.ic_launcher)
                .resetViewBeforeLoading()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        // The listener callbacks are empty, so loading success and failure are handled only by the
        // options above.
        imageLoader.displayImage(imgUrl, personImg, options, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }
        });
    }

}
