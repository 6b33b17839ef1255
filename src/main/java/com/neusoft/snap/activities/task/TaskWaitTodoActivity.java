/*
 * Lists the user's uncompleted tasks in a pull-to-refresh list, split into futureList and
 * pastList. futureList holds tasks due today or later and pastList holds tasks dated before today.
 * requestData fetches the tasks, and getFutureList formats each due time and files the task with
 * checkDateIsPastToday. The adapter is bound to whichever list the header panel selects, and
 * taskType records that choice. Tapping a row opens TaskDetailInfoActivity with a request code
 * naming the list, and onActivityResult removes the row when the detail screen reports a delete or
 * completion. Every onResume refreshes the pending-count badge from a second endpoint.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.WaitTaskAdapter;
import com.neusoft.snap.reponse.WaitCountResponse;
import com.neusoft.snap.reponse.WaitResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.Util;
import com.neusoft.snap.vo.WaitToVO;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class TaskWaitTodoActivity extends NmafFragmentActivity implements View.OnClickListener, Animation.AnimationListener {

	private Button headLeftBtn ;
	private TextView headMidTxt;
	private RelativeLayout headRightLout;
	private Button headRightBtn;
	private RelativeLayout headLeftLayout;
	private RelativeLayout midLayout;
	private LinearLayout panelLayout;
	private ImageView transImg;
	private Animation panelAnimation;
	private Animation panelAnimationDisappear;
	private boolean panelIsShow;
	private TextView allWaitTxt;	
	private TextView overTimeWaitTxt;
	private TextView greenCircle;
	private String dateTime;
	private String currentDateStr;
	private String currentTimeStr;
	private PullToRefreshListViewGai pullToRefreshListView;
	private WaitTaskAdapter adapter;
	private RelativeLayout progressBar;
	/**
	 * getFutureList clears and refills both lists in place. An adapter holding either list
	 * therefore only needs notifyDataSetChanged after a reload.
	 */
	private ArrayList<WaitToVO> futureList = new ArrayList<WaitToVO>();
	private ArrayList<WaitToVO> pastList = new ArrayList<WaitToVO>();	
	private String URL = "task/obtain/uncompleted";
	private String AMOUNT_URL = "task/obtain/receivable/amount";
	
	private WaitResponse waitResponse = new WaitResponse();
	private WaitCountResponse waitCountResponse ;
	
	/**
	 * These fields are read once when the activity object is built. checkDateIsPastToday compares
	 * due times against that moment, not against the time of each reload.
	 */
	private Calendar calendar = Calendar.getInstance();
	private int mYear = calendar.get(Calendar.YEAR);
	private int mMonth = calendar.get(Calendar.MONTH);
	private int mDay = calendar.get(Calendar.DAY_OF_MONTH);
	private int mHour = calendar.get(Calendar.HOUR_OF_DAY);
	private int mMinute = calendar.get(Calendar.MINUTE);
	
	/**
	 * True until the first requestData finishes. Only while it is set does onStart show the
	 * full-screen progress bar.
	 */
	private boolean isFistEntry;
	/**
	 * Set to 1 while futureList is shown and 2 for pastList. startActForResult uses it to pick
	 * which list a tapped row indexes.
	 */
	private int taskType = 1;
	private ArrayList<WaitToVO> allList = new ArrayList<WaitToVO>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.waittodo_main);
		Util.initImageLoader(this);
		initView();
		// Flag 0 is the initial load and always builds a fresh adapter on futureList.
		requestData(0, 0);
		panelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
		panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Runs each time the screen returns to the foreground, so the badge is refetched after
		// visits to other screens.
		getTaskAmount();
	}
	
	private void initView(){
		isFistEntry = true;
		headLeftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout) ;
		headLeftLayout.setOnClickListener(this);
		headLeftBtn = (Button) findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);
		headMidTxt = (TextView) findViewById(R.id.headMidTxt);
		allWaitTxt = (TextView) findViewById(R.id.allWaitTxt) ;
		greenCircle = (TextView) findViewById(R.id.greenCircle);
		allWaitTxt.setOnClickListener(this);
		overTimeWaitTxt = (TextView) findViewById(R.id.overTimeWaitTxt) ;
		overTimeWaitTxt.setOnClickListener(this);
		headMidTxt.setText("待办任务");
		headMidTxt.setOnClickListener(this);
		midLayout = (RelativeLayout) findViewById(R.id.headMidLayout) ;
		midLayout.setOnClickListener(this);
		panelLayout = (LinearLayout)findViewById(R.id.panelLayout) ;
		transImg = (ImageView) findViewById(R.id.transImg) ;
		transImg.setOnClickListener(this);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);
		headRightLout = (RelativeLayout)findViewById(R.id.headRightLout);
		headRightLout.setOnClickListener(this);
		headRightBtn = (Button)findViewById(R.id.headRightBtn) ;
		headRightBtn.setOnClickListener(this);
		
		pullToRefreshListView = (PullToRefreshListViewGai) findViewById(R.id.pullToRefreshListView);
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position is reduced by one before it indexes futureList or pastList.
				// startActForResult picks the list by taskType.
				startActForResult(position - 1, taskType);
			}
		});
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	        	// Flag 1 keeps the current adapter and ends the refresh indicator in onFinish.
	        	requestData(1, 0);
	        }
	    });
	}
	private void requestData(final int flag, int flagList) {
		SnapHttpClient.get(URL,new JsonHttpResponseHandler() {
			
		      @Override  
		      public void onStart() {  
		    	  if(isFistEntry)
		    	  progressBar.setVisibility(View.VISIBLE);
		      }  

		      @Override  
                public void onSuccess(int statusCode,JSONObject response) {  
		    	  waitResponse.parseJson(response);
		    	  // A result of "0" means success. Any other value shows the server's message and
		    	  // leaves both lists unchanged.
		    	  if("0".equals(waitResponse.getResult())){
		    		  allList = waitResponse.getWaitList();

		    		  getFutureList(allList);
		    		  // 首次加载或尚无适配器时创建适配器
		    		  if (0 == flag || adapter == null) {
		    			  // The first load always binds futureList. A refresh only lands here if
		    			  // no adapter exists yet.
		    			  adapter = new WaitTaskAdapter(getBaseContext(),futureList,0);
		    			  pullToRefreshListView.setAdapter(adapter);
		    		  }else{
		    			  // Both lists were refilled in place, so this updates the view whether
		    			  // futureList (taskType 1) or pastList (taskType 2) is bound.
		    			  adapter.notifyDataSetChanged();                            
		    		  }
		
		    	  
		    	  }else{
		    		  Toast.makeText(getBaseContext(), waitResponse.getMsg(), Toast.LENGTH_SHORT).show();
		    	  }
			   }
		      
		      @Override  
                public void onFailure(Throwable error, String content) {  
		        Toast.makeText(getBaseContext(), "获取失败", Toast.LENGTH_SHORT).show();
		      }  
		      
		      @Override  
		      public void onFinish() {  
		    	  progressBar.setVisibility(View.GONE);
		    	  if(1 == flag) {
		    		  pullToRefreshListView.onRefreshComplete();
		  		  }
		    	  // Cleared after the first request so later pull-to-refresh reloads never show
		    	  // the full-screen spinner.
		    	  isFistEntry = false;
		      }

		});
	}
	// 获取待办任务数量
	public void getTaskAmount(){
		waitCountResponse = new WaitCountResponse();
		SnapHttpClient.get(AMOUNT_URL,new JsonHttpResponseHandler() {
	
			@Override
            public void onSuccess(int statusCode,JSONObject response) {
				
				waitCountResponse.parseJson(response);
				if("0".equals(waitCountResponse.getResult())){
					// An open amount of "0" hides the badge; any other value becomes its text. A
					// non-"0" result code or a failed request also hides it.
					if("0".equals(waitCountResponse.getOpenAmount())){
						greenCircle.setVisibility(View.INVISIBLE);
					}else{
						greenCircle.setText(waitCountResponse.getOpenAmount());
						greenCircle.setVisibility(View.VISIBLE);
					}
					
				}else{
					greenCircle.setVisibility(View.INVISIBLE);
				}
			}

			 @Override  
             public void onFailure(Throwable error, String content) {  
				greenCircle.setVisibility(View.INVISIBLE);
		      } 
		       
	});
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.headLeftBtn){
			finish();
		}else if(v.getId() == R.id.headLeftLayout){
			finish();
		}else if(v.getId() == R.id.transImg){
			// transImg becomes visible whenever the panel opens, so tapping it closes the panel
			// and resets panelIsShow.
			transImg.setVisibility(View.GONE);
			panelLayout.setVisibility(View.GONE);
			panelIsShow = false;
			panelLayout.startAnimation(panelAnimationDisappear);

		}
		else if(v.getId() == R.id.headMidLayout){

			// The header area and its title text run the same toggle. panelIsShow holds the state
			// so that each tap flips it.
			if(!panelIsShow){
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
			}else{
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.GONE);

			}
			
		}else if(v.getId() == R.id.headMidTxt){
			if(!panelIsShow){
				panelLayout.setVisibility(View.VISIBLE);
				panelLayout.startAnimation(panelAnimation);
				panelIsShow = true;
				transImg.setVisibility(View.VISIBLE);
			}else{
				panelLayout.setVisibility(View.GONE);
				panelLayout.startAnimation(panelAnimationDisappear);
				panelIsShow = false;
				transImg.setVisibility(View.GONE);
			}
		}
		else if(v.getId() == R.id.headRightBtn){

			this.startActivity(new Intent().setClass(TaskWaitTodoActivity.this, WaitRecTaskActivity.class));
		}else if(v.getId() == R.id.headRightLout){
			this.startActivity(new Intent().setClass(TaskWaitTodoActivity.this, WaitRecTaskActivity.class));
		
		}else if(v.getId() == R.id.allWaitTxt){
			// Rebinds futureList and sets taskType to 1, so later row taps index the list now
			// shown. The panel then closes.
			adapter = new WaitTaskAdapter(this,futureList,0);
			pullToRefreshListView.setAdapter(adapter);
			taskType = 1;
			panelLayout.setVisibility(View.GONE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.GONE);
		
		}else if(v.getId() == R.id.overTimeWaitTxt){
			// The overdue view binds pastList and sets taskType to 2.
			adapter = new WaitTaskAdapter(this,pastList,0);
			pullToRefreshListView.setAdapter(adapter);
			taskType = 2;
			panelLayout.setVisibility(View.GONE);
			panelLayout.startAnimation(panelAnimationDisappear);
			panelIsShow = false;
			transImg.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 
	 * @Title: getFutureList
	 * @Description: 获取将来待办任务 
	 * @return void    
	 */
	private void getFutureList(ArrayList<WaitToVO> allList){
		futureList.clear();
		pastList.clear();
		if(allList != null){
			for (int i = 0; i < allList.size(); i++) {
				// The formatted due time is cut into the first ten characters as the date and
				// characters 11 to 15 as the time. checkDateIsPastToday needs the date to split on
				// '/' into three parts and the time on ':' into two.
				dateTime = SnapUtils.formatTime(Long.valueOf(allList.get(i).getPlanFinishTime()));	
				String dateStr = dateTime.substring(0,10);
				String timeStr = dateTime.substring(11,16);
				// The formatted parts are stored on the task itself, next to the today, overtime
				// and previous-day flags that the check sets.
				allList.get(i).setFormateDate(dateStr);
				allList.get(i).setFormateTime(timeStr);
				// Only a date before today sends a task to pastList. A task due earlier today
				// stays in futureList, flagged as overtime today.
				if(!checkDateIsPastToday(allList.get(i),dateStr, timeStr)){
					futureList.add(allList.get(i));
				}else{
					pastList.add(allList.get(i));
				}
			}
			
		}
		
	}
	// 判断是否过期
	public boolean checkDateIsPastToday(WaitToVO mVO ,String dateStr, String timeStr){
		boolean mBoolean = false;
		// Today is built as year, month and day digits with the month and day zero-padded. For
		// example, mMonth 2 (zero-based) and mDay 5 give the suffix 0305.
		currentDateStr = String.valueOf(mYear)
				+ (mMonth+1<10 ? ("0"+(mMonth+1)) : (mMonth+1))
				+ (mDay<10 ? ("0"+mDay) : (mDay));

		// The time is built as HHmm; for example, 9:07 becomes 0907. Its numeric value then orders
		// times correctly.
		currentTimeStr = String.valueOf(mHour<10 ? ("0"+mHour) : (mHour))
				+ (mMinute<10 ? ("0"+mMinute) : (mMinute));
		
		String[] arr = dateStr.split("/");
		String[] arr2 = timeStr.split(":");
		// Dropping the separators gives the task's date and time the same digit layout as the
		// current values built above.
		dateStr = arr[0] + arr[1] + arr[2];
		timeStr = arr2[0] + arr2[1];
		
		// 判断时间
		if(currentDateStr.equals(dateStr)){
			// On the same day a task is overtime only when the current time is strictly later. A
			// due time equal to the current minute is not overtime.
			if(Integer.valueOf(currentTimeStr) > Integer.valueOf(timeStr)){
				mVO.setTodayOvertime(true);
			}else{
				mVO.setTodayOvertime(false);
			}
			mVO.setToday(true);
		}else{
			mVO.setToday(false);
		}		
		
		// Numbers in year-month-day digit form compare in date order, so any earlier date, even in
		// a prior year, counts as past.
		if(Long.valueOf(currentDateStr) > Long.valueOf(dateStr)){
			 mBoolean = true;
			 mVO.setPreviousDay(true);
		}else{
			mBoolean = false;
			mVO.setPreviousDay(false);
		}

		return mBoolean;
		
	}
	/**
	 * Request code 0 marks futureList and 1 marks pastList. The position is sent along and
	 * expected back, so that onActivityResult can pass both to remove. A flag other than 1 or 2
	 * starts nothing.
	 */
	public void startActForResult(int position, int flag) {
		Intent intent = new Intent();
		if(flag == 1) {
			intent.putExtra("taskId", futureList.get(position).getTaskId());
			intent.putExtra("position", position);
			intent.setClass(this, TaskDetailInfoActivity.class);
			startActivityForResult(intent, 0);
		} else if(flag == 2) {
			intent.putExtra("taskId", pastList.get(position).getTaskId());
			intent.putExtra("position", position);
			intent.setClass(this, TaskDetailInfoActivity.class);
			startActivityForResult(intent, 1);
		}
	}
	public void notifyAdapter() {
		// Redraws whichever adapter is currently bound after remove has changed a list.
		adapter.notifyDataSetChanged();
	}
	public void remove(int position, int requestCode) {
		if(requestCode == 0) {
			futureList.remove(position);
		} else if (requestCode == 1) {
			pastList.remove(position);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 3 with a true "delete" or "complete" extra removes the row. The position
		// extra defaults to 0 when absent.
		if(resultCode == 3 && data != null) {
			if((data.hasExtra("delete") && data.getBooleanExtra("delete", false))
					|| (data.hasExtra("complete") && data.getBooleanExtra("complete", false))) {
				int position = data.getIntExtra("position", 0);
				remove(position, requestCode);
				notifyAdapter();
			}
		}
	}
	
	@Override
	public void onAnimationStart(Animation animation) {
		

	
	}
	@Override
	public void onAnimationEnd(Animation animation) {

		
	}
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}	

}
