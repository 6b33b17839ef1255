/*
 * Shows one group's questions in a paged, pull-to-refresh list with three filter tabs (all,
 * unresolved, resolved) and a count for each tab. Every list load goes through httpRequest: flag
 * "1" loads the first page of a tab, "3" reloads page one after a pull-down, and "2" appends the
 * next page when the footer scrolls into view. CUR_URL, PAGE, ableToPull, isLoadingData and
 * tabRequestId are shared by these paths, and a tab load advances tabRequestId so that replies
 * still arriving for the previous tab are dropped. Edits made on the detail page come back through
 * onActivityResult and are applied to allList in place, without a new list request.
 */
package com.neusoft.snap.activities.group;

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
import com.neusoft.snap.adapters.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListView;
import com.neusoft.snap.vo.FeedListVO;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 功能概述：群答疑列表页面
 * 
 */

public class GroupQuestions extends NmafFragmentActivity implements View.OnClickListener {

	// 返回按钮
	private Button backBtn;
	// 添加谈论点按钮
	private Button addBtn;
	// 头部标题
	private TextView headText;

	private Intent intent;
	// 网络请求
	private RequestParams mParams;

	// 三个类别按钮
	private LinearLayout allLayout;
	private LinearLayout answerLayout;
	private LinearLayout finishLayout;
	private LinearLayout backLayout;

	private TextView allTxt;
	private TextView answerTxt;
	private TextView finishTxt;
	private TextView allCount;
	private TextView answerCount;
	private TextView finishCount;

	/**
	 * Text colours for the selected tab label and for the other two labels.
	 */
	private int textClickColor;
	private int textUnClickColor;

	/** 列表数据 */
	private ArrayList<FeedListVO> list;
	/** 全部列表数据 */
	private ArrayList<FeedListVO> allList;

	/**
	 * Stays null until the first successful tab load, so the refresh path has to create the
	 * adapter if it is still missing.
	 */
	private FeedListReponse feedResponse;
	private FeedListAdapter feedAdapter;

	// 当前页码
	private int PAGE = 1;
	/**
	 * Sent as the scopeId parameter on every list and count request.
	 */
	private String groupId;

	// 谈论点类别所有点
	private String ALL_URL = "microblog/question/scope/obtainall"; // +?scopeId
	/**
	 * Replies with all three counts together under result.amounts.
	 */
	private String AMOUT_URL = "microblog/question/amount"; // +?scopeId
	// 谈论点 已解决
	private String RESOLVED_URL = "microblog/question/scope/obtainanswered"; // +?scopeId
	// 谈论点 未解决
	private String UNRESOLVED_URL = "microblog/question/scope/obtainunanswered"; // +?scopeId

	/**
	 * Endpoint of the selected tab, reused by pull-down refresh and load-more so that they page
	 * through the same category.
	 */
	private String CUR_URL;

	/**
	 * Counts are kept as the strings the server sends and are shown unchanged.
	 */
	private String questionAmount;
	private String resolvedQuestionAmount;
	private String unresolvedQuestionAmount;

	/**
	 * Shown before each tab load and dismissed in onFinish of the current tab's request, or at
	 * once when there is no network.
	 */
	private CustomDialog mDialog;

	// listview
	private PullToRefreshListView mListView;
	/**
	 * Footer row that shows either a loading spinner or an end-of-list or no-data message.
	 */
	private View lvFavorite_footer;
	private ProgressBar lvFavorite_foot_progress;
	private TextView lvFavorite_foot_more;

	/** 判断数据是否已经加载到底部，是则不能再加载数据 */
	private boolean ableToPull = true;
	/** 是否正在加载下一页 */
	private boolean isLoadingData = false;
	/** Advanced on every tab load; replies to requests from an earlier tab are ignored. */
	private int tabRequestId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.group_questions);
		initView();
		// 根据类别获取动态微博信息
		mDialog.show();
		// Flag "1" starts a new tab load from page 1 and creates the adapter.
		httpRequest(ALL_URL, "1");
		// 加载各类问题数量
		httpAmountRequest(null);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 点击数据跳转到详情页面，返回刷新
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// Each extra defaults to -1, meaning no change of that kind; delete, like and unlike
			// form one else-if chain, while favorite and comment are checked separately.
			Bundle b = data.getExtras();
			// 进行delete操作
			int position = b.getInt("position", -1);
			// 点赞操作
			int favorPos = b.getInt("favorPos", -1);
			int favoritePos = b.getInt("favoritePos", -1);
			// 取消点赞操作
			int favorNotPos = b.getInt("favorNotPos", -1);
			int favoriteNotPos = b.getInt("favoriteNotPos", -1);
			// 评论操作
			int commentPos = b.getInt("commentPos", -1);
			int commentNotPos = b.getInt("commentNotPos", -1);
			// 删除
			if (position != -1) {
				// The position indexes allList directly, so it must be the same index the adapter
				// uses; the counts are fetched again because a deletion changes them.
				allList.remove(position);
				httpAmountRequest(null);
			}
			// 点赞
			else if (favorPos != -1) {
				feedAdapter.favorPublic(favorPos);
			}
			// 取消点赞
			else if (favorNotPos != -1) {
				feedAdapter.favorNotPublic(favorNotPos);
			}
			if (favoritePos != -1) {
				feedAdapter.favoritePublic(favoritePos);
			} else if (favoriteNotPos != -1) {
				feedAdapter.favoriteNotPublic(favoriteNotPos);
			}

			if (commentPos != -1) {
				// 评论
				feedAdapter.commentPublic(commentPos);
			} else if (commentNotPos != -1) {
				feedAdapter.commentNotPublic(commentNotPos);
			}
			// 不需要重新进行网络请求 更新即可
			feedAdapter.notifyDataSetChanged();

		}

	}

	public void initView() {
		intent = getIntent();
		groupId = intent.getStringExtra("groupId");
		
		mDialog = new CustomDialog(this, R.style.CustomDialog);
		allList = new ArrayList<FeedListVO>();
		// 默认是全部
		CUR_URL = ALL_URL;

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		headText = (TextView) findViewById(R.id.head_text);
		headText.setText(R.string.group_question);
		addBtn = (Button) findViewById(R.id.btn_add_talk);
		// The add button is not used on this screen but stays in the layout.
		addBtn.setVisibility(View.INVISIBLE);

		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		allCount = (TextView) findViewById(R.id.all_count_txt);
		allTxt = (TextView) findViewById(R.id.all_txt);

		answerCount = (TextView) findViewById(R.id.answer_count_txt);
		answerTxt = (TextView) findViewById(R.id.answer_txt);

		finishCount = (TextView) findViewById(R.id.finish_count_txt);
		finishTxt = (TextView) findViewById(R.id.finish_txt);

		allLayout = (LinearLayout) findViewById(R.id.all_layout);
		allLayout.setOnClickListener(this);
		answerLayout = (LinearLayout) findViewById(R.id.answer_layout);
		answerLayout.setOnClickListener(this);
		finishLayout = (LinearLayout) findViewById(R.id.finish_layout);
		finishLayout.setOnClickListener(this);

		textClickColor = getResources().getColor(R.color.click);
		textUnClickColor = getResources().getColor(R.color.unclick);

		// The All tab starts out selected, matching CUR_URL.
		allTxt.setTextColor(textClickColor);

		// listview
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		lvFavorite_footer = getLayoutInflater().inflate(
				R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer
				.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer
				.findViewById(R.id.listview_foot_more);
		mListView.addFooterView(lvFavorite_footer);

		// 下拉刷新监听
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// 获取各类的数量
				httpAmountRequest(null);
				// 根据类别获取动态微博信息
				httpRequest(CUR_URL, "3");
			}
		});

		// 上拉加载更多
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// Forwarded so that the pull-to-refresh header still tracks scroll state.
				mListView.onScrollStateChanged(view, scrollState);// 这儿是下拉刷新

				// With no items there is nothing to page past, so the footer check is skipped.
				if (allList.size() == 0)
					return;

				boolean scrollEnd = false;
				// The list counts as scrolled to the end when the footer's position equals the
				// last visible position; getPositionForView can throw, for example when the footer
				// is not attached, and that is treated as not at the end.
				try {
					if (view.getPositionForView(lvFavorite_footer) == view
							.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				// 滚动到底部时加载下一页
				if (scrollEnd && ableToPull) {
					lvFavorite_foot_more.setText(R.string.load_ing);
					lvFavorite_foot_progress.setVisibility(View.VISIBLE);
					if (!isLoadingData) {
						httpRequest(CUR_URL, "2");
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);// 这儿是下拉刷新
			}

		});
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.back_btn) {
			finish();
		} else if (id == R.id.back_layout) {
			finish();
		} else if (id == R.id.all_layout) {
			allTxt.setTextColor(textClickColor);
			answerTxt.setTextColor(textUnClickColor);
			finishTxt.setTextColor(textUnClickColor);
			mDialog.show();
			httpRequest(ALL_URL, "1");
			// httpRequest takes the URL as an argument, so setting CUR_URL after the call does not
			// change that request.
			CUR_URL = ALL_URL;
		} else if (id == R.id.answer_layout) {
			allTxt.setTextColor(textUnClickColor);
			answerTxt.setTextColor(textClickColor);
			finishTxt.setTextColor(textUnClickColor);
			mDialog.show();
			// The answer tab uses the unresolved endpoint, and answerCount shows the unresolved
			// count.
			httpRequest(UNRESOLVED_URL, "1");
			CUR_URL = UNRESOLVED_URL;
		} else if (id == R.id.finish_layout) {
			allTxt.setTextColor(textUnClickColor);
			answerTxt.setTextColor(textUnClickColor);
			finishTxt.setTextColor(textClickColor);
			mDialog.show();
			httpRequest(RESOLVED_URL, "1");
			CUR_URL = RESOLVED_URL;
		}

	}

	/**
	 * The flag selects the mode: "1" loads a new tab, "2" appends the next page and "3" refreshes
	 * page one; the request ID captured below ties each reply to the tab that sent it.
	 */
	public void httpRequest(String url, final String flag) {
		if ("1".equals(flag)) {
			// A pending load-more from the old tab would never clear isLoadingData, because its
			// onFinish returns early, so the flag is reset here to keep paging possible on the new
			// tab.
			tabRequestId++;
			isLoadingData = false;
		}
		final int requestId = tabRequestId;

		if (CheckNetUtil.isNetworkAvailable()) {
			isLoadingData = true;
			mParams = new RequestParams();
			mParams.put("scopeId", groupId);
			// A tab load or a refresh restarts paging from page 1 and allows loading more pages
			// again.
			if("1".equals(flag) || "3".equals(flag)) {
				PAGE = 1;
				ableToPull = true;
			}
			// PAGE only advances once the next page has arrived. For example, after pages 1 and 2,
			// the next "2" asks for page 3.
			final int page = "2".equals(flag) ? PAGE + 1 : PAGE;
			
			mParams.put("page", String.valueOf(page));
			SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					// A reply that belongs to an earlier tab must not overwrite the list of the
					// current tab.
					if (requestId != tabRequestId) {
						return;
					}

					feedResponse = new FeedListReponse();
					feedResponse.parseJson(response);
					// Only result "0" is handled; any other result leaves the list and footer as
					// they were.
					if ("0".equals(feedResponse.getResult())) {

						list = feedResponse.getFeedList();
						if (list != null) {

							if ("1".equals(flag)) {
								allList.clear();
								allList.addAll(list);
								// A fresh adapter per tab load also resets the list view's scroll
								// position.
								feedAdapter = new FeedListAdapter(GroupQuestions.this, allList, 1);
								mListView.setAdapter(feedAdapter);
							}
							if ("2".equals(flag)) {
								// PAGE advances only when a page has arrived, so a failed
								// load-more asks for the same page again.
								PAGE = page;
								allList.addAll(list);
								feedAdapter.notifyDataSetChanged();
							}
							if ("3".equals(flag)) {
								allList.clear();
								allList.addAll(list);
								// 首次加载未成功时还没有适配器
								if (feedAdapter == null) {
									feedAdapter = new FeedListAdapter(GroupQuestions.this, allList, 1);
									mListView.setAdapter(feedAdapter);
								} else {
									mListView.setAdapter(feedAdapter);
									feedAdapter.notifyDataSetChanged();
								}
								mListView.onRefreshComplete();
							}
							// A page of fewer than 10 items is taken as the last one: with 7
							// items, the footer shows the already-loaded text and ableToPull stops
							// further loads; with exactly 10, the next scroll still asks for
							// another page.
							if (list.size() < 10) {
								lvFavorite_foot_more.setText(R.string.already_load_data);
								lvFavorite_foot_progress.setVisibility(View.GONE);
								ableToPull = false;
							}
						} else {
							
							// With no list on page one, the adapter is removed and the footer
							// shows the no-data text.
							if ("1".equals(flag) || "3".equals(flag)) {
								mListView.setAdapter(null);
								ableToPull = false;
								lvFavorite_foot_more.setText(R.string.answer_nodata);
								lvFavorite_foot_progress.setVisibility(View.GONE);
								mListView.onRefreshComplete();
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
				public void onStart() {
					super.onStart();
				}

				@Override
				public void onFinish() {
					// A refresh always ends here, whatever the reply.
					if ("3".equals(flag)) {
						mListView.onRefreshComplete();
					}
					// Replies to an earlier tab leave the dialog and paging lock to the current one.
					if (requestId != tabRequestId) {
						return;
					}
					mDialog.dismiss();
					isLoadingData = false;
				}

			});
		} else {
			// Without a network no request is sent, so the dialog and the refresh header have to
			// be closed here.
			mDialog.dismiss();
			if ("3".equals(flag)) {
				mListView.onRefreshComplete();
			}
			Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
		}
	}

	/**
	 * 
	 * 获取全部、未解决、已解决问题的数量
	 * 
	 */
	public void httpAmountRequest(String type) {
		// Rebuilds the shared mParams field; the type argument is not read.
		mParams = new RequestParams();
		mParams.put("scopeId", groupId);

		SnapHttpClient.get(AMOUT_URL, mParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							JSONObject response) {

						try {
							// A missing key makes getString throw JSONException, which is logged,
							// and the labels keep their old values.
							String code = response.getString("code");
							if ("0".equals(code)) {
								JSONObject jo = response
										.getJSONObject("result")
										.getJSONObject("amounts");
								questionAmount = jo
										.getString("questionAmount");
								resolvedQuestionAmount = jo
										.getString("resolvedQuestionAmount");
								unresolvedQuestionAmount = jo
										.getString("unresolvedQuestionAmount");

								allCount.setText(questionAmount);
								answerCount.setText(unresolvedQuestionAmount);
								finishCount.setText(resolvedQuestionAmount);

							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

					}
				});
	}
}
