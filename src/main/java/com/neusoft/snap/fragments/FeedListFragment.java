/*
 * Shows a pull-to-refresh list of feed entries in one of three categories (followed, all,
 * favorites), picked from a drop-down panel in the header. All loading goes through sendRequest.
 * Its flag tells a first load, a pull-down refresh and a scroll-to-end load more apart, and its
 * response handler replaces or appends to the shared feedList and notifies the adapter. Followed
 * and all feeds page by the last item's feed id, and favorites by a page counter; ableToPull and
 * isLoadingData decide whether load more may fire. A broadcast receiver, registered from onStart
 * to onStop, applies per-position changes sent back from elsewhere, and an activity result of -10
 * switches to a refresh of all feeds.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.feed.ReleaseTrendsAxtivity;
import com.neusoft.snap.adapters.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 动态模块列表Fragment
 */
public class FeedListFragment extends Fragment implements View.OnClickListener,Animation.AnimationListener {
	//默认最新关注的动态
	private String FOCUS_URL = "feed/friends/former";
	//默认最新所有的动态
	private String ALL_URL = "feed/all/former";
	/**
	 * sendRequest compares the URL argument with these three fields by equals to choose the paging
	 * mode, so the three values must stay distinct.
	 */
	private String FAVORITE_URL = "feed/favorite";
	/** 当前动态类型 */
	private String feedFlag = "2";
	/** 动态类型：关注 */
	private final String FOCUS_FLAG = "1";
	/** 动态类型：全部 */
	private final String ALL_FLAG = "2";
	/** 动态类型：最爱 */
	private final String FAVORITE_FLAG = "3";
	/**
	 * Static, so it is shared by every instance of this fragment. The receiver, deleteFeed and the
	 * feedId paging all index into it by position.
	 */
	public static ArrayList<FeedListVO> feedList;
	/**
	 * Holds the last page returned. onFinish reads its size to decide whether load more has
	 * reached the end.
	 */
	private ArrayList<FeedListVO> tenList;
	/**
	 * A new adapter is created on each successful first load ("0"); refresh and load more only
	 * notify it.
	 */
	public static FeedListAdapter adapter;
	/**
	 * Used only for favorites; followed and all feeds page by feed id instead.
	 */
	private int pageNum = 1;

	/**
	 * Turns false after a load-more page shorter than 10 items and back to true on any first load
	 * or refresh.
	 */
	private boolean ableToPull = true;
	/**
	 * Set when a request starts and cleared in onFinish; the scroll listener sends no load more
	 * while it is set.
	 */
	private boolean isLoadingData = false;
	/**
	 * The full-screen progress bar shows only while this is true, which lasts until the first
	 * successful first load.
	 */
	private boolean isFistEntry;

	private PullToRefreshListViewGai pullListView;
	/** 顶部文字：关注的动态 */
	private TextView focusFeedTxt;
	/** 顶部文字：最爱的动态 */
	private TextView favoriteFeedTxt;
	/** 顶部文字：所有动态 */
	private TextView allFeedTxt;
	/** 中间布局 */
	private RelativeLayout midLayout;
	/** 中间布局：文字 */
	private TextView headMidTxt;
	/** 点击下拉按钮 */
	private ImageView arrawBtn;

	private RelativeLayout feedLeftLout;
	/** 顶部返回按钮 */
	private Button headLeftBtn;
	private RelativeLayout headRightLout;
	/** 顶部编辑动态按钮 */
	private Button headRightBtn;
	/** 选择动态类型的容器 */
	private LinearLayout panelLayout;
	/** 透明的背景布局，用来捕获面板打开后的所有点击事件 */
	private ImageView transImg;

	Intent intent = new Intent();
	View view;

	private Animation arrowRotate;
	private Animation panelAnimation;
	private Animation panelAnimationDisappear;
	/**
	 * Records whether the category panel is open; onClick toggles it and onAnimationEnd reads it.
	 */
	private boolean panelIsShow;

	private FeedListReponse feedResponse;
	private RelativeLayout progressBar;
	
	//列表进度条布局
	private ProgressBar lvFavorite_foot_progress;
	//列表footer项
	private TextView lvFavorite_foot_more;
	private View lvFavorite_footer;
	/**
	 * A new receiver is made on each onStart and unregistered in onStop.
	 */
	private FeedReceiver feedReceive;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// initData sends the first "all" request before initView binds the views that the request
		// callbacks use.
		view = inflater.inflate(R.layout.feed_list, container,false);
		initData();
		initView(view);
		initAnimation();
		return view;
	}

	private void initView(View view) {
		panelLayout = (LinearLayout) view.findViewById(R.id.panelLayout);
		focusFeedTxt = (TextView) view.findViewById(R.id.focusFeedTxt);
		focusFeedTxt.setOnClickListener(this);
		favoriteFeedTxt = (TextView) view.findViewById(R.id.favoriteFeedTxt);
		arrawBtn = (ImageView)view.findViewById(R.id.headMidArrow);
		favoriteFeedTxt.setOnClickListener(this);
		allFeedTxt = (TextView) view.findViewById(R.id.allFeedTxt);
		allFeedTxt.setOnClickListener(this);
		
		transImg = (ImageView) view.findViewById(R.id.transImg);
		transImg.setOnClickListener(this);

		pullListView = (PullToRefreshListViewGai) view
				.findViewById(R.id.PullListFeed);
		progressBar = (RelativeLayout) view.findViewById(R.id.progress_bar);
		
		//上拉加载布局设置
		lvFavorite_footer = getTheActivity().getLayoutInflater()
				.inflate(R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer
				.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer
				.findViewById(R.id.listview_foot_more);
		// The footer's list position is later compared with the last visible position to detect
		// that the user scrolled to the end.
		pullListView.addFooterView(lvFavorite_footer);
		pullListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		//上拉加载
		pullListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll events are passed on to the list so its own pull-to-refresh handling
				// still sees them.
				pullListView.onScrollStateChanged(view, scrollState);
				Log.e("上拉加载", "上拉加载");

				// An empty list skips load more, which also keeps sendRequest from reading the
				// last item of an empty list for its feedId.
				if (feedList.size() != 0) {
					boolean scrollEnd = false;
					// If the footer's position cannot be found, the exception is swallowed and
					// scrollEnd stays false.
					try {
						if (view.getPositionForView(lvFavorite_footer) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					Log.e("上拉加载", "scrollEnd:" + scrollEnd + " ableToPull:"
							+ ableToPull);

					// The footer shows the loading text whenever the end is reached, but a request
					// goes out only when no other is pending.
					if (scrollEnd && ableToPull) {
						lvFavorite_foot_more.setText(R.string.load_ing);
						lvFavorite_foot_progress.setVisibility(View.VISIBLE);
					
						if(!isLoadingData){
							if(feedFlag == "1"){
								Log.e("加载动态", "关注的动态:" + feedFlag);
								sendRequest("2", FOCUS_URL);
							}else if(feedFlag == "2"){
								Log.e("加载动态", "全部动态:" + feedFlag);
								sendRequest("2", ALL_URL);
							}else if(feedFlag == "3"){
								sendRequest("2", FAVORITE_URL);
							}
						}
					}
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				pullListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);

			}
		});
		//下拉刷新
		pullListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-down refresh reloads the first page of the current category with flag "1".
				if (feedFlag == "1") {
					Log.e("刷新动态22", "关注的动态:" + feedFlag);
					sendRequest("1", FOCUS_URL);
				} else if (feedFlag == "2") {
					Log.e("刷新动态22", "全部动态:" + feedFlag);
					sendRequest("1", ALL_URL);
				} else if (feedFlag == "3") {
					sendRequest("1", FAVORITE_URL);
				}
			}
		});

		feedLeftLout = (RelativeLayout) view.findViewById(R.id.feedheadLeftLout);
		feedLeftLout.setOnClickListener(this);

		headLeftBtn = (Button) view.findViewById(R.id.feed_back_btn);
		headLeftBtn.setOnClickListener(this);
		headRightLout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLout.setOnClickListener(this);
		headRightBtn = (Button) view.findViewById(R.id.headRightBtn);
		headRightBtn.setOnClickListener(this);
		
		midLayout = (RelativeLayout) view.findViewById(R.id.headMidLayout);
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		midLayout.setOnClickListener(this);
	}

	/**
	 * Returns the host activity through getActivity, which is null while the fragment is not
	 * attached.
	 */
	public Activity getTheActivity() {
		return FeedListFragment.this.getActivity();
	}
	
	/**
	 * All three animations report to this fragment, but onAnimationEnd acts only on arrowRotate.
	 */
	private void initAnimation(){
		panelAnimation = AnimationUtils.loadAnimation(getTheActivity(), R.anim.anim_feed_panel);
		panelAnimation.setAnimationListener(this);
		panelAnimationDisappear = AnimationUtils.loadAnimation(getTheActivity(), R.anim.anim_feed_panel_disapear);
		panelAnimationDisappear.setAnimationListener(this);
		arrowRotate = AnimationUtils.loadAnimation(getTheActivity(), R.anim.arrow_romate);
		arrowRotate.setAnimationListener(this);
	}

	private void initData() {
		// The screen starts on the "all" category with a first load ("0").
		isFistEntry = true;
		feedList = new ArrayList<FeedListVO>();
		tenList = new ArrayList<FeedListVO>();
		//初始化为全部的feedlist数据
		feedFlag = "2";
		sendRequest("0", ALL_URL);
	}

	/**
	 * flag: "0" 初始化, "1" 下拉刷新, "2" 上拉加载
	 */
	private void sendRequest(final String flag, final String URL) {
		// Marked as loading before the request is sent, so a second load more cannot start while
		// this one is pending.
		isLoadingData = true;
		// A first load or refresh starts the list again, so load more works again after the last page.
		if(!"2".equals(flag)){
			ableToPull = true;
		}
		RequestParams params = new RequestParams();	
		// Favorites page by number instead of by feed id. Load more moves page 1 to 2 and sends
		// page=2; a first load or refresh resets to page 1.
		if(!FOCUS_URL.equals(URL) && !ALL_URL.equals(URL)){
			if(FAVORITE_URL.equals(URL)){
				if("2".equals(flag)){
					pageNum++;
				} else {
					pageNum = 1;
				}
				params.put("page", String.valueOf(pageNum));
			}
		} else {
			// Followed and all feeds page by the id of the last item shown. For example, with 20
			// items loaded, the 20th item's feedId is sent.
			if("2".equals(flag)){
				params.put("feedId", feedList.get(feedList.size() - 1).getFeedId());
			}
		}
		
		// A new response object is created per request, and onSuccess parses into it.
		feedResponse = new FeedListReponse();
		SnapHttpClient.get(URL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onStart() {
						// The full-screen spinner appears only for the very first load; later
						// category switches rely on the list alone.
						if(isFistEntry){
							progressBar.setVisibility(View.VISIBLE);
						}
					}


					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						feedResponse.parseJson(response);
						Log.e("返回的数据",response.toString());
						
						// Only a result of "0" with a non-null list changes the data; any other
						// result leaves the list as it was.
						if ("0".equals(feedResponse.getResult())) {
							tenList = feedResponse.getFeedList();
							if(tenList != null){
								// A first load rebuilds the adapter around the cleared list, a
								// refresh refills the same list in place, and load more appends
								// the page to the end.
								if ("0".equals(flag)) {
									feedList.clear();	
									feedList.addAll(tenList);
									adapter = new FeedListAdapter(getTheActivity(), feedList, 0);
									pullListView.setAdapter(adapter);
									isFistEntry = false;
								} else if ("1".equals(flag)) {
									feedList.clear();
									feedList.addAll(tenList);
									// A refresh can finish before any first load has created the
									// adapter, so a null adapter is skipped here.
									if(adapter!=null){
										adapter.notifyDataSetChanged();
									}
								} else {
									feedList.addAll(tenList);
									adapter.notifyDataSetChanged();
								}		
							}
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// The page that failed is asked for again by the next load more.
						if("2".equals(flag) && FAVORITE_URL.equals(URL)){
							pageNum--;
						}
						// A screen the user has left shows nothing.
						if(isAdded()){
							Toast.makeText(getTheActivity(),
									getString(R.string.failure), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFinish() {
						// The spinner is hidden on every finish, whether the request succeeded or
						// failed.
						progressBar.setVisibility(View.GONE);
						// Only refresh and load more started from the list's gestures need the
						// list told that loading has ended.
						if("1".equals(flag) || "2".equals(flag)){
							pullListView.onRefreshComplete();
						}
						Log.e("页面数据条数", "tenList: " + (tenList == null ? 0 : tenList.size()));
						if(tenList != null){
							// A load-more page with fewer than 10 items, for example 7, counts as
							// the end of the data. ableToPull then stops further load-more
							// requests until the next first load or refresh.
							if(tenList.size() < 10 && "2".equals(flag)){
								lvFavorite_foot_more.setText(R.string.already_load_data);
								//隐藏进度条
								lvFavorite_foot_progress.setVisibility(View.GONE);
								ableToPull = false;
							}
							// Load more is unlocked only inside this null check, so a finish with
							// no parsed page leaves isLoadingData set.
							isLoadingData = false;
						}					
					}

				});

	}

	@Override
	public void onClick(View v) {
		// The back button and the left layout both close the activity, and the right button and
		// the right layout both open the release screen with request code 1.
		switch(v.getId()) {
		case R.id.feed_back_btn: 
			Log.e("list", "点击返回");
			getTheActivity().finish();
			break;
		case R.id.feedheadLeftLout:
			getTheActivity().finish();
			break;
		case R.id.headRightBtn:
			intent.setClass(getTheActivity(), ReleaseTrendsAxtivity.class);
			startActivityForResult(intent, 1);
			break;
		case R.id.headRightLout:			
			intent.setClass(getTheActivity(), ReleaseTrendsAxtivity.class);
			startActivityForResult(intent, 1);
			break;
		// Tapping the transparent overlay closes the panel the same way the middle header does
		// when the panel is open.
		case R.id.transImg:
			transImg.setVisibility(View.GONE);
			panelLayout.setVisibility(View.GONE);
			arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			panelIsShow = false;
			panelLayout.startAnimation(panelAnimationDisappear);
			break;
		case R.id.headMidLayout:
			if(!panelIsShow){
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
				arrawBtn.setBackgroundResource(R.drawable.arrow_up);
			}else{
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.GONE);
				arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			}
			break;
		// Each category entry closes the panel, sets feedFlag, sends a first load ("0") for its
		// URL and updates the title, which clears the list and rebuilds the adapter.
		case R.id.focusFeedTxt:
			panelLayout.setVisibility(View.GONE);
			arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(panelAnimationDisappear);
			transImg.setVisibility(View.GONE);
			feedFlag = "1";
			sendRequest("0", FOCUS_URL);
			headMidTxt.setText(getString(R.string.focus_feed));
			panelIsShow = false;
			break;
		case R.id.favoriteFeedTxt:
			panelLayout.setVisibility(View.GONE);
			arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(panelAnimationDisappear);
			transImg.setVisibility(View.GONE);
			feedFlag = "3";
			sendRequest("0", FAVORITE_URL);
			headMidTxt.setText(getString(R.string.favorite_feed));
			panelIsShow = false;
			break;
		case R.id.allFeedTxt:
			panelLayout.setVisibility(View.GONE);
			arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			panelLayout.startAnimation(panelAnimationDisappear);
			transImg.setVisibility(View.GONE);
			feedFlag = "2";
			sendRequest("0", ALL_URL);
			headMidTxt.setText(getString(R.string.all_feed));
			panelIsShow = false;
			break;
		}
	}

	/**
	 * The position must lie inside feedList; unlike the receiver, this method does not check its
	 * bounds.
	 */
	public void deleteFeed(int position) {
		feedList.remove(position);
		adapter.notifyDataSetChanged();
	}

	/**
	 * This method and the five that follow pass the position to the adapter method of the same
	 * name, so each needs an adapter from a successful first load.
	 */
	public void favorPublic(int position) {
		adapter.favorPublic(position);
	}

	public void favorNotPublic(int position) {
		adapter.favorNotPublic(position);
	}

	public void favoritePublic(int position){
		adapter.favoritePublic(position);
	}
	
	public void favoriteNotPublic(int position){
		adapter.favoriteNotPublic(position);
	}

	public void commentPublic(int position) {
		adapter.commentPublic(position);
	}

	public void commentNotPublic(int position) {
		adapter.commentNotPublic(position);
	}

	/**
	 * Lets other code redraw the list after it changes items in the shared feedList directly.
	 */
	public void notifyDataAdapter(){
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e("list", "开始广播");
		// Registration is paired with the unregister call in onStop, so each start registers
		// exactly one receiver.
		initBorad();
	}

	private void initBorad() {
		this.feedReceive = new FeedReceiver();
		IntentFilter filter = new IntentFilter();
		// Only broadcasts with this exact action string reach the receiver.
		filter.addAction("android.intent.action.feed_detail_back");
		getActivity().registerReceiver(feedReceive, filter);
	}

	@Override
	public void onStop() {
		Log.e("list", "停止广播");
		getActivity().unregisterReceiver(this.feedReceive);
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("删除动态返回", "resultCode " + resultCode);
		//修改动态列表顶部标题、主体内容并查询
		if(resultCode == -10) {
			sendRequest("1", ALL_URL);
			headMidTxt.setText("全部动态");
			feedFlag = "2";
		}
	}

	/**
	 * Updates one list item from broadcast extras. An out-of-range position or a null list is
	 * ignored. Type 0 copies four count and flag extras into the item, type 1 removes it, and any
	 * other type, including the default 2, only redraws the list.
	 */
	public class FeedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			int type = intent.getIntExtra("type", 2);
			int position = intent.getIntExtra("position", 0);
			if (feedList == null || position < 0 || position >= feedList.size()) {
				return;
			}
			
			if (type == 0) {
				feedList.get(position).setCommentAmount(intent.getStringExtra("commentCount"));
				feedList.get(position).setSupportAmount(intent.getStringExtra("zanCount"));
				feedList.get(position).setFavoriteFlag(intent.getStringExtra("favor"));
				feedList.get(position).setSupportFlag(intent.getStringExtra("support"));
			} else if (type == 1) {
				feedList.remove(position);
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// When the rotation ends, the arrow shows "up" if the panel is closed and "down" if it is
		// open.
		if(animation == arrowRotate){
			if(!panelIsShow){
				arrawBtn.setBackgroundResource(R.drawable.arrow_up);
			}else{
				arrawBtn.setBackgroundResource(R.drawable.arrow_down);
			}
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}
}
