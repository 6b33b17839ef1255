/*
 * Shows the groups a user has joined, loaded page by page from "group/joined/obtain" for the
 * userId passed in the starting intent. Three entry points feed one request method, told apart by
 * a flag: the first load in onCreate ("0"), pull-down refresh ("1") and load-more when the footer
 * scrolls into view ("2"). Each success writes into allList, which is shared with the adapter. The
 * adapter is only created by the first load. onFinish hides the dialog and stops further load-more
 * once a response brings fewer than 10 groups.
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
import com.neusoft.snap.adapters.GroupsAdapter;
import com.neusoft.snap.reponse.PersonalGroupResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListView;
import com.neusoft.snap.vo.PersonalGroupVO;

import java.util.ArrayList;

import org.json.JSONObject;

public class PersonalGroupActivity extends NmafFragmentActivity implements View.OnClickListener {

	private Button addBtn;
	
	private Button backBtn;
	
	private LinearLayout backLayout;

	private TextView headText;

	/**
	 * Page number sent as "page". The first load and refresh reset it to 0, load-more increments
	 * it, and a failed load-more decrements it, so the starting value of 1 is never sent.
	 */
	private int page = 1;
	
	private Intent intent;

	private String URL = "group/joined/obtain";

	private RequestParams mParams;

	/**
	 * Groups from the latest successful response; onFinish reads it again to decide whether more
	 * pages remain.
	 */
	private ArrayList<PersonalGroupVO> list;

	/**
	 * Backing list handed to GroupsAdapter. It is changed in place and then followed by
	 * notifyDataSetChanged, so the adapter always shows this same list.
	 */
	private ArrayList<PersonalGroupVO> allList;

	private GroupsAdapter groupsAdapter;

	private CustomDialog dialog;

	private PullToRefreshListView groupsListView;
	
	private String userId;
	
	/**
	 * Cleared once a page comes back empty or short; load-more stays blocked until the first load
	 * or a refresh sets it back to true.
	 */
	private boolean ableToPull = true;

	private TextView lvFavorite_foot_more;

	private ProgressBar lvFavorite_foot_progress;

	private View lvFavorite_footer;

	// 是否正在加载新的数据
	private boolean isLoadingData = false;

	// 判断是否可刷新
	private boolean ableToRefresh = false;
	
	
	/**
	 * on create
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.personal_group_layout);
		initView();
		
		// The dialog is dismissed in onFinish, or straight away in httpRequest when there is no
		// network.
		dialog.show();
		httpRequest("0");
	}

	/**
	 * 初始化界面
	 */
	public void initView() {
		intent = getIntent();
		// getExtras() returns null when the intent carries no extras, so starting this activity
		// without a "userId" extra throws here.
		userId = intent.getExtras().getString("userId");
		//构造dialog
		dialog = new CustomDialog(this, R.style.CustomDialog);
		//后退键
		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);

		headText = (TextView) findViewById(R.id.head_text);
		headText.setText("群组");
		addBtn = (Button) findViewById(R.id.btn_add_talk);
		//隐藏添加按钮
		addBtn.setVisibility(View.INVISIBLE);

		backLayout = (LinearLayout) findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);

		allList = new ArrayList<PersonalGroupVO>();
		groupsListView = (PullToRefreshListView) findViewById(R.id.groups_list_view);

		groupsListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// ableToRefresh is only true when the last scroll-state change left row 0 visible.
				// Otherwise the pull gesture just ends its animation without any request.
				if (ableToRefresh) {
					httpRequest("1");
				} else {
					groupsListView.onRefreshComplete();
				}
			}
		});

		lvFavorite_footer = getLayoutInflater().inflate(R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
		// The footer is added here, before setAdapter is first called on a successful initial
		// load.
		groupsListView.addFooterView(lvFavorite_footer);

		groupsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh view still receives scroll states, because this
				// listener replaces the one it would otherwise get.
				groupsListView.onScrollStateChanged(view, scrollState);
				// Neither load-more nor the refresh flag is updated until the first page has put
				// rows in the list.
				if (allList.size() == 0) {
					return;
				}
				boolean isEnd = false;
				try {
					// True when the footer is the last visible row, i.e. the list is scrolled to
					// its bottom. Any exception leaves it false.
					isEnd = view.getPositionForView(lvFavorite_footer) == view
							.getLastVisiblePosition();
				} catch (Exception e) {
				}

				if (isEnd && ableToPull) {
					lvFavorite_foot_more.setText(R.string.load_ing);
					lvFavorite_foot_progress.setVisibility(View.VISIBLE);
					// The footer still shows its loading state, but no second page request is sent
					// while one is in flight.
					if (!isLoadingData) {
						httpRequest("2");
					}
				}

				ableToRefresh = false;
				try {
					if (view.getFirstVisiblePosition() == 0) {
						ableToRefresh = true;
					} else {
						ableToRefresh = false;
					}
				} catch (Exception e) {
					ableToRefresh = false;
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_btn:
				finish();
				break;
	
			case R.id.back_layout:
				finish();
				break;
		}
	}

  /**
   * 自定义的http请求方法，采用GET方式链接
   * 三种请求类型
   * 0-初始化
   * 1-刷新
   * 2-加载更多
   * @param flag
   */
	public void httpRequest(final String flag) {
		if (!CheckNetUtil.isNetworkAvailable()) {
			dialog.dismiss();
			Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
		} else {
			// Reset in onFinish.
			isLoadingData = true;
			mParams = new RequestParams();
			mParams.put("userId", userId);
			// Example: the first load sends page 0, then two load-mores send 1 and 2. If the
			// second load-more fails, page goes back to 1, so the next attempt asks for 2 again.
			if ("0".equals(flag) || "1".equals(flag)) {
				page = 0;
				ableToPull = true;
				mParams.put("page", String.valueOf(page));
			} else {
				// The page advances before the request and is stepped back if it fails.
				page++;
				mParams.put("page", String.valueOf(page));
			}
			SnapHttpClient.get(URL, mParams, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode, JSONObject response) {

					PersonalGroupResponse mResponse = new PersonalGroupResponse();
					mResponse.parseJson(response);
					list = mResponse.getGroupVO();
					// Load-more appends to the rows already shown. A null list is treated as
					// having no further pages.
					if ("2".equals(flag)) {
						if (list != null) {
							allList.addAll(list);
							groupsAdapter.notifyDataSetChanged();
						} else {
							lvFavorite_foot_more.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							ableToPull = false;
						}
					}
					// Refresh replaces all rows. A null list keeps the old rows, but the refresh
					// animation is still ended.
					if ("1".equals(flag)) {
						if (list != null) {
							allList.clear();
							allList.addAll(list);
							groupsAdapter.notifyDataSetChanged();
						}
						groupsListView.onRefreshComplete();
					}
					if ("0".equals(flag)) {
						if (list != null) {
							allList.addAll(list);
							// The adapter exists only after this branch runs. Flags "1" and "2"
							// call notifyDataSetChanged on it and rely on the first load having
							// succeeded with data.
							groupsAdapter = new GroupsAdapter(PersonalGroupActivity.this, allList);
							groupsListView.setAdapter(groupsAdapter);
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
					if ("1".equals(flag)) {
						groupsListView.onRefreshComplete();
					}
					// Undoes the increment made before the request, and hides the footer spinner
					// so the user can scroll again to retry.
					if ("2".equals(flag)) {
						page--;
						lvFavorite_foot_progress.setVisibility(View.GONE);
					}
					Toast.makeText(PersonalGroupActivity.this, R.string.getdataunsuccess, Toast.LENGTH_SHORT).show();
				}

				public void onFinish() {
					dialog.dismiss();
					if (list != null) {
						// Fewer than 10 groups marks the last page. Example: a response with 7
						// groups changes the footer to "already loaded", hides the spinner and
						// disables load-more.
						if (list.size() < 10) {
							lvFavorite_foot_more
									.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							ableToPull = false;
						}
					}
					isLoadingData = false;
				}
			});
		}
	}
}
