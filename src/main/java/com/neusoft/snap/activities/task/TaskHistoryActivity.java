/*
 * Loads the change history of one task and shows it in a pull-to-refresh list. The task id comes
 * from the intent extra "taskId" and is sent as a request parameter to the "task/history"
 * endpoint. Each entry of the response's result.historys array is turned into a TaskHistoryVO. The
 * first load builds and attaches the adapter. A pull to refresh refills the same list in place and
 * then stops the refresh indicator.
 */
package com.neusoft.snap.activities.task;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.TaskHistoryAdapter;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.TaskHistoryVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskHistoryActivity extends NmafFragmentActivity implements View.OnClickListener{

	
	private PullToRefreshListViewGai mListView;
	  /** listView的适配器*/
	private TaskHistoryAdapter mAdapter;
	/**
	 * Shared with mAdapter. Refreshes refill this same list in place, so the adapter sees the new
	 * rows without being rebuilt.
	 */
	private ArrayList<TaskHistoryVO> list;
	private String TASK_URL = "task/history";
	private String taskId;
	private ImageView backBtn ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_history);
		initView();
		// Flag 0 is the initial load. It builds the adapter and, unlike a refresh, never calls
		// onRefreshComplete.
		requestTaskList(0);
	}
	
	public void initView(){
		// Read before any request, because requestTaskList sends this value as the taskId
		// parameter.
		taskId = getIntent().getStringExtra("taskId");
		backBtn = (ImageView)findViewById(R.id.back_btn);
		backBtn.setOnClickListener(this);
		mListView = (PullToRefreshListViewGai) findViewById(R.id.list_view);
		mListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
	        @Override
	        public void onRefresh() {
	            // Flag 1 keeps the existing adapter, refills its list and stops the refresh
	            // indicator when the reply arrives.
	            requestTaskList(1);
	           
	        }
	    });
	}
	/**
	 * flag 0, or any call while no adapter exists yet, creates and attaches a new adapter. Any
	 * other call refills the adapter's list.
	 */
	public void requestTaskList(final int flag){
		  RequestParams params = new RequestParams();
		  params.put("taskId", taskId);
		  SnapHttpClient.get(TASK_URL , params,  new JsonHttpResponseHandler() {
	
			    @Override
			    public void onSuccess(int statusCode, JSONObject response) {
			        try {
			    		// A missing result or historys key throws before list is touched. The rows
			    		// already shown then stay as they were.
			    		JSONArray historys = response.getJSONObject("result").getJSONArray("historys");
			    		ArrayList<TaskHistoryVO> newList = new ArrayList<TaskHistoryVO>();
			    		for (int i = 0; i < historys.length(); i++) {
			    			newList.add((TaskHistoryVO)Reflection.getVOFromJSONObject(historys.getJSONObject(i),TaskHistoryVO.class));
			            }
			    		if(0 == flag || mAdapter == null) {
			    			list = newList;
			    			mAdapter = new TaskHistoryAdapter(TaskHistoryActivity.this, list);
			    			mListView.setAdapter(mAdapter);
			    		} else {
			    			list.clear();
			    			list.addAll(newList);
			    			mAdapter.notifyDataSetChanged();
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Placed in finally so the refresh indicator stops even when parsing
						// throws.
						if (0 != flag) {
							mListView.onRefreshComplete();
						}
					}
			    }
			    @Override
			    public void onFailure(Throwable e, String errorResponse) {
			        super.onFailure(e, errorResponse);
			        if (0 != flag) {
			        	mListView.onRefreshComplete();
			        }
			    }
	
			    @Override
			    public void onFinish() {
			        super.onFinish();
			      
			    }
	      });
	  
	}
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.back_btn){
			finish();
		}
		
	}
	

}
