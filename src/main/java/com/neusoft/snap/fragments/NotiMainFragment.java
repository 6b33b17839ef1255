/*
 * Shows a tabbed, paged list of notifications. Four header tabs each pick a server type string,
 * and every load goes through httpAllNotiRequest, whose flag selects a fresh load ("0"), a
 * pull-to-refresh ("1") or appending the next page ("2"). Results accumulate in allList, which
 * backs the adapter, while list holds only the last parsed page and drives the footer text and the
 * empty-state check. The bottom frame is swapped between the list layout, a no-network layout and
 * a no-data layout, and NO_DATA_FLAG records that the list layout must be rebuilt before the next
 * online request. initView has to run before any request because it creates the dialog and the
 * list views that the response callbacks use.
 */
package com.neusoft.snap.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.adapters.NotificationAdapter;
import com.neusoft.snap.reponse.NotificationResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListView;
import com.neusoft.snap.vo.MLAllNotificationVO;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 通知公告第一级list
 * */
public class NotiMainFragment extends NmafBaseFragment implements
		android.view.View.OnClickListener {
	private LinearLayout backLayout; // 后退按钮区
	private TextView headText; // 顶部标题
	private TextView notiAll; // 全部通知
	private TextView notiAnnounce; // 公司公告
	private TextView notiLetter; // 与我相关
	private TextView notiRemind; // 系统预警
	private TextView clickView; // 顶部点击的tab
	/**
	 * The tab currently highlighted; onClick resets it to the unselected look before pointing it
	 * at the newly clicked tab.
	 */
	private TextView clickTextView; // 顶部点击的tab
	// 顶部tab字体颜色---点击
	private int textClickColor;
	// 顶部tab字体颜色---未点击
	private int textUnClickColor;
	// 子Fragment
	private FrameLayout notiListFrameLayout;
	// 网络请求参数
	private RequestParams mParams;
	// 通知实体类
	NotificationResponse notiResponse;
	// 通知类型
	String[] notiType = { "notificationMobile", "remind", "personalletter",
			"notice" };
	// 当前展示的通知的类型
	String currentNotiType = notiType[0];
	// 消息列表
	ArrayList<MLAllNotificationVO> list;
	// 所有列表数据
	ArrayList<MLAllNotificationVO> allList;
	/**
	 * Created anew on each flag "0" response and reused by flags "1" and "2", which only notify
	 * it.
	 */
	private NotificationAdapter mNotiAdapter;
	// 分页参数
	private int page = 0;
	// 下拉刷新分页控件的区域
	private PullToRefreshListView notiListView;
	// 页脚(scrollview分页控件的"加载更多")
	private View lvFavorite_footer;
	// 页脚(scrollview分页控件的进度条)
	private ProgressBar lvFavorite_foot_progress;
	// 页脚(scrollview分页控件的文字)
	private TextView lvFavorite_foot_more;
	// 能否下拉分页
	private boolean ableToPull = true;
	// 是否正在下拉刷新
	private boolean isLoadingData = false;
	// 是否能通过网络动态刷新
	private boolean ableToRefresh = false;

	MainTabActivity mainActivity;

	private TextView noDataText; // 无数据展示区域

	private Button noNetBtn; // 网络断开展示区域

	/**
	 * Set whenever the bottom frame shows the no-network or no-data layout; the next online
	 * request sees it, clears it and restores the list layout first.
	 */
	private boolean NO_DATA_FLAG = false; // 数据为空标志位

	Dialog dialog; // 菲薄框

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.notification_main, container,
				false);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		initView();
		// initView must come first because it creates the dialog. The first load fetches page 0 of
		// "notificationMobile" with flag "0", so a new adapter is attached.
		dialog.show();
		httpAllNotiRequest(notiType[0], "0");
	}

	public void initView() {
		mainActivity = (MainTabActivity) this.getActivity();
		backLayout = (LinearLayout) getView().findViewById(
				R.id.noti_back_layout);
		headText = (TextView) getView().findViewById(R.id.head_text);
		backLayout.setVisibility(View.INVISIBLE);

		// 顶部字体颜色
		textClickColor = this.getResources().getColor(R.color.noti_top_click);
		textUnClickColor = this.getResources().getColor(
				R.color.noti_top_unclick);
		// 查找全部通知按钮
		notiAll = (TextView) getView().findViewById(R.id.noti_all);
		// The all-notifications tab starts selected, to match the type loaded first in
		// onActivityCreated.
		clickTextView = notiAll;
		clickTextView.setTextColor(textClickColor);
		clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
		notiAll.setOnClickListener(this);

		// 查找系统预警按钮
		notiRemind = (TextView) getView().findViewById(R.id.noti_remind);
		notiRemind.setOnClickListener(this);

		// 查找at我按钮
		notiLetter = (TextView) getView().findViewById(R.id.noti_atme);
		notiLetter.setOnClickListener(this);

		// 查找公司公告按钮
		notiAnnounce = (TextView) getView().findViewById(R.id.noti_announcement);
		notiAnnounce.setOnClickListener(this);

		dialog = new CustomDialog(getActivity(), R.style.CustomDialog);
		// allList must exist before the first response, which clears and fills it. The list layout
		// is added to the still-empty bottom frame, and then initListView looks up the list view
		// and attaches the footer.
		allList = new ArrayList<MLAllNotificationVO>();
		initBottomFrameLayout(R.layout.notification_all_layout);
		initListView();
	}

	// 顶部点击事件
	@Override
	public void onClick(View v) {
		// Each tab case follows the same steps. The old tab goes back to the unselected color on
		// an opaque white background, and the clicked tab takes the selected look. currentNotiType
		// is switched so later refresh and paging use it, and page 0 is fetched with flag "0".
		switch (v.getId()) {
		// 全部通知
		case R.id.noti_all:
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(0xffffffff);
			clickTextView = notiAll;
			clickTextView.setTextColor(textClickColor);
			clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
			this.currentNotiType = notiType[0];
			dialog.show();
			httpAllNotiRequest(notiType[0], "0");
			break;
		// 与我相关
		case R.id.noti_atme:
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(0xffffffff);
			clickTextView = notiLetter;
			clickTextView.setTextColor(textClickColor);
			clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
			// This tab maps to index 2, "personalletter", while the remind tab below uses index 1,
			// so tab order and array order differ.
			this.currentNotiType = notiType[2];
			dialog.show();
			httpAllNotiRequest(notiType[2], "0");
			break;

		// 系统预警
		case R.id.noti_remind:
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(0xffffffff);
			clickTextView = notiRemind;
			clickTextView.setTextColor(textClickColor);
			clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
			this.currentNotiType = notiType[1];
			dialog.show();
			httpAllNotiRequest(notiType[1], "0");
			break;

		// 公司公告
		case R.id.noti_announcement:
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(0xffffffff);
			clickTextView = notiAnnounce;
			clickTextView.setTextColor(textClickColor);
			clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
			this.currentNotiType = notiType[3];
			dialog.show();
			httpAllNotiRequest(notiType[3], "0");
			break;

		// 无数据点击事件
		case R.id.noti_nodata_text:
			// The no-data text and the no-network button both retry a fresh load of whichever type
			// was last selected.
			dialog.show();
			httpAllNotiRequest(currentNotiType, "0");

			break;

		// 无网络点击事件
		case R.id.noti_nonet_btn:
			dialog.show();
			httpAllNotiRequest(currentNotiType, "0");

			break;
		}
	}

	public void initListView() {
		notiListView = (PullToRefreshListView) getView().findViewById(
				R.id.noti_list_view);
		
		// A pull only sends a refresh request while ableToRefresh is true, which the scroll
		// listener sets only when the first visible row is 0. Since the field starts false, a pull
		// before any scroll just ends the refresh animation.
		notiListView
				.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
					public void onRefresh() {
						if (ableToRefresh == true) {
							httpAllNotiRequest(currentNotiType, "1");
						} else {
							notiListView.onRefreshComplete();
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
		notiListView.addFooterView(lvFavorite_footer);
		notiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			/**
			 * 当不滚动时
			 */
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 判断是否滚动到底部
				notiListView.onScrollStateChanged(view, scrollState);
				// list stays null until a response is parsed, so no paging or refresh-state checks
				// happen before the first successful load.
				if (list != null) {
					boolean scrollEnd = false;
					try {
						// The end is reached when the footer's position equals the last visible
						// position; any exception from the lookup just leaves scrollEnd false.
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
							// isLoadingData stops a second page request while one is in flight.
							// The four checks each forward currentNotiType with flag "2", so the
							// current type must be one of the four known strings.
							if (!isLoadingData) {
								if (currentNotiType.equals(notiType[0]))
									httpAllNotiRequest(notiType[0], "2");
								if (currentNotiType.equals(notiType[1]))
									httpAllNotiRequest(notiType[1], "2");
								if (currentNotiType.equals(notiType[2]))
									httpAllNotiRequest(notiType[2], "2");
								if (currentNotiType.equals(notiType[3]))
									httpAllNotiRequest(notiType[3], "2");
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

	// 获取所有通知方法
	@SuppressWarnings("deprecation")
	public void httpAllNotiRequest(String type, final String flag) {

		// 判断网络是否连接
		if (!CheckNetUtil.isNetworkAvailable()) {
			// Offline: the dialog shown by the caller is closed and the bottom frame is replaced
			// by the no-network layout, whose button retries through onClick. isLoadingData is not
			// set on this path.
			dialog.dismiss();

			NO_DATA_FLAG = true;
			removeButtomView();
			initBottomFrameLayout(R.layout.notification_nonet);

			noNetBtn = (Button) getView().findViewById(R.id.noti_nonet_btn);
			noNetBtn.setOnClickListener(this);
		} else {
			// Coming back online after a no-data or no-network screen, the list layout is
			// re-inflated. initListView then runs again so the list view, footer and listeners are
			// bound to the new views before the response handler uses them.
			if (NO_DATA_FLAG) {
				NO_DATA_FLAG = false;

				removeButtomView();
				initBottomFrameLayout(R.layout.notification_all_layout);
				initListView();
			}
		isLoadingData = true;
		// 通知接口地址
		String nextUrl = "notification/obtain/type";
		mParams = new RequestParams();
		mParams.put("type", type);
		// Flags "0" and "1" always request page 0 and re-enable paging. Flag "2" advances the
		// shared counter before sending: after two extra pages have loaded, page is 2 and the next
		// request asks for 3.
		if ("0".equals(flag) || "1".equals(flag)) {
			ableToPull = true;

			mParams.put("page", "" + 0);
		} else {
			page += 1;
			mParams.put("page", "" + page);
		}
		SnapHttpClient.get(nextUrl, mParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {

				// list is replaced by this response's items, so it describes only the latest page,
				// while allList holds everything shown by the adapter.
				notiResponse = new NotificationResponse();
				notiResponse.parseJson(response);
				list = notiResponse.getMLAllNotificationVOs();
				if ("0".equals(flag)) {
					if (list != null) {
						allList.clear();
						allList.addAll(list);
						mNotiAdapter = new NotificationAdapter(getActivity(),
								allList);
						notiListView.setAdapter(mNotiAdapter);
					}
				}
				if ("1".equals(flag)) {
					if (list != null) {
						allList.clear();
						allList.addAll(list);

						mNotiAdapter.notifyDataSetChanged();
					}
				}
				if ("2".equals(flag)) {
					if (list != null) {
						allList.addAll(list);
						mNotiAdapter.notifyDataSetChanged();
					}
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// A failed next-page request rolls page back so the same page is asked for again.
				// A failed flag "0" load clears list so that onFinish shows the no-data layout.
				if ("2".equals(flag)) {
					page -= 1;
				} else if ("0".equals(flag)) {
					list = null;
				}
			}

			@Override
			public void onFinish() {
				// list here is whatever the last parsed response left, or null after a failed
				// first load or tab switch.
				dialog.dismiss();
				if (list != null) {

					// After a first load or refresh, the page counter returns to 0, matching the
					// page just fetched.
					if ("0".equals(flag) || "1".equals(flag)) {
						page = 0;
						notiListView.onRefreshComplete();
					}
					// Fewer than 15 items means the last page was reached. A response of 9 items
					// sets the already-loaded footer text and turns off ableToPull, while 15 items
					// keep the loading footer and allow the next page.
					if (list.size() < 15) {
						lvFavorite_foot_more
								.setText(R.string.already_load_data);
						lvFavorite_foot_progress
								.setVisibility(View.GONE);
						ableToPull = false;

					} else {
						// 如果滚动到没有了分页按钮
						lvFavorite_foot_more
								.setText(R.string.load_ing);
						lvFavorite_foot_progress
								.setVisibility(View.VISIBLE);
					}
				} else {
					// 如果为空，则加载空区域
					if ("0".equals(flag) || "1".equals(flag)) {

						NO_DATA_FLAG = true;
						removeButtomView();
						initBottomFrameLayout(R.layout.notification_nodata);

						noDataText = (TextView) getView().findViewById(
								R.id.noti_nodata_text);
						noDataText
								.setOnClickListener(NotiMainFragment.this);

					}

				}

				// Cleared in onFinish so it is reset after both success and failure.
				isLoadingData = false;
			}

		});
		}

	}

	// 添加空白数据的内容
	public void initBottomFrameLayout(int mLayout) {
		// 初始化Fragment
		notiListFrameLayout = (FrameLayout) getView().findViewById(
				R.id.noti_list_framelayout);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The new layout is added on top of whatever the frame already holds, so callers remove
		// the old views first, except for the first call from initView.
		View layout = inflater.inflate(mLayout, null);
		notiListFrameLayout.addView(layout);

	}

	/**
	 * Clears the bottom frame so that only the layout added next by initBottomFrameLayout is
	 * shown.
	 */
	public void removeButtomView() {
		notiListFrameLayout = (FrameLayout) getView().findViewById(
				R.id.noti_list_framelayout);
		notiListFrameLayout.removeAllViews();
	}

}
