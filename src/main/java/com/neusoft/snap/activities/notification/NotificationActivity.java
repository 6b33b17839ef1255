/*
 * Shows notifications under four category tabs, fetched over HTTP one page at a time, with
 * pull-to-refresh and loading more when the list reaches its footer. httpAllNotiRequest takes a
 * type and a flag: "0" loads a tab from page 0 with a new adapter, "1" refreshes page 0 in place,
 * and "2" appends the next page. Responses for a type other than currentNotiType are ignored, so
 * quick tab switches do not mix lists. The bottom FrameLayout is swapped among the list,
 * no-network and no-data layouts, and NO_DATA_FLAG records that the list layout must be rebuilt
 * before the next request.
 */
package com.neusoft.snap.activities.notification;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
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

public class NotificationActivity extends NmafFragmentActivity implements View.OnClickListener{
	private Button backButton;
	
	private TextView notiAll;
	private TextView notiRemind;
	private TextView notiLetter;
	private TextView notiAnnounce;
	private TextView clickTextView;
	private int textClickColor;
	private int textUnClickColor;
	
	private View lvFavorite_footer;
	private ProgressBar lvFavorite_foot_progress;
	private TextView lvFavorite_foot_more;
	
	private PullToRefreshListView notiListView;
	private FrameLayout notiListFrameLayout;
	private NotificationAdapter mNotiAdapter;
	
	//消息类型
	String[] notiType = new String[]{"notificationMobile","remind","personalletter","notice"};
	//当前选中的消息类型
	String currentNotiType = notiType[0];
	
	/**
	 * Last page number requested by load-more. It is reset to 0 after a flag "0" or "1" request
	 * finishes and lowered again when a load-more fails.
	 */
	private int  page = 0; //加载更多时请求第几页
	/**
	 * Turned off when a page comes back shorter than 15 items, and back on by any flag "0" or "1"
	 * request.
	 */
	private boolean ableToPull = true; //用来控制是否还能加载更多
	
	/**
	 * Set when a request is sent and cleared in onFinish for the current type. While it is set,
	 * reaching the footer does not send another load-more.
	 */
	private boolean isLoadingData = false;  //用来限制单次请求链接
	
	/**
	 * Recomputed on every scroll-state change, and true only while the first list item is visible.
	 */
	private boolean ableToRefresh = false; //用来限制松开刷新只有在滑到第一个条目的时候才有事件触发
	
	/**
	 * True while the frame shows the no-network or no-data layout instead of the list.
	 */
	private boolean NO_DATA_FLAG = false;
	/**
	 * Rows from the most recent successful response. It stays null until then, which keeps footer
	 * paging off, and onFinish reads it to decide between the list and the no-data layout.
	 */
	ArrayList<MLAllNotificationVO> list;
	/**
	 * Rows shown by the adapter: replaced on flag "0" and "1", extended on flag "2".
	 */
	ArrayList<MLAllNotificationVO> allList;
	NotificationResponse notiResponse;
	MainTabActivity mainActivity;
	Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_main);
        initView();
        backButton = (Button)findViewById(R.id.noti_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				NotificationActivity.this.finish();
			}
		});
        // The dialog is created in initView, so initView has to run before this call.
        dialog.show();
		httpAllNotiRequest(notiType[0],"0");
    }
    public void initView() {
    	textClickColor = this.getResources().getColor(R.color.noti_top_click);
    	textUnClickColor = this.getResources().getColor(R.color.noti_top_unclick);
    	notiAll = (TextView)findViewById(R.id.noti_all);
    	clickTextView = notiAll;
    	clickTextView.setTextColor(textClickColor);
    	clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
    	notiAll.setOnClickListener(this);
    	notiRemind = (TextView)findViewById(R.id.noti_remind);
    	notiRemind.setOnClickListener(this);
    	notiLetter = (TextView)findViewById(R.id.noti_atme);
    	notiLetter.setOnClickListener(this);
    	notiAnnounce = (TextView)findViewById(R.id.noti_announcement);
    	notiAnnounce.setOnClickListener(this);
    	
    	dialog = new CustomDialog(this, R.style.CustomDialog);
    	allList = new ArrayList<MLAllNotificationVO>();

    	// The list layout must be inflated into the frame before initListView, which looks up
    	// noti_list_view inside it.
    	removeButtomView();
    	initBottomFrameLayout(R.layout.notification_all_layout);
    	
    	initListView();
    }
	/**
	 * Each tab moves the highlight from the previous tab to itself, switches currentNotiType and
	 * reloads page 0 of that type. The two retry ids reload the current type.
	 */
	public void onClick(View view) {
		if(view.getId() == R.id.noti_all) {
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(Color.WHITE);
			clickTextView = notiAll;
	    	clickTextView.setTextColor(textClickColor);
	    	clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
	    	currentNotiType = notiType[0];
	    	dialog.show();
	    	httpAllNotiRequest(notiType[0],"0");
		}else if(view.getId() == R.id.noti_remind) {
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(Color.WHITE);
			clickTextView = notiRemind;
	    	clickTextView.setTextColor(textClickColor);
	    	clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
	    	currentNotiType = notiType[1];
	    	dialog.show();
	    	httpAllNotiRequest(notiType[1],"0");
		}else if(view.getId() == R.id.noti_atme) {
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(Color.WHITE);
			clickTextView = notiLetter;
	    	clickTextView.setTextColor(textClickColor);
	    	clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
	    	currentNotiType = notiType[2];
	    	dialog.show();
	    	httpAllNotiRequest(notiType[2],"0");
		}else if(view.getId() == R.id.noti_announcement) {
			clickTextView.setTextColor(textUnClickColor);
			clickTextView.setBackgroundColor(Color.WHITE);
			clickTextView = notiAnnounce;
	    	clickTextView.setTextColor(textClickColor);
	    	clickTextView.setBackgroundResource(R.drawable.noti_main_top_item_bg);
	    	currentNotiType = notiType[3];
	    	dialog.show();
	    	httpAllNotiRequest(notiType[3],"0");
		}else if(view.getId() == R.id.noti_nodata_text) {//在无数据界面点击刷新
	    	dialog.show();
	    	httpAllNotiRequest(currentNotiType,"0");
		}else if(view.getId() == R.id.noti_nonet_btn) {//在无网络界面点击刷新
	    	dialog.show();
	    	httpAllNotiRequest(currentNotiType,"0");
		}
	}
	
	/**
	 * Runs again whenever the list layout is rebuilt, because the old list view and footer are
	 * removed from the frame.
	 */
	public void initListView() {
		notiListView = (PullToRefreshListView)findViewById(R.id.noti_list_view);
		notiListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			
			public void onRefresh() {
				// A pull that starts away from the top is closed right away without a request.
				if(ableToRefresh) {
					httpAllNotiRequest(currentNotiType,"1");
				}else {
					notiListView.onRefreshComplete();
				}
			}
		});
		lvFavorite_footer = getLayoutInflater().inflate(R.layout.listview_footer2, null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
		notiListView.addFooterView(lvFavorite_footer);
		notiListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				notiListView.onScrollStateChanged(view, scrollState);
				if(list != null) {
					boolean scrollEnd = false;
	                try {
	                    // The list has reached its end when the footer is the last visible
	                    // position. An exception here is treated as not at the end.
	                    if (view.getPositionForView(lvFavorite_footer) == view.getLastVisiblePosition())
	                        scrollEnd = true;
	                } catch (Exception e) {
	                	//这里不作操作
	                }
	                if (scrollEnd && ableToPull) {
	                	lvFavorite_foot_more.setText(R.string.load_ing);
            		   	lvFavorite_foot_progress.setVisibility(View.VISIBLE);
            		   	// The footer still shows the loading text, but no second request is sent
            		   	// while one is running.
            		   	if(!isLoadingData) {
	            		   	if(currentNotiType.equals(notiType[0])) {
	            		   		httpAllNotiRequest(notiType[0],"2");
	            		   	}
	            		   	if(currentNotiType.equals(notiType[1])) {
	            		   		httpAllNotiRequest(notiType[1],"2");
	            		   	}
	            		   	if(currentNotiType.equals(notiType[2])) {
	            		   		httpAllNotiRequest(notiType[2],"2");
	            		   	}
	            		   	if(currentNotiType.equals(notiType[3])) {
	            		   		httpAllNotiRequest(notiType[3],"2");
	            		   	}
            		   	}
                	}
	                ableToRefresh = false;
	                try {
	                	if(view.getFirstVisiblePosition() == 0) {
	                		ableToRefresh = true;
	                	}else {
	                		ableToRefresh = false;
	                	}
	                }catch (Exception e) {
	                	ableToRefresh = false;
                    }
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
	}
	
	private RequestParams mParams;
    public void httpAllNotiRequest(final String type,final String flag) {
    	// Without a network no request is made. The no-network layout replaces the list, and
    	// NO_DATA_FLAG ensures the list is rebuilt on the next try.
    	if (!CheckNetUtil.isNetworkAvailable()) {
    		dialog.dismiss();
    		NO_DATA_FLAG = true;
    		removeButtomView();
        	initBottomFrameLayout(R.layout.notification_nonet);
        } else {
        	if(NO_DATA_FLAG) {
        		NO_DATA_FLAG = false;
        		removeButtomView();
            	initBottomFrameLayout(R.layout.notification_all_layout);
            	initListView();
        	}
        	isLoadingData = true;
        	String nextUrl = "notification/obtain/type";
        	mParams = new RequestParams();
        	mParams.put("type", type);
        	// For example, after a tab load two load-mores request pages 1 and 2. If the second
        	// fails, page drops back to 1 so the next attempt asks for page 2 again.
        	if("0".equals(flag) || "1".equals(flag)) {
        		ableToPull = true;
        		mParams.put("page", String.valueOf(0));
        	}else {
        		page++;
        		mParams.put("page", String.valueOf(page));
        	}
            SnapHttpClient.get(nextUrl, mParams,
                    new JsonHttpResponseHandler() {
                        public void onSuccess(int statusCode, JSONObject response) {
                        	// Drops the reply if the user has switched to another tab since the
                        	// request was sent.
                        	if(!type.equals(currentNotiType)) {
                        		return;
                        	}
                        	notiResponse = new NotificationResponse();
                        	notiResponse.parseJson(response);
                        	list = notiResponse.getMLAllNotificationVOs();
                        	// Only flag "0" creates the adapter. Flags "1" and "2" notify the
                        	// existing one, so they need a successful tab load first.
                        	if("0".equals(flag) && list != null) {
                        		allList.clear();
                        		allList.addAll(list);
                        		mNotiAdapter = new NotificationAdapter(NotificationActivity.this,allList);
                            	notiListView.setAdapter(mNotiAdapter);
                        	}
                        	if("1".equals(flag) && list != null) {
                        		allList.clear();
                        		allList.addAll(list);
                        		mNotiAdapter.notifyDataSetChanged();
                        	}
                        	if("2".equals(flag) && list != null) {
                        		allList.addAll(list);
                        		mNotiAdapter.notifyDataSetChanged();
                        	}
                        }

                        public void onFailure(Throwable error, String content) {
                        	if("2".equals(flag) && type.equals(currentNotiType)) {
                        		page--;
                        	}
                        }
                        
                        public void onFinish() {
                        	if(!type.equals(currentNotiType)) {
                        		return;
                        	}
                        	dialog.dismiss();
                        	if(list != null) {
                        		if("0".equals(flag) || "1".equals(flag)) {
                            		page = 0;
                            		notiListView.onRefreshComplete();
                            	}
                        		// A page shorter than 15 rows is treated as the last one. For
                        		// example, 12 rows set the footer to "already loaded" and turn
                        		// paging off.
                        		if(list.size() < 15) {
                        			lvFavorite_foot_more.setText(R.string.already_load_data);
                					lvFavorite_foot_progress.setVisibility(View.GONE);
                					ableToPull = false;
                        		}else {
                        			lvFavorite_foot_more.setText(R.string.load_ing);
                					lvFavorite_foot_progress.setVisibility(View.VISIBLE);
                        		}
                        	}else {
                        		// A null list on a tab load or refresh shows the no-data layout. A
                        		// null list on load-more leaves the screen as it is.
                        		if("0".equals(flag) || "1".equals(flag)) {
                        			NO_DATA_FLAG = true;
                        			removeButtomView();
                            		initBottomFrameLayout(R.layout.notification_nodata);
                        		}
                        	}
                        	isLoadingData = false;
                        }
                    });
        }
    }
    /**
     * Adds the inflated layout without clearing the frame, so callers run removeButtomView first.
     */
    public void initBottomFrameLayout(int mLayout) {
    	notiListFrameLayout = (FrameLayout)findViewById(R.id.noti_list_framelayout);
    	LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayout, null);
        notiListFrameLayout.addView(view);
    }

    public void removeButtomView() {
    	notiListFrameLayout = (FrameLayout)findViewById(R.id.noti_list_framelayout);
    	notiListFrameLayout.removeAllViews();
    }
	
}
