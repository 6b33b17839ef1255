/*
 * Shows the user's completed tasks in a pull-to-refresh list, loaded from a fixed endpoint when
 * the view is created and again on each pull. requestData shows a progress overlay on the first
 * load only. It replaces completeList and the adapter when the response result is "0", and always
 * hides the overlay and ends the refresh gesture in onFinish. A tapped row opens the task detail
 * screen for a result, and a returned delete or complete flag removes that row; the header's left
 * button opens the host activity's drawer layout.
 */
package com.neusoft.snap.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.activities.task.TaskMainActivity;
import com.neusoft.snap.adapters.WaitTaskAdapter;
import com.neusoft.snap.reponse.WaitResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.neusoft.snap.vo.WaitToVO;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 我完成的任务
 *
 */
public class CompeletedFagment extends NmafBaseFragment implements View.OnClickListener{

	
	DragLayout dragLayout;
	android.app.Activity mainActivity;
	
	private Button headLeftBtn;
	private RelativeLayout headLeftLayout;
	
	private TextView headMidTxt;
	private ImageView headMidArrow;
	
	private RelativeLayout headRightLout;
	
	private PullToRefreshListViewGai listView;
	private RelativeLayout progressBar;

	View view;
	
	private WaitTaskAdapter adapter;
	/**
	 * True until the first request finishes; onStart reads it so that pull refreshes do not show
	 * the progress overlay.
	 */
	private boolean isFistEntry;
	
	private WaitResponse waitResponse = new WaitResponse();
	private ArrayList<WaitToVO> completeList = new ArrayList<WaitToVO>();
	private String URL = "task/obtain/completed";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.complete_main, container, false);
		initViews(view);
		requestData(0);
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void initViews(View rootView) {
		isFistEntry = true;
		mainActivity = getActivity();
		// Looked up in the host activity's layout, not this fragment's, so the host must contain
		// it.
		dragLayout = (DragLayout) mainActivity.findViewById(R.id.task_drag_layout);
		
		headLeftLayout = (RelativeLayout) view.findViewById(R.id.headLeftLayout);
		headLeftLayout.setOnClickListener(this);
		headLeftBtn= (Button) view.findViewById(R.id.headLeftBtn);
		headLeftBtn.setOnClickListener(this);
		
		headRightLout = (RelativeLayout) view.findViewById(R.id.headRightLout);
		headRightLout.setVisibility(View.INVISIBLE);
		
		headMidArrow = (ImageView) view.findViewById(R.id.headMidArrow);
		headMidArrow.setVisibility(View.INVISIBLE);
		
		progressBar = (RelativeLayout) view.findViewById(R.id.progressBar);
		
		headMidTxt = (TextView) view.findViewById(R.id.headMidTxt);
		headMidTxt.setText("\ufffd\u0470\ufffd\ufffd\ufffd\ufffd\ufffd");

		listView = (PullToRefreshListViewGai) view.findViewById(R.id.pullToRefreshListView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are shifted down by one before they index completeList, so row 1 opens
				// entry 0.
				startActForResult(position - 1);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requestData(1);
			}
		});
	}
	
	public void startActForResult(int position) {
		Intent intent = new Intent();
		// position is the shifted index, which the detail screen returns for onActivityResult.
		intent.putExtra("taskId", completeList.get(position).getTaskId());
		intent.putExtra("position", position);
		intent.setClass(mainActivity, TaskDetailInfoActivity.class);
		startActivityForResult(intent, 0);
	}

	private void requestData(final int flag) {
		SnapHttpClient.get(URL, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				if(isFistEntry) {
					progressBar.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				waitResponse.parseJson(response);
				// On any other result, the previous list and adapter stay as they are.
				if("0".equals(waitResponse.getResult())) {
					completeList = waitResponse.getWaitList();
					adapter = new WaitTaskAdapter(mainActivity, completeList, 1);
					listView.setAdapter(adapter);
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(mainActivity, "\ufffd\ufffd\u0221\u02a7\ufffd\ufffd", Toast.LENGTH_SHORT).show();} 

			@Override
			public void onFinish() {
				// Runs after success or failure. Flag 1 marks a pull refresh, whose gesture is
				// ended here; the initial load (flag 0) has no gesture to end.
				progressBar.setVisibility(View.GONE);
				if(flag == 1) {
					listView.onRefreshComplete();
				}
				isFistEntry = false;
			}
		});
	}

	@Override
	public void onClick(View v) {
		int i = v.getId();
		if(i == R.id.headLeftBtn) {
			dragLayout.open();
		} else if(i == R.id.headLeftLayout){
			dragLayout.open();
		}
	}
	
	public void notifyAdapter() {
		adapter.notifyDataSetChanged();
	}
	
	public void remove(int position) {
		completeList.remove(position);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 3 is handled. Since && binds tighter than ||, either a true delete or a
		// true complete extra removes the row at the returned position (0 if absent), then redraws
		// the list.
		if(resultCode == 3 && data != null) {
			if(data.hasExtra("delete") && data.getBooleanExtra("delete", false) || 
					data.hasExtra("complete") && data.getBooleanExtra("complete", false)) {
				remove(data.getIntExtra("position", 0));
				notifyAdapter();
			}
		}
	}
}
