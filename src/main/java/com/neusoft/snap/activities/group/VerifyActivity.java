/*
 * Shows a group's pending join applications in a pull-to-refresh list, loads them page by page
 * from the server, and submits agree and reject decisions. getData requests the current page. Its
 * response handler builds or extends the adapter, advances page, chains one extra request after
 * page 1, and swaps footers through noData. The scroll and refresh listeners share the
 * ableToRefresh flags, isLoadingData and noData to decide when getData may run. dataReset must run
 * before a reload so paging restarts at 1, and ok reloads this way after a successful submit.
 */
package com.neusoft.snap.activities.group;

import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.VerifyAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.VerifyVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 入群申请验证页面
 */
public class VerifyActivity extends NmafFragmentActivity{

	private PullToRefreshListViewGai verifyLV;
	
	private VerifyAdapter va;
	
	private String groupId;
	
	private RelativeLayout progressBar;
	
	private View lvFavorite_footer;
	private View lvFavorite_footer_nodata;
	private ProgressBar lvFavorite_foot_progress;
	private TextView lvFavorite_foot_more;
	
	private int page = 1;
	private boolean ableRefresh = true;
	private boolean isLoadingData;
	/**
	 * Counts requests in flight; isLoadingData is cleared only when this drops back to zero, so
	 * overlapping requests keep the scroll listener from starting another.
	 */
	private int loadingCount = 0;
	
	/**
	 * Pull-to-refresh proceeds if either flag is true: One is set by onScroll, Two by the last
	 * scroll-state change.
	 */
	private boolean ableToRefreshOne = true;
	private boolean ableToRefreshTwo = true;
	
	/**
	 * Set after a page shorter than 10 items; it blocks further scroll loading until dataReset
	 * clears it.
	 */
	private boolean noData = false;
	private int ii = 0;
	private int iii = 0;
	
	/**
	 * True while the no-data footer has replaced the loading footer, so noData swaps each view at
	 * most once per change of state.
	 */
	private boolean footer = false;
	
	/**
	 * 页面创建时调用，为页面创建进行初始化
	 * @param savedInstanceState Bundle
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify);
		init();
	}

	/**
	 * @description 组件初始化
	 */
	public void init() {
		// 设置loading动画
        progressBar  = (RelativeLayout) findViewById(R.id.progress_bar);
        // The overlay stays visible until a request's onFinish or a failed submit hides it.
        progressBar.setVisibility(View.VISIBLE);
		// 获取组件
		verifyLV = (PullToRefreshListViewGai) findViewById(R.id.verify_list_view);
		
		// 下拉刷新事件监听
		verifyLV.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener()
		{// 下拉刷新事件
			@Override
			public void onRefresh()
			{
				if (ableToRefreshOne || ableToRefreshTwo) {
					dataReset();
					getData();
				}
			}
		});
		
		lvFavorite_footer = getLayoutInflater().inflate( R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
		lvFavorite_footer_nodata = getLayoutInflater().inflate(R.layout.listview_footer3, null);
		
		// The scroll listener finds the end of the list by this footer's position, so it must be
		// attached before scrolling starts.
		verifyLV.addFooterView(lvFavorite_footer);
		
		groupId = getIntent().hasExtra("groupId") ? getIntent().getStringExtra("groupId") : "";
		
		// getData returns true only when no network is available, and the page then closes at
		// once.
		if(getData()) {
			this.finish();
		}
		
		verifyLV.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				boolean isEnd = false;
				try {
					// The end is reached when the footer is the last visible row; any exception
					// here leaves isEnd false.
					isEnd = view.getPositionForView(lvFavorite_footer) == view.getLastVisiblePosition() ? true : false;
				} catch(Exception e) {
					
				}
				
				if(isEnd && ableRefresh) {
					lvFavorite_foot_more.setText(R.string.load_ing);
					lvFavorite_foot_progress.setVisibility(View.VISIBLE);
					
					// Only one load at a time, and none once the last page has arrived.
					if(!isLoadingData && !noData)
						getData();
				}
				
				// Cleared first so a failed lookup, or any first visible row other than 0, leaves
				// refresh disabled through this flag.
				ableToRefreshTwo = false;
				
				try {
					if (view.getFirstVisiblePosition() == 0) {
						ableToRefreshTwo = true;
					}
				} catch (Exception e) {
					ableToRefreshTwo = false;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// For example, first item 0 with 6 rows visible sets the flag, while 9 or more
				// visible rows clear it even at the top.
				if (firstVisibleItem <= 0 && visibleItemCount < 9) {
					ableToRefreshOne = true;
				} else {
					ableToRefreshOne = false;
				}
			}
		});
	}
	
	/**
	 * @description 连接服务器获得入群申请数据
	 * @return 没有可用网络时返回true
	 */
	public boolean getData() {
		boolean toReturn = true;
		if(!CheckNetUtil.isNetworkAvailable())
		{  //若果没有可用的网络
		    Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
		} else {
			this.isLoadingData  = true;
			// Incremented before the request so that onFinish's decrement balances it.
			loadingCount++;
			// 请求参数
			RequestParams params = new RequestParams();
			params.put("groupId", this.groupId);
			// page is advanced only in the response handler, so calls made before a response
			// arrives request the same page again.
			params.put("page", String.valueOf(page));
			// get请求，以JSONObject形式返回
			SnapHttpClient.get("group/member/application/view", params, new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						if (0 == response.getInt("code")) {
							List<VerifyVO> list = new ArrayList<VerifyVO>();
							JSONArray ja = response.getJSONObject("result").getJSONArray("members");
							for (int i = 0; i < ja.length(); i++) {
								list.add((VerifyVO) Reflection.getVOFromJSONObject(ja.getJSONObject(i), VerifyVO.class));
							}
							// Page 1, on first load or after dataReset, builds a fresh adapter;
							// later pages are appended.
							if (1 == page || va == null) {
								va = new VerifyAdapter(VerifyActivity.this, list);
								verifyLV.setAdapter(va);
							} else {
								va.addVerifyVOs(list);
							}
							va.notifyDataSetChanged();
							
							if (list.size() >= 10) {
								noData(false);
							}
							// Fewer than 10 items marks the last page. Otherwise page is
							// incremented, and only the step from 1 to 2 chains an immediate
							// request. With 10 items on page 1, page 2 is fetched at once. With 10
							// on page 2, page just becomes 3 and waits for a scroll.
							if (list.size() < 10) {
								noData(true);
							} else if (2 == ++page) {
								getData();
							}
							
						} else {
							// A nonzero code shows the server message, if any, and closes the
							// page.
							Toast.makeText(VerifyActivity.this, response.has("msg") ? response.getString("msg") : "", 1000).show();
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// 结束下拉刷新
						verifyLV.onRefreshComplete();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// 结束下拉刷新
					verifyLV.onRefreshComplete();
				}

				@Override
				public void onFinish() {
					if(progressBar != null) 
			        	progressBar.setVisibility(View.INVISIBLE);
					// Clamped at zero so extra onFinish calls cannot push the count negative.
					if (--loadingCount <= 0) {
						loadingCount = 0;
						isLoadingData = false;
					}
				}
			});
			// false tells init that a request was sent.
			toReturn = false;
		}
		return toReturn;
	}
	
	/**
	 * va is created only by a successful response, so it is cleared only once it exists.
	 */
	public void dataReset() {
		ableToRefreshOne = false;
		ii = 0;
		if (va != null) {
			va.clear();
		}
		page = 1;
		// Clears noData and restores the load-more footer so scrolling can load again.
		noData(false);
	}
	
	public void noData(boolean data) {
		noData = data;
		
		// Swaps footers only when the state changes, so a view is never added twice.
		if(data == true) {
			if(!footer) {
				footer = true;
				verifyLV.removeFooterView(lvFavorite_footer);
				verifyLV.addFooterView(lvFavorite_footer_nodata);
			}
		} else {
			if(footer) {
				footer = false;
				verifyLV.removeFooterView(lvFavorite_footer_nodata);
				verifyLV.addFooterView(lvFavorite_footer);
			}
		}
	}
	
	/**
	 * @description 提交审核结果（同意和拒绝的申请）
	 * @param view View
	 */
	public void ok(View view) {
		if (va == null) {
			return;
		}
		// These are the decisions collected by the adapter's rows.
		List<String> agreedIds = va.getTY();
		List<String> rejectedIds = va.getJJ();
		Release release = new Release();
        release.putItem("agreeApplicationIdList", agreedIds);
        release.putItem("rejectApplicationIdList", rejectedIds);
        // The request URL is the main mobile base URL followed by this path.
        release.createUrl(UrlConstant.getMainMobileUrls()).append("group/member/application/handle");
		release.release(new JsonHttpResponseHandler() {

				@Override
				public void onStart() {
					
				}

				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						Toast.makeText(VerifyActivity.this, response.optString("msg"), 1000).show();
						// Reloads from page 1 only when the server returns code 0 and
						// pull-to-refresh would currently be allowed.
						if (0 == response.getInt("code") && (ableToRefreshOne || ableToRefreshTwo)) {
							dataReset();
							getData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					// Hides the loading overlay when the submit fails.
					if(progressBar != null) 
			        	progressBar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onFinish() {
				}
			});		
	}
	
	public void exit(View view) {
		this.finish();
	}
	
	/**
	 * Copies the list into a same-sized array in order; an empty list gives an empty array, and a
	 * null list throws NullPointerException.
	 */
	public String[] toStrings(List<String> stringItems) {
		// 转换之后的String[]数组
		String strings[] = new String[stringItems.size()];
		for (int i = 0; i < stringItems.size(); i++) {
			strings[i] = stringItems.get(i);
		}
		return strings;

	}
}
