/*
 * Shows the task notification list in a pull-to-refresh list with paging, and opens the host
 * activity's drag layout from the header's left side. requestAllNotification sends every request
 * for the fixed "notificationTypeTaskListMobile" type: flag 0 for the first load, 1 for
 * pull-to-refresh and 2 for the next page. list holds only the page just parsed and decides the
 * footer state, while allList backs the adapter and keeps every page loaded so far. The scroll
 * listener decides when to ask for the next page and whether a pull may refresh.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.TaskActivity;
import com.neusoft.snap.adapters.TaskNotificationAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.vo.NotificationVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: NotificationFragment
 * @Description:任务--主界面，通知
 * */
public class NotificationFragment extends NmafBaseFragment implements
		android.view.View.OnClickListener {
	private String URL = "notification/obtain/type";
	private PullToRefreshListViewGai mListView;
	private CustomDialog mDialog;
	// 网络请求参数
	private RequestParams mParams;
	// 请求返回回list
	private List<NotificationVO> list = new ArrayList<NotificationVO>();
	// 储存全部list
	private List<NotificationVO> allList;
	// 第一个标题
	private Button headLeftBtn;
	// 复一个标题
	private TextView headMidTxt;
	private ImageView headMidArrow;
	// 第一个标题点击区域
	private RelativeLayout headLeftLayout;
	// 第二个标题点击区域
	private RelativeLayout headRightLout;
	// 分页参数
	private int page = 0;
	// 能否下拉分页
	private boolean ableToPull = true;
	// 是否正在下拉刷新
	private boolean isLoadingData = false;
	// 页脚(scrollview分页控件的"加载更多")
	private View lvFavorite_footer;
	// 页脚(scrollview分页控件的进度条)
	private ProgressBar lvFavorite_foot_progress;
	// 页脚(scrollview分页控件的文字)
	private TextView lvFavorite_foot_more;
	// 能否通过网络动态刷新
	private boolean ableToRefresh = true;

	private TaskNotificationAdapter mAdapter;

	View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// view has to be assigned before initViews, because initHead and initListView read this
		// field rather than the parameter. initViews also creates mDialog, which is shown next.
		view = inflater.inflate(R.layout.task_notification_main, container,
				false);
		initViews(view);
		mDialog.show();
		requestAllNotification(0);
		return view;

	}

	DragLayout dragLayout;
	TaskActivity mainActivity;

	private void initViews(View view) {
		mainActivity = (TaskActivity) this.getActivity();
		// The drag layout is looked up in the host activity, which the cast above requires to be a
		// TaskActivity.
		dragLayout = (DragLayout) mainActivity.findViewById(R.id.task_drag_layout);
		initHead();
		initListView();

	}

	/**
	 * 初始化标题栏
	 */
	private void initHead() {
		mDialog = new CustomDialog(this.getActivity(), R.style.CustomDialog);
		headMidArrow = (ImageView) view.findViewById(R.id.headMidArrow);
		// Only the title and the left side of the shared header remain visible.
		headMidArrow.setVisibility(View.GONE);
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		headMidTxt.setText(R.string.notification);
		headRightLout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLout.setVisibility(View.GONE);
		headLeftLayout = (RelativeLayout) view
				.findViewById(R.id.headLeftLayout);
		headLeftLayout.setOnClickListener(this);
		headLeftBtn = (Button) view.findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);

	}

	/**
	 * 初始化中间的list
	 */
	public void initListView() {
		// allList is created here, so each call starts with an empty accumulated list.
		allList = new ArrayList<NotificationVO>();

		mListView = (PullToRefreshListViewGai) view
				.findViewById(R.id.list_view);
		mListView
				.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
					public void onRefresh() {
						// ableToRefresh starts true in this class, so a pull before any scroll
						// refreshes. After a scroll it is true only when the first visible row is
						// 0.
						if (ableToRefresh == true) {
							requestAllNotification(1);
						} else {
							mListView.onRefreshComplete();
						}
					}
				});
		// 加载更多区域
		lvFavorite_footer = getActivity().getLayoutInflater().inflate(
				R.layout.listview_footer2, null);
		// 处理状态： 查看更多
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer
				.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer
				.findViewById(R.id.listview_foot_more);
		mListView.addFooterView(lvFavorite_footer);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 当不滚动时
			 */
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断是否滚动到底部
				mListView.onScrollStateChanged(view, scrollState);
				// list is created with the field and never reassigned, so this check always
				// passes.
				if (list != null) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(lvFavorite_footer) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					if (scrollEnd) {
						if (ableToPull == true) {
							lvFavorite_foot_more
									.setText(R.string.load_ing);
							lvFavorite_foot_progress.setVisibility(View.VISIBLE);
							// isLoadingData blocks another next-page request until onFinish of the
							// current one resets it.
							if (!isLoadingData) {
								requestAllNotification(2);

							}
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
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

	}

	// 获取任务通知列表
	public void requestAllNotification(final int flag) {

		// Without a network, a toast is shown and the request below is still sent.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(getActivity(), R.string.no_net, Toast.LENGTH_SHORT)
					.show();
		}
		isLoadingData = true;
		mParams = new RequestParams();
		mParams.put("type", "notificationTypeTaskListMobile");
		if (flag == 0 || 1 == flag) {
			// Flags 0 and 1 restart at page 0 and re-enable paging, with list emptied before the
			// response refills it.
			list.clear();
			ableToPull = true;
			mParams.put("page", "" + 0);
		} else {
			// list 只保存本页数据
			list.clear();
			// The counter advances before the request, for example from 0 to 1 on the first scroll
			// to the end.
			page += 1;
			mParams.put("page", "" + page);

		}
		SnapHttpClient.get(URL, mParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// Only a 200 status is parsed. Each element of result.list is turned into a
				// NotificationVO through Reflection and added to list. An exception during parsing
				// is printed and leaves list with the items parsed so far.
				if (statusCode == 200) {
					try {
						JSONArray array = response.getJSONObject("result")
								.getJSONArray("list");
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							NotificationVO vo = (NotificationVO) Reflection
									.getVOFromJSONObject(obj,
											NotificationVO.class);
							list.add(vo);
						}
						// An empty page leaves the adapter and allList untouched. A new adapter is
						// made on flag 0 or when none exists yet, so a refresh or next page that
						// arrives first still gets one. Flag 1 replaces allList's contents and
						// flag 2 appends to it.
						if (list.size() > 0) {

							if (flag == 0 || mAdapter == null) {
								allList.clear();
								allList.addAll(list);
								mAdapter = new TaskNotificationAdapter(
										getActivity(), allList);
								mListView.setAdapter(mAdapter);
							} else if (flag == 1) {
								allList.clear();
								allList.addAll(list);

								mAdapter.notifyDataSetChanged();
							} else if (flag == 2) {
								allList.addAll(list);
								mAdapter.notifyDataSetChanged();
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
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
				// Flags 0 and 1 reset page to 0 and end the refresh animation.
				if (flag == 0 || 1 == flag) {
					page = 0;
					mListView.onRefreshComplete();
				}
				// A page of fewer than 15 items marks the end; this includes an empty or failed
				// response, since list was cleared before the request. For example, 4 items set
				// the already-loaded text, hide the progress bar and stop further paging.
				if (list.size() < 15) {
					lvFavorite_foot_more
							.setText(R.string.already_load_data);
					lvFavorite_foot_progress.setVisibility(View.GONE);
					ableToPull = false;

				} else {
					// 如果滚动到没有了分页按钮
					lvFavorite_foot_more
							.setText(R.string.load_ing);
					lvFavorite_foot_progress.setVisibility(View.VISIBLE);
				}
				isLoadingData = false;
			}

		});
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		// Both the left header button and its surrounding area open the drag layout.
		switch (v.getId()) {
		// 点击左上角按钮
		case R.id.headLeftBtn:
			dragLayout.open();

			break;

		// 点击左上角区域
		case R.id.headLeftLayout:
			dragLayout.open();

			break;
		}
	}

}
