/*
 * Shows a paged list of a user's friends or followers, chosen by the "type" extra, with
 * pull-to-refresh at the top and more rows loaded at the bottom. Every load goes through
 * httpRequest with a flag: "0" for the first load, which creates the adapter, "1" for refresh,
 * which replaces the rows, and "2" for the next page, which appends. State shared across callbacks
 * includes page, the last received page in list, the accumulated rows in allList, and the flags
 * ableToPull, isLoadingData and ableToRefresh. A null page, or one with fewer than 10 rows, ends
 * further paging.
 */
package com.neusoft.snap.activities.feed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.PersonalFansAdapter;
import com.neusoft.snap.reponse.PersonalFansResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListView;
import com.neusoft.snap.vo.PersonalFansVO;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 个人中心--个人信息--粉丝
 * 
 * 
 */
public class PersonalFansActivity extends NmafFragmentActivity implements
		View.OnClickListener {
	/** 请求参数 */
	private RequestParams mParams;
	/** 标题 **/
	private TextView headText;
	/**
	 * list is the last page received and is read again in onFinish; allList backs the adapter and
	 * is changed in place, never replaced.
	 */
	private ArrayList<PersonalFansVO> list, allList;
	private PullToRefreshListView fansListView;
	/** 圆圈动画 */
	private CustomDialog mDialog;
	/** 返回按钮 **/
	private Button backBtn;
	/** 返回按钮 **/
	private LinearLayout backLayout;
	// 粉丝，好友的url
	String friUrl = "relation/friends";
	/**
	 * Both endpoints get the same userId and page parameters.
	 */
	String folUrl = "relation/followers";
	// 来自Intent的信息
	private String userId, type;
	/** listView的滑动加载相关 */
	private ProgressBar lvFavorite_foot_progress;
	private View lvFavorite_footer;
	private TextView lvFavorite_foot_more;
	/**
	 * Page number sent to the server; it is raised before each "2" request and reset to 1 for "0"
	 * and "1".
	 */
	private int page = 1;
	/** 添加按钮 */
	private Button addBtn;
	private PersonalFansAdapter fansAdapter;
	private Intent intent;
	/**
	 * ableToPull turns false once a short or empty page arrives; isLoadingData blocks overlapping
	 * next-page requests; ableToRefresh is true only when the list was at the top when scrolling
	 * last stopped.
	 */
	private boolean ableToPull = true, isLoadingData = false,
			ableToRefresh = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.personal_fans_layout);
		initView();
		// Any type other than "friends", including null, loads followers.
		if (type != null && type.equals("friends")) {
			headText.setText(R.string.my_friends);
			// The progress dialog is dismissed in onFinish, or right away when there is no
			// network.
			mDialog.show();
			httpRequest(friUrl, "0");
		} else {
			headText.setText(R.string.my_fans);
			mDialog.show();
			httpRequest(folUrl, "0");
		}
	}

	/**
	 * 设置控件
	 */
	public void initView() {
		mDialog = new CustomDialog(this, R.style.CustomDialog);
		intent = getIntent();
		// userId is sent with every request this screen makes.
		userId = intent.getExtras().getString("userId");
		type = intent.getExtras().getString("type");
		allList = new ArrayList<PersonalFansVO>();
		fansListView = (PullToRefreshListView) findViewById(R.id.fans_list_view);
		fansListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A refresh reloads only when the last scroll stop left the first row visible;
				// otherwise the spinner is ended at once.
				if (ableToRefresh) {
					if (type.equals("friends"))
						httpRequest(friUrl, "1");
					else
						httpRequest(folUrl, "1");
				} else {
					fansListView.onRefreshComplete();
				}

			}
		});

		fansListView
				.setOnScrollListener(new AbsListView.OnScrollListener() {
					/**
					 * 滑动状态改变
					 */
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
						// Passes the scroll state on to the list view so it can track pulling.
						fansListView.onScrollStateChanged(view, scrollState);
						// With no page loaded yet, neither paging nor the refresh flag is touched.
						if (list == null || list.size() == 0) {
							return;
						}
						boolean scrollEnd = false;
						try {
							// The footer sitting at the last visible position means the bottom is
							// reached; an exception leaves scrollEnd false.
							if (view.getPositionForView(lvFavorite_footer) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception e) {
						}
						if (scrollEnd && ableToPull) {
							/* 更新文字 */
							lvFavorite_foot_more
									.setText(R.string.load_ing);
							/* 显示进度条 */
							lvFavorite_foot_progress.setVisibility(View.VISIBLE);
							// 加载更多（获取下一页）
							if (!isLoadingData) {
								if (type.equals("friends"))
									httpRequest(friUrl, "2");
								else
									httpRequest(folUrl, "2");
							}
						}
						// 下拉刷新
						ableToRefresh = false;
						try {
							// Recomputed at every scroll stop; onRefresh reads it.
							if (view.getFirstVisiblePosition() == 0)
								ableToRefresh = true;
							else
								ableToRefresh = false;
						} catch (Exception e) {
							ableToRefresh = false;
						}
					}

					/**
					 * 滚动
					 */
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {
					}
				});

		// footer添加
		lvFavorite_footer = getLayoutInflater().inflate(
				R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer
				.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer
				.findViewById(R.id.listview_foot_more);

		// 添加listview的foot
		fansListView.addFooterView(lvFavorite_footer);
		lvFavorite_footer.setClickable(false);
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		headText = (TextView) findViewById(R.id.head_text);

		addBtn = (Button) findViewById(R.id.btn_add_talk);
		// The add button has no use on this screen, so it is hidden.
		addBtn.setVisibility(View.INVISIBLE);

		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

	}

	/**
	 * 获取http请求，粉丝，好友信息
	 * 
	 * @param url
	 * @param flag
	 */
	public void httpRequest(String url, final String flag) {
		if (!CheckNetUtil.isNetworkAvailable()) {
			mDialog.dismiss();
			Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
		} else {
			// Cleared in onFinish only when list is non-null.
			isLoadingData = true;
			mParams = new RequestParams();
			mParams.put("userId", userId);
			// With page 3 shown, flag "2" requests page 4; a failure sets it back to 3.
			if ("2".equals(flag)) {
				page++;
				mParams.put("page", String.valueOf(page));
			} else {
				// Refresh and first load turn paging back on and restart from page 1.
				ableToPull = true;
				page = 1;
				mParams.put("page", String.valueOf(page));
			}
			SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode,
						JSONObject response) {
					PersonalFansResponse mPersonalFansResponse = new PersonalFansResponse();
					mPersonalFansResponse.parseJson(response);
					// list is overwritten with this page; onFinish uses it to judge whether more
					// pages exist.
					list = mPersonalFansResponse.returnList();
					if ("2".equals(flag)) {
						// 来自底部加载
						if (list != null) {
							// New rows are appended to allList and the adapter is told, keeping
							// earlier rows in place.
							allList.addAll(list);
							fansAdapter.notifyDataSetChanged();
						} else {
							lvFavorite_foot_more
									.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							// A null page means no more data: the footer shows the finished text
							// and paging stops.
							ableToPull = false;
						}
					} // 下拉刷新
					if ("1".equals(flag)) {
						if (list != null) {
							// Contents are replaced, not the list, so the adapter keeps the same
							// reference.
							allList.clear();
							allList.addAll(list);
							fansAdapter.notifyDataSetChanged();
						}
						// The refresh spinner ends even when no rows came back.
						fansListView.onRefreshComplete();
					} // 进页面，更新数据
					if ("0".equals(flag)) {
						if (list != null) {
							allList.addAll(list);
							// The adapter is created only on the first load; later flags reuse it.
							fansAdapter = new PersonalFansAdapter(
									PersonalFansActivity.this, allList);
							fansListView.setAdapter(fansAdapter);
						} else {
							lvFavorite_foot_more
									.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							ableToPull = false;
						}
					}
				}

				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					if ("2".equals(flag)) {
						// Undoes the increment so the next scroll to the bottom asks for the same
						// page.
						page--;
					}
				}

				public void onStart() {
					super.onStart();
				}

				// Runs after success or failure. A page of 7 rows, fewer than 10, is taken as the
				// last one and stops paging; isLoadingData is reset only while list is non-null.
				public void onFinish() {
					mDialog.dismiss();
					if (list != null) {
						if (list.size() < 10) {
							lvFavorite_foot_more
									.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							ableToPull = false;
						}
						isLoadingData = false;
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// The back button and the back layout both close the screen.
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
