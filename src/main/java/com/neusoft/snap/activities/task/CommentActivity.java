/*
 * Shows the comments on one task, whose id arrives as the "taskId" intent extra, and lets the user
 * publish, reply to and delete comments. getAllComments fetches the list with a GET and replaces
 * the shared mCommentVOs list, which CommentAdapter renders. Publishing posts JSON and, when the
 * reply code is "0", reloads through getAllComments; deleting instead removes the chosen entry
 * from mCommentVOs. A global-layout listener infers whether the soft keyboard is open and swaps
 * the collapsed bar (rlPublicCom) for the input bar (rlBottom). Deleting is a two-step flow: a
 * row's delete button stores commentId and myCommentVO and opens the bottom panel, whose delete
 * button then uses those fields.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Selection;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.reponse.CommentResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.utils.textclick.AddNAndT;
import com.neusoft.snap.utils.textclick.TextInputListener;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.CommentVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 我的评论界面
 * 
 */
public class CommentActivity extends NmafFragmentActivity implements View.OnClickListener{
	private PullToRefreshListViewGai mPullToRefreshListView;
	/**
	 * Relative endpoint paths handed to SnapHttpClient; getComUrl serves both the initial load and
	 * every reload.
	 */
	private String getComUrl = "task/comment/obtain";
	private RelativeLayout headLeftLayout;
	private Button btBack;
	private String taskId;//任务ID
	private CommentResponse mCommentResponse;
	private JSONObject jsonObject;
	private CommentAdapter mCommentAdapter;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private String publicComUrl = "task/comment/publish";
	private RequestParams params;
	/**
	 * Last "code" string read from a publish or delete reply, or "-1" after a network failure;
	 * only the HTTP callbacks write it.
	 */
	private String code = null;
    private List<CommentVO> mCommentVOs = new ArrayList<CommentVO>();//记录任务评论对象的集合
	private InputMethodManager imm;//软键盘管理类
	private RelativeLayout rlPublicCom;//底部发表评论的父布局
	private TextView tvPublic;//发送按钮
	private EditText etComment;//输入内容
	private TextView tvCount;//输入内容长度的计数
	private ImageView ivTopic;//插入话题按钮
	private ImageView ivAt;//@用户名按钮
	private View activityRoot;
	private RelativeLayout progressBar;
	/**
	 * Set to false just before the contact picker opens, so the keyboard closing at that moment
	 * keeps the draft; the layout listener sets it back to true once the keyboard is open again.
	 */
	private boolean isShow = true;//软键盘收起时是否清空输入内容
	private RelativeLayout rlBottom;
	private Animation panelInAnimation,panelOutAnimation;
	public RelativeLayout rLayout;//删除父布局
	/**
	 * commentId and myCommentVO are always set together by a row's delete button and read together
	 * when the panel's delete button is pressed.
	 */
	private String commentId =""; //待删除评论的ID
	public Button btDelete;//动态删除模块
	public Button btCancel;//动态删除模块
	public LinearLayout mPanel;//删除控件的父控件
	private CommentVO myCommentVO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_layout);
        // May be null when the extra is missing; then no initial load is made.
        taskId = getIntent().getStringExtra("taskId");
        // Empty or failed avatar URLs show the transparent drawable; images are cached in memory
        // and on disk and decoded as RGB_565, which uses two bytes per pixel instead of four.
        options = new DisplayImageOptions.Builder()
		.showStubImage(0)
		.showImageForEmptyUri(R.drawable.tranparent) 
		.showImageOnFail(R.drawable.tranparent) 
		.cacheInMemory()
		.cacheOnDisc()
		.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
        // initViews must run first: initListeners and initAnimation use the views it looks up, and
        // they would be null otherwise.
        initViews();
        initListeners();
        initAnimation();
        if(taskId != null){
        getAllComments(getComUrl, taskId,true);
        }
	}
	
	private void initViews() {
		headLeftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout);
		btBack = (Button) findViewById(R.id.bt_back);	
		rlPublicCom = (RelativeLayout) findViewById(R.id.rl_public_com);
		rlBottom = (RelativeLayout) findViewById(R.id.rl_bottom);
		tvPublic = (TextView) findViewById(R.id.tv_public);
		etComment = (EditText) findViewById(R.id.et_com);
		tvCount = (TextView) findViewById(R.id.tv_count);
		ivTopic = (ImageView) findViewById(R.id.iv_topic);
		ivAt = (ImageView) findViewById(R.id.iv_at);
		mPullToRefreshListView = (PullToRefreshListViewGai) findViewById(R.id.pullToRefreshListView);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		activityRoot = findViewById(R.id.activityRoot);
		mPanel = (LinearLayout) findViewById(R.id.panelContent);
		rLayout = (RelativeLayout) findViewById(R.id.rl_panel);
		btDelete = (Button) findViewById(R.id.bt_delete);
		btCancel = (Button) findViewById(R.id.bt_cancle);
	}
	
	private void initListeners() {
		headLeftLayout.setOnClickListener(this);
		btBack.setOnClickListener(this);
		rlPublicCom.setOnClickListener(this);
		tvPublic.setOnClickListener(this);
		ivTopic.setOnClickListener(this);
		ivAt.setOnClickListener(this);	
		rLayout.setOnClickListener(this);
		btDelete.setOnClickListener(this);
		btCancel.setOnClickListener(this);
		etComment.addTextChangedListener(new TextInputListener(etComment, 136, tvCount));
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener(){
			@Override
			public void onRefresh() {
	        // flag false keeps the existing adapter and makes onFinish end the pull-to-refresh
	        // indicator.
	        getAllComments(getComUrl, taskId,false);		
			}
		});			
		// 根据根布局与窗口的高度差判断软键盘是否弹出
		activityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {          
		    @Override       
		    public void onGlobalLayout() {            
		        // The root view spans the window while activityRoot shrinks when the keyboard
		        // takes space; e.g. 1920 − 1100 = 820 > 100, so the input bar is shown.
		        int screenHeight = activityRoot.getRootView().getHeight();           
		        int heightDifference = screenHeight - activityRoot.getHeight();    
		        if (heightDifference > 100) {               
		        	rlPublicCom.setVisibility(View.GONE);
		        	rlBottom.setVisibility(View.VISIBLE);
		        	etComment.setFocusable(true);
		        	etComment.requestFocus();
		        	isShow = true;
		        }
		        else{
					rlPublicCom.setVisibility(View.VISIBLE);
					rlBottom.setVisibility(View.GONE);
		        	// The draft is cleared on keyboard close only when isShow is true; after the
		        	// contact picker it is kept so the picked name can be appended.
		        	if(isShow){
					etComment.setText("");
		        	}
		        }    
		    }
	    }); 
	}
	
	
	private void initAnimation() {
	    panelInAnimation=AnimationUtils.loadAnimation(this, R.anim.push_bottom_in);
	    panelOutAnimation=AnimationUtils.loadAnimation(this, R.anim.push_bottom_out);
	    // Only the out animation has a listener; the views are hidden after it ends so the
	    // slide-out stays visible.
	    panelOutAnimation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {
	        }
	        @Override
	        public void onAnimationEnd(Animation animation) {
	            rLayout.setVisibility(View.GONE);
	            mPanel.setVisibility(View.GONE);
	        }
	        @Override
	        public void onAnimationRepeat(Animation animation) {
	        }
	    });
	}

	
	private void showPanel(){
	    // Both views are made visible before the in animation starts, because an animation on a
	    // view that is GONE is not drawn.
	    rLayout.setVisibility(View.VISIBLE);
	    mPanel.setVisibility(View.VISIBLE);
	    mPanel.startAnimation(panelInAnimation);
	}
	
	/**
	 * rLayout is the dimmed overlay, and clicking it also calls this. Both views are hidden once
	 * the out animation on mPanel ends.
	 */
	private void dismissPanel(){
	    mPanel.startAnimation(panelOutAnimation);	
	}
	
	private final class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mCommentVOs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the CommentVO; nothing in this class calls
			// getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder;
			// Inflates and looks up the child views only for a new row; a recycled row gets its
			// holder back from the tag.
			if(null == convertView){
				mViewHolder = new ViewHolder();
				convertView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.item_comment, null);
				mViewHolder.userImg = (CircleImageView) convertView.findViewById(R.id.portraitFeed);
				mViewHolder.userName = (TextView)convertView.findViewById(R.id.tv_name);
				mViewHolder.comTime = (TextView)convertView.findViewById(R.id.tv_time);
				mViewHolder.comContent = (TextView)convertView.findViewById(R.id.tv_content);
				mViewHolder.btReplay = (Button) convertView.findViewById(R.id.btn_replay);
				mViewHolder.btDelete = (Button) convertView.findViewById(R.id.btn_delete);
				mViewHolder.mView = convertView.findViewById(R.id.view);
				convertView.setTag(mViewHolder);
			}
			else{
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			final CommentVO mCommentVO = mCommentVOs.get(position);
			imageLoader.displayImage(mCommentVO.getUserAvatar(), mViewHolder.userImg, options);
			mViewHolder.userName.setText(mCommentVO.getUserName());
			// The comment time is parsed as a long number; a non-numeric value throws
			// NumberFormatException here.
			String createTime = TimeUtil.isToday(Long.valueOf(mCommentVO.getCommentTime()));
			mViewHolder.comTime.setText(NMafStringUtils.friendly_time(createTime));
			mViewHolder.comContent.setText(mCommentVO.getContent());
			// Delete button and its divider show only on comments whose user name equals the
			// current user's. Both branches set visibility because recycled rows keep the previous
			// row's state.
			if(mCommentVO.getUserName().equals(UserProfileManager.getInstance().getCurrentUserInfo().getUserName())){
				mViewHolder.btDelete.setVisibility(View.VISIBLE);
				mViewHolder.mView.setVisibility(View.VISIBLE);
			}else{
				mViewHolder.btDelete.setVisibility(View.GONE);
				mViewHolder.mView.setVisibility(View.GONE);
			}
           // New listeners are attached on every bind so each captures the position of the row it
           // now shows.
           mViewHolder.btDelete.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				commentId = mCommentVOs.get(position).getCommentId();
				myCommentVO = mCommentVOs.get(position);
				showPanel();
			}
           });
           mViewHolder.btReplay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				popupInput();
	    		// Prefills "回复 name:" and moves the cursor to the end so typing continues after
	    		// the prefix.
	    		String replayStr = "回复 "+mCommentVOs.get(position).getUserName()+":";
	    		etComment.setText(replayStr);
	    		CharSequence text = etComment.getText();
				if (text instanceof Spannable) {
					Spannable spanText = (Spannable) text;
					Selection.setSelection(spanText, text.length());
				}
			}
           });
			return convertView;
		}
		
	}
	
	private final class ViewHolder{
		CircleImageView userImg;
		TextView userName;
		TextView comTime;
		TextView comContent;	
		Button btReplay;
		Button btDelete;
		View mView;
	}
	
	/**
	 * 获取所有评论
	 * @param url
	 * @param taskId
	 * @param flag
	 */
	private void getAllComments(String url, String taskId,final boolean flag){
		params = new RequestParams();
		params.put("taskId", taskId);
	SnapHttpClient.get(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				progressBar.setVisibility(View.VISIBLE);
			}
			
	@Override
	public void onSuccess(int statusCode, JSONObject response) {
		super.onSuccess(statusCode, response);
		// The list is cleared before adding, so every load replaces the comments rather than
		// appending to them.
		mCommentVOs.clear();
		mCommentResponse = new CommentResponse();
		mCommentResponse.parseJson(response);
		mCommentVOs.addAll(mCommentResponse.getmCommentVOs());
		// The initial load (flag true), or any load while no adapter exists yet, creates and
		// attaches the adapter. Pull-to-refresh, reload after publishing and delete reuse it.
		if(flag || mCommentAdapter == null){
			mCommentAdapter = new CommentAdapter();
			mPullToRefreshListView.setAdapter(mCommentAdapter);
		}else {
			mCommentAdapter.notifyDataSetChanged();
		}
		
	}
		
	@Override
    public void onFailure(Throwable error, String content) {
	Toast.makeText(CommentActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
	}
			
	@Override
	public void onFinish() {
	progressBar.setVisibility(View.GONE);
	// Only non-initial loads end the refresh indicator; the initial load (flag true) is not
	// started by a pull.
	if(!flag){
		mPullToRefreshListView.onRefreshComplete();
	}
	}
			});
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// data is null when the picker returns without a result. Any request code is accepted
		// here.
		if (data!=null) {
		String name = data.getStringExtra("name");
		AddNAndT.addString(etComment, AddNAndT.NAME, name);
	    etComment.setFocusable(true);
		etComment.setFocusableInTouchMode(true);
		etComment.requestFocus();
		popupInput();
		}
	}


	public void onClick(View v) {
		// Dispatches every click this activity registered in initListeners on the clicked view's
		// id.
		int id = v.getId();
		if(id ==R.id.headLeftLayout){
			finish();
		}
		else if(id==R.id.bt_back){
			finish();
		}
		else if(id==R.id.rl_public_com){
			popupInput();
		}
		else if(id==R.id.tv_public){
			hideInput();
			publicComment(publicComUrl, taskId,etComment.getText().toString().trim());
			etComment.setText("");	
		}
		else if(id==R.id.iv_topic){
			// Inserts a topic marker into the input through AddNAndT.
			AddNAndT.addString(etComment, AddNAndT.TOPIC, null);
		}
		else if(id==R.id.iv_at){
			Intent intent = new Intent();
		    intent.setClass(
					this,com.neusoft.snap.activities.contact.ContactsActivity.class
					);
		    // mark 3 is passed to the contact screen; the picked name comes back in
		    // onActivityResult and is inserted as a mention.
		    intent.putExtra("mark", 3);
			startActivityForResult(intent,1);
			isShow = false;
		}
		else if(id==R.id.bt_delete){
			// Uses the comment stored when a row's delete button opened the panel; the panel is
			// dismissed without waiting for the reply.
			deleteComment(deleteComUrl,commentId,myCommentVO);
			dismissPanel();
		}
		else if(id==R.id.bt_cancle){
			dismissPanel();
		}
		else if(id == R.id.rl_panel){
			dismissPanel();
		}
	}
	
	private String deleteComUrl = "task/comment/delete";
	/**
	 * 发表评论
	 * @param url
	 * @param taskId
	 * @param content
	 */
	private String publicComment(String url, String taskId, String content) {
		// Request body is {"taskId": ..., "content": ...}.
		jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			jsonObject.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sends the JSON as a UTF-8 "application/json" entity; on reply code "0" the whole list is
		// reloaded with flag false, so the adapter is reused.
		SnapHttpClient.post(CommentActivity.this, url, getEtity(jsonObject), "application/json",
				new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					if ("0".equals(code)) {
					getAllComments(getComUrl, taskId,false);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable err,  String msg) {
		         code = "-1";
		         Toast.makeText(CommentActivity.this, "发表评论失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				
			}
		});
		return code;
		
	}
	
	/**
	 * 删除自己发表的评论
	 * @param url
	 * @param commentId
	 * @param mCommentVO
	 */
	private String deleteComment(String url, String commentId,final CommentVO mCommentVO) {
		// Request body is {"commentId": ...}.
		jsonObject = new JSONObject();
		try {
			jsonObject.put("commentId", commentId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SnapHttpClient.post(CommentActivity.this, url, getEtity(jsonObject), "application/json",
				new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					if ("0".equals(code)) {
					// Removes the same CommentVO object the row held, via List.remove(Object), and
					// refreshes the list without another request.
					mCommentVOs.remove(mCommentVO);
					mCommentAdapter.notifyDataSetChanged();
					}
					else{
						Toast.makeText(CommentActivity.this, "删除评论失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable err, String msg) {
		         code = "-1";
		         Toast.makeText(CommentActivity.this, "删除评论失败", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onFinish() {
				
			}
		});
		return code;
		
	}
	
	/**
	 * 将JSON对象转为请求实体
	 */
	private  HttpEntity getEtity(JSONObject json) {
		StringEntity entity =null;
		try {
			// Returns null if the UnsupportedCharsetException is caught.
			entity = new StringEntity(json.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return entity;
	}
	
	/**
	 * 弹出输入法窗口
	 */
	private void popupInput() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// toggleSoftInput toggles, so this shows the keyboard when hidden and hides it when shown;
		// hideInput makes the same call.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 收起输入法窗口
	 */
	private void hideInput() {
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	}
