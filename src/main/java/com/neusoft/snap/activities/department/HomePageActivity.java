/*
 * Department home page screen that shows a department's header info and its paged feed list.
 * onCreate shows a wait dialog, then starts two independent requests: httpRequest("1") for the
 * first feed page and httpInfoRequest, whose reply fills the header through setInfoView. Pulling
 * down on the zoom list reloads both (feed flag "3"), and scrolling to the footer fetches the next
 * page (flag "2"), using the last loaded feed id as the cursor. The shared fields allList, list,
 * ableToPull and isLoadingData carry paging state between the scroll listener and the response
 * callbacks, while relation tracks follow state between onClick and followRequest.
 */
package com.neusoft.snap.activities.department;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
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
import com.neusoft.snap.activities.contact.DepartmentMemActivity;
import com.neusoft.snap.activities.feed.ReleaseTrendsAxtivity;
import com.neusoft.snap.activities.group.GroupQuestions;
import com.neusoft.snap.adapters.FeedListAdapter;
import com.neusoft.snap.reponse.FeedListReponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PullToZoomListView;
import com.neusoft.snap.vo.DepartmentVO;
import com.neusoft.snap.vo.FeedListVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 部门首页
 */
public class HomePageActivity extends NmafFragmentActivity implements View.OnClickListener {

	private Button backBtn,addBtn;//返回按钮按钮，加号按钮
	private TextView headText;//页头文本
	private LinearLayout backLayout;//返回按钮区域
	private CircleImageView mCircleImg;//头像
	private TextView deptNameTxt;	//部门名称
	private TextView titleText;		//公告标题
	private TextView contentText;	//公告内容
	private TextView moreBtn;		//公告更多
	private ImageView favorImg;		//部门关注
	private LinearLayout dynamicBtn,questionBtn,memberBtn;//动态，提问，成员按钮
	private TextView dynamicCount,questionCount,memberCount;//动态，提问，成员的总数
	private TextView dynamicText;	//底部动态图标文本
	private TextView dynamicCountText,questionCountText,memberCountText;//底部动态，提问，成员的总数图标
	private LinearLayout memberLayout,questionLayout;//成员，问答点击区域
	private PullToZoomListView mListView;//滚动,下拉刷新，上拉加载
	private View lvFavorite_footer;		//上拉加载页脚
	private ProgressBar lvFavorite_foot_progress;//上拉加载，加载进度条
	private TextView lvFavorite_foot_more;//上拉加载文本
	private RequestParams mParams;	 //请求参数
	private RelativeLayout announceLayout;//公告更多点击区域
	/**
	 * Holds the parsed reply of the latest successful feed request; its list is then copied into
	 * allList.
	 */
	private FeedListReponse feedResponse; //Feed请求结果
	/**
	 * Last page returned by the server. onFinish reads it to decide whether more pages may exist.
	 */
	private ArrayList<FeedListVO> list;   //Feed返回
	/**
	 * Backing list shared with feedAdapter. Items are appended, cleared or removed in place, so
	 * the adapter only needs notifyDataSetChanged.
	 */
	private ArrayList<FeedListVO> allList;  //Feed列表
	private FeedListAdapter feedAdapter; //Feed 列表适配器
	private LinearLayout stickBoxLayout;  //悬浮层
	private Intent intent;	//意图
	private String DEPT_ID;		//部门Id
	private String DEPT_NAME;	//部门名称
	private CustomDialog mDialog;	//显示数据加载等待
	private RelativeLayout loadingLayout;//下拉刷新提示区域
	private TextView loadingText;//下拉刷新提示文本
	/**
	 * Set to false once a short or empty page arrives, which stops further load-more requests
	 * until a refresh or first load sets it back.
	 */
	private boolean ableToPull = true;//能否底部拉
	/**
	 * Guards against starting a second load-more request while one is still in flight. Set in
	 * httpRequest and cleared in onFinish.
	 */
	private boolean isLoadingData = false;//是否开始加载
	private Animation favorAnimation; //关注按钮动画
	private LayoutInflater mLayoutInfalter;		//Inflater
	private String INFO_URL = "dept/home";		//信息查看路径
	private DepartmentVO vo;				//部门信息
	private TextView dtText;				//底部区域动态
	private LinearLayout tipLayout; 		//关注提示区域
	private TextView tipText;				//关注提示文本
	String followUrl = "relation/follow";	//关注
	String unfollowUrl = "relation/unfollow";//取关
	private boolean ADMIN_STATE = false; //初始默认是非管理员
	/**
	 * "0" means not followed and "1" means followed. It mirrors the last status the server
	 * returned.
	 */
	private String relation = "0"; 				//初始默认未关注
	private boolean isFirstIn = true;      //用于判定第一次进入
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initView must run before mDialog.show(), because the dialog and every view used by the
		// response handlers are created there.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dept_home_page);
		initView();
		mDialog.show();
		// The feed and info requests run concurrently, and neither waits for the other.
		httpRequest("1");
		httpInfoRequest();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Extras from a child screen's result. Each key defaults to -1, meaning that action did
		// not happen. A delete takes priority over like/unlike because of the else-if chain, but
		// the favorite and comment checks still run independently.
		if(data != null){
			Bundle b = data.getExtras();
			int position = b.getInt("position",-1);		//删除的position
			int favorPos = b.getInt("favorPos",-1);		//赞的position
			int favoritePos = b.getInt("favoritePos",-1);	//收藏的position
			int favorNotPos = b.getInt("favorNotPos",-1);   //取消赞的position
			int favoriteNotPos = b.getInt("favoriteNotPos",-1);	//取消收藏的position
			int commentPos = b.getInt("commentPos",-1);			//评论的position
			int commentNotPos = b.getInt("commentNotPos",-1);	//取消评论position
			if(position != -1){
				// Removing by index shifts later items down. For example, position 3 removes the
				// fourth feed. The info request is re-run so the header counts reflect the
				// deletion.
				allList.remove(position);
				httpInfoRequest();
			}else if(favorPos != -1){
				feedAdapter.favorPublic(favorPos);
			}else if(favorNotPos != -1){
				feedAdapter.favorNotPublic(favorNotPos);
			}
			if(favoritePos != -1){
				feedAdapter.favoritePublic(favoritePos);
			}else if(favoriteNotPos != -1){
				feedAdapter.favoriteNotPublic(favoriteNotPos);
			}
			if(commentPos != -1){
				feedAdapter.commentPublic(commentPos);
			}else if(commentNotPos != -1){
				feedAdapter.commentNotPublic(commentNotPos);
			}
			feedAdapter.notifyDataSetChanged();
		}
	}
	
	@SuppressLint("InflateParams") 
	public void initView(){
		// deptId and deptName come from the launching intent and are used as the key for every
		// request on this screen.
		intent = getIntent();
		DEPT_ID = intent.getStringExtra("deptId");
		DEPT_NAME = intent.getStringExtra("deptName");
		mDialog = new CustomDialog(this ,R.style.CustomDialog);
		allList = new ArrayList<FeedListVO>();
		favorAnimation = AnimationUtils.loadAnimation(this,R.anim.anim_favor);
		mLayoutInfalter = LayoutInflater.from(this);
		
		
		//悬浮层布局
		stickBoxLayout = (LinearLayout)findViewById(R.id.stick_box);
		
		mListView = (PullToZoomListView)findViewById(R.id.listview);
		// The department header goes into the zoomable header area, and the group_suspend bar is
		// added as an ordinary list header. Scrolling past it is what onScroll detects through
		// firstVisibleItem.
		mListView.getHeaderLayout().addView(
				mLayoutInfalter.inflate(R.layout.dept_home_page_header, null));
		mListView.addHeaderView(
				mLayoutInfalter.inflate(R.layout.group_suspend, null));
		
		
		//返回按钮
		backBtn = (Button)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		headText = (TextView)findViewById(R.id.head_text);
		headText.setText(R.string.dept_head_text);
		//添加
		addBtn = (Button)findViewById(R.id.btn_add_talk);
		addBtn.setOnClickListener(this);
		backLayout = (LinearLayout)findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		
		//头像
		mCircleImg = (CircleImageView)findViewById(R.id.personal_img);
		mCircleImg.setOnClickListener(this);
		//部门名称
		deptNameTxt = (TextView)findViewById(R.id.personal_text_name);
		
		titleText = (TextView)findViewById(R.id.title);
		//公告内容
		contentText = (TextView)findViewById(R.id.content);
		 
		moreBtn = (TextView)findViewById(R.id.gdBtn);
		moreBtn.setOnClickListener(HomePageActivity.this);
		//部门关注
		favorImg = (ImageView)findViewById(R.id.group_zhan_img);
		favorImg.setOnClickListener(this);
		
		//动态按钮
		dynamicBtn  = (LinearLayout)findViewById(R.id.dt_layout);
		dynamicBtn.setOnClickListener(this);
		
		//提问按钮
		questionBtn = (LinearLayout)findViewById(R.id.wd_layout);
		questionBtn.setOnClickListener(this);
		
		//成员按钮
		memberBtn = (LinearLayout)findViewById(R.id.cy_layout);
		memberBtn.setOnClickListener(this);
		
		//成员按钮布局1
		memberLayout = (LinearLayout)findViewById(R.id.cy_layout1);
		memberLayout.setOnClickListener(this);
		
		questionLayout = (LinearLayout)findViewById(R.id.wd_layout1);
		questionLayout.setOnClickListener(this);
		
		//动态总数
		dynamicCount = (TextView)findViewById(R.id.dt_count_txt);
		//动态总数1
		dynamicCountText = (TextView)findViewById(R.id.dt_count_txt1);
		//动态图标文本
		dynamicText = (TextView)findViewById(R.id.dt_txt);
		//动态图标文本1
		dtText = (TextView)findViewById(R.id.dt_txt1);
		
		questionCount = (TextView)findViewById(R.id.wd_count_txt);
		questionCountText = (TextView)findViewById(R.id.wd_count_txt1);
		memberCount = (TextView)findViewById(R.id.cy_count_txt);
		memberCountText = (TextView)findViewById(R.id.cy_count_txt1);
		
		loadingLayout = (RelativeLayout)findViewById(R.id.loading_layout);
		loadingText = (TextView)findViewById(R.id.head_loading_text);
		
		
		//公告点击区域
		announceLayout = (RelativeLayout)findViewById(R.id.personal_text_xq);
		announceLayout.setOnClickListener(this);
		
		// The footer doubles as the load-more indicator. The scroll listener compares its adapter
		// position with the last visible position to detect the end of the list.
		lvFavorite_footer = getLayoutInflater().inflate(
				R.layout.listview_footer2,
				null);
		lvFavorite_foot_progress = (ProgressBar) lvFavorite_footer.findViewById(R.id.listview_foot_progress);
		lvFavorite_foot_more = (TextView) lvFavorite_footer.findViewById(R.id.listview_foot_more);
		mListView.addFooterView(lvFavorite_footer);
		
		tipLayout = (LinearLayout)findViewById(R.id.tip_layout);
		tipText = (TextView)findViewById(R.id.tip_text);
		// panelAnimationDisappear is declared further down with the other late fields but must be
		// loaded here, before dispareTip can run.
		panelAnimationDisappear = AnimationUtils.loadAnimation(this,R.anim.anim_tip_dispare);
		mListView.setRefresh(new PullToZoomListView.Refresh() {
			
			// A completed pull-down reloads both header info and the feed. Flag "3" replaces
			// allList instead of appending to it.
			@Override
			public void doRefresh() {
				loadingText.setText(R.string.pull_to_refresh_from_bottom_refreshing_label);
				httpInfoRequest();
				httpRequest("3");
			}
		});
		
		// Pull gesture states: toRefresh fires once the pull is far enough to release, notRefresh
		// hides the prompt, and morePull shows the "pull" prompt again.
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
				// An empty list is skipped because flag "2" reads the last element of allList to
				// build its cursor.
				if(allList.size() != 0){
					boolean scrollEnd = false;
					// Any exception here leaves scrollEnd false, so no page is requested.
					try {
						if (view.getPositionForView(lvFavorite_footer) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
					}
					// A load starts only at the footer, while more pages may exist and no load is
					// already running.
					if (scrollEnd && ableToPull) {
						lvFavorite_foot_more.setText(R.string.load_ing);
						lvFavorite_foot_progress.setVisibility(View.VISIBLE);
						if(!isLoadingData){
							httpRequest("2");
						}
						
					}
				} 
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The floating stick_box copy of the tab bar is shown whenever the first visible
				// row is past the top header.
				if(firstVisibleItem > 0){
					stickBoxLayout.setVisibility(View.VISIBLE);
				}else{
					stickBoxLayout.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
	
	public void setInfoView(){
		// vo must already be set by httpInfoRequest. The header avatar, name, announcement and
		// counts are all filled from it.
		initImg(vo.getDeptSmallLogo());
		deptNameTxt.setText(vo.getName());
		// An announcement whose text equals the literal "null" gets the default title, centered,
		// with the content and "more" views hidden.
		if("null".equals(vo.getAnnouncement())){
			titleText.setText(R.string.announce_default);
			announceLayout.setGravity(Gravity.CENTER);
			contentText.setVisibility(View.INVISIBLE);
			moreBtn.setVisibility(View.INVISIBLE);
		}else{
			titleText.setText(vo.getAnnouncementTitle());
			contentText.setText(vo.getAnnouncement());
		}
		
		boolean followState = vo.getFollowState();
		// A true follow state sets relation to "1". A false state leaves relation unchanged.
		if(followState){
			relation = "1";
			favorImg.setImageResource(R.drawable.new_follow);
		}
		boolean memberState = vo.getMemberState();
		//非成员时隐藏添加按钮和关注按钮
		if(!memberState){
			addBtn.setVisibility(View.INVISIBLE);
			favorImg.setVisibility(View.INVISIBLE);
		}
		// Each count is written twice, once into the header tab bar and once into the floating
		// stick_box bar, so both stay in sync.
		dynamicCount.setText(vo.getFeedAmount());
		questionCount.setText(vo.getQuestionAmount());
		memberCount.setText(vo.getMemberAmount());
		
		dynamicCountText.setText(vo.getFeedAmount());
		questionCountText.setText(vo.getQuestionAmount());
		memberCountText.setText(vo.getMemberAmount());
		int color = getResources().getColor(R.color.click);
		dynamicText.setTextColor(color);
		dtText.setTextColor(color);
		// Admin state is forwarded to AnnounceActivity when the announcement area is opened.
		ADMIN_STATE = vo.getAdminState();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_btn:
			
			finish();
			break;
		case R.id.back_layout:
			
			finish();
			break;
		//部门关注
		case R.id.group_zhan_img:
			//此时若未关注
			if("0".equals(relation)){
				followRequest(followUrl);
			}
			//此时若关注
			if("1".equals(relation)){
				followRequest(unfollowUrl);
			}
			favorImg.startAnimation(favorAnimation);
			break;
		case R.id.gdBtn:
		case R.id.personal_text_xq:
			intent = new Intent();
			intent.putExtra("deptId", DEPT_ID);
			intent.putExtra("adminState", ADMIN_STATE);
			intent.setClass(HomePageActivity.this, AnnounceActivity.class);
			startActivity(intent);
			break;
		case R.id.wd_layout:
			intent = new Intent();
			intent.putExtra("groupId", DEPT_ID);
			intent.setClass(HomePageActivity.this, GroupQuestions.class);
			startActivity(intent);
			break;
		case R.id.wd_layout1:
			intent = new Intent();
			intent.putExtra("groupId", DEPT_ID);
			intent.setClass(HomePageActivity.this, GroupQuestions.class);
			startActivity(intent);
			break;
		case R.id.cy_layout:
		case R.id.cy_layout1:
			intent = new Intent();
			intent.putExtra("deptId", DEPT_ID);
			intent.setClass(HomePageActivity.this, DepartmentMemActivity.class);
			startActivity(intent);
			break;
		case R.id.personal_img:
			intent = new Intent();
			intent.putExtra("deptId", DEPT_ID);
			intent.setClass(HomePageActivity.this, DetailActivity.class);
			startActivity(intent);
			break;
		// Only this screen is started for a result. onActivityResult ignores the request code and
		// acts only on the returned extras.
		case R.id.btn_add_talk:
			intent = new Intent();
			intent.putExtra("groupId", DEPT_ID);
			intent.putExtra("groupName", DEPT_NAME);
			intent.setClass(HomePageActivity.this, ReleaseTrendsAxtivity.class);
			startActivityForResult(intent, 0);
			break;
		}
	}
	

	/**
	 * 加载数据
	 * @param flag 1 第一次进入  3 下拉刷新  2 动态加载
	 */
	public void httpRequest(final String flag){
		// The toast only warns. The request below is still sent without a network connection.
		if(!CheckNetUtil.isNetworkAvailable()){
			Toast.makeText(HomePageActivity.this, R.string.noti_nonet_text, 1000).show();
		}
		String url = "feed/dept";
		isLoadingData = true;
		mParams = new RequestParams();
		mParams.put("deptId", DEPT_ID);
		// An empty feedId asks for the newest page. Flag "2" instead passes the id of the last
		// loaded feed as the cursor; for example, with 10 items loaded, allList.get(9)'s id is
		// sent.
		if("1".equals(flag)||"3".equals(flag)){
			mParams.put("feedId", "");
		}
		if("2".equals(flag)){
			mParams.put("feedId", allList.get((allList.size()-1)).getFeedId());
		}
		SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				feedResponse = new FeedListReponse();
				feedResponse.parseJson(response);
				// Only a result of "0" is handled. Any other result leaves the list untouched, and
				// onFinish still runs.
				if("0".equals(feedResponse.getResult())){
					list = feedResponse.getFeedList();
					if(list != null){
						if("1".equals(flag)){
							allList.addAll(list);
							feedAdapter = new FeedListAdapter(HomePageActivity.this,allList,1);
							mListView.setAdapter(feedAdapter);
						}
						// Flag "2" runs only when allList is non-empty, which happens only after
						// flag "1" or "3" created feedAdapter, so the adapter exists here.
						if("2".equals(flag)){
							allList.addAll(list);
							feedAdapter.notifyDataSetChanged();
						}
						if("3".equals(flag)){
							allList.clear();
							allList.addAll(list);
							// The adapter is created here when the first load returned no page and
							// so never set one.
							if(feedAdapter == null){
								feedAdapter = new FeedListAdapter(HomePageActivity.this,allList,1);
								mListView.setAdapter(feedAdapter);
							}
							feedAdapter.notifyDataSetChanged();
						}
					}else{
						// A null page means there is no data. On the first load the footer shows
						// the no-data text, and on paging it marks the end of the list.
						if("1".equals(flag)){
							mListView.setAdapter(null);
							mListView.freshOk();
							loadingLayout.setVisibility(View.INVISIBLE);
							ableToPull = true;
							
							//没有数据
							lvFavorite_foot_more.setText(R.string.dept_nodata);
							lvFavorite_foot_progress.setVisibility(View.GONE);
						}
						if("2".equals(flag)){
							lvFavorite_foot_more.setText(R.string.already_load_data);
							lvFavorite_foot_progress.setVisibility(View.GONE);
							ableToPull = false;
						}
						if("3".equals(flag)){
							mListView.freshOk();
							loadingLayout.setVisibility(View.INVISIBLE);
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
				// onFinish runs after both success and failure, so the wait dialog and the loading
				// flag are always reset here.
				mDialog.dismiss();
				// list holds the most recent page, so a null page skips this whole block;
				// isLoadingData is cleared either way.
				isLoadingData = false;
				if(list != null){
					if("3".equals(flag) || "1".equals(flag)){
						mListView.freshOk();
						loadingLayout.setVisibility(View.INVISIBLE);
						ableToPull = true;
					}
					// A page shorter than 10 items is treated as the last one. For example, 7
					// items set the footer to "already loaded" and disable further paging.
					if(list.size() < 10){
						lvFavorite_foot_more.setText(R.string.already_load_data);
						lvFavorite_foot_progress.setVisibility(View.GONE);
						ableToPull = false;
					}
				}
				
			}
		});
	
	}
	
	public void httpInfoRequest(){
		// A fresh params object is built because mParams is shared with httpRequest.
		mParams = new RequestParams();
		mParams.put("deptId", DEPT_ID);
		SnapHttpClient.get(INFO_URL, mParams, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					// The "result" object is mapped onto DepartmentVO by Reflection. Any exception
					// is only printed and leaves the header as it was.
					vo = (DepartmentVO)Reflection.getVOFromJSONObject(
							response.getJSONObject("result"), DepartmentVO.class);
					if(vo != null){
						setInfoView();
					}
				
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				super.onFailure(e, errorResponse);
			}
			@Override
			public void onFinish() {
			}
		});
	}
	
	public void followRequest(final String url){
		
		Release release = new Release();
		// The request URL is the main mobile base URL plus the relative follow or unfollow path.
		release.createUrl(UrlConstant.getMainMobileUrls()).append(url);
		
		release.putItem("targetId", DEPT_ID);
		// The "type" item is sent only with follow requests, not with unfollow.
		if(url.equals(followUrl)){
			release.putItem("type", "dept");
		}
		
		release.release(new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					// A code of -1 means the follow was refused, and relation is left unchanged.
					if(response.getInt("code") == -1){
						Toast.makeText(HomePageActivity.this, R.string.can_not_follow, 1000).show();
					}else{
						if(url.equals(followUrl)){
							// On follow, relation takes the server's status directly. A status of
							// "0" is shown as a failed follow.
							relation = response.getJSONObject("result").getString("status");
							if("0".equals(relation)){
								favorImg.setImageResource(R.drawable.new_unfollow);
								tipText.setText("关注失败");
								tipLayout.setVisibility(View.VISIBLE);
								dispareTip();
							}else{
								favorImg.setImageResource(R.drawable.new_follow);
								tipText.setText("关注成功");
								tipLayout.setVisibility(View.VISIBLE);
								dispareTip();
							}
						}
						if(url.equals(unfollowUrl)){
							// On unfollow, only a code of "0" resets relation. Any other code
							// leaves the icon and relation as they were.
							String code = response.getString("code");
							if("0".equals(code)){
								relation = "0";
								favorImg.setImageResource(R.drawable.new_unfollow);
								tipText.setText("取消关注成功");
								tipLayout.setVisibility(View.VISIBLE);
								dispareTip();
							}
						}
					}
					
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
			}
		});
	}
	
	//隐藏提示
	public void dispareTip(){
		// A Handler with a 0 ms delay runs on the next pass of the current thread's Looper. The
		// tip just shown is therefore hidden right away while the disappear animation plays.
		new Handler().postDelayed(new Runnable() {
			 @Override
			 public void run() {
				 tipLayout.setVisibility(View.INVISIBLE);
				tipLayout.startAnimation(panelAnimationDisappear);
			 }
		}, 0);
	}
	
	
	private Animation panelAnimationDisappear; //隐藏提示动画
	/**
	 * The shared loader and the avatar display options are set in initImg.
	 */
	ImageLoader imageLoader;
	DisplayImageOptions options;
	
	public void initImg(String imgUrl){
		imageLoader = ImageLoader.getInstance();
		// Transparent placeholders are used for the loading, empty-URL and failure states. Images
		// are cached in memory and on disk and subsampled by powers of two. RGB_565 uses 2 bytes
		// per pixel instead of the 4 of ARGB_8888. The options are rebuilt on every info refresh.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.tranparent)
		.showImageForEmptyUri(R.drawable.tranparent)
		.showImageOnFail(R.drawable.tranparent)
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(imgUrl, mCircleImg, options, new SimpleImageLoadingListener() {
	    });
	}
}
