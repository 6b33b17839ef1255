/*
 * Loads the tasks that can still be received from "task/obtain/receivable" and lists them in a
 * pull-to-refresh list. A progress overlay covers only the first request, and a pull refresh
 * reloads the same path and ends the refresh animation. On code "0", the rows are replaced in
 * place; any other code leaves the list unchanged. A detail screen that returns result code 3 with
 * taskFlag 1 or 2 has its row removed by the returned position.
 */
package com.neusoft.snap.activities.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.WaitRecTaskAdapter;
import com.neusoft.snap.reponse.WaitRecTaskResponse;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.PullToRefreshListViewGai.OnRefreshListener;
import com.neusoft.snap.vo.WaitRecTaskVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WaitRecTaskActivity extends NmafFragmentActivity implements OnClickListener{

	private RelativeLayout headLeftLayout;

	private Button btBack;

	private PullToRefreshListViewGai mPullToRefreshListView;

	private List<WaitRecTaskVO> mWaitRecTaskVOs;
	private WaitRecTaskAdapter mRecTaskAdapter;
	private WaitRecTaskResponse mWaitRecTaskResponse;

	private RelativeLayout progressBar;
	/**
	 * Set false in onFinish after the first request, so pull refreshes never show the overlay.
	 */
	private boolean isShowBar = true;
	private String waitRecTaskUrl = "task/obtain/receivable";

	/** 服务器返回码 0:成功 */
	private String code = "-1";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_receive_layout);
		mWaitRecTaskVOs = new ArrayList<WaitRecTaskVO>();
		initViews();
		// Passing true skips onRefreshComplete, since no pull refresh is in progress on entry.
		getWaitRecTasks(waitRecTaskUrl,true);
	}

	private void initViews() {
		btBack = (Button) findViewById(R.id.bt_back);
		headLeftLayout = (RelativeLayout) findViewById(R.id.headLeftLayout);
		mPullToRefreshListView = (PullToRefreshListViewGai) findViewById(R.id.pullToRefreshListView);
		progressBar = (RelativeLayout) findViewById(R.id.progressBar);

		btBack.setOnClickListener(this);
		headLeftLayout.setOnClickListener(this);

		mPullToRefreshListView.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				getWaitRecTasks(waitRecTaskUrl,false);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 3 carrying taskFlag 1 or 2 changes the list; the removed index is the
		// "position" extra, or 0 if that extra is absent.
		if(resultCode == 3 && data != null){
			if(data.hasExtra("taskFlag")){
				int flag = data.getIntExtra("taskFlag", -1);
				if(flag==1||flag==2){
					mWaitRecTaskVOs.remove(data.getIntExtra("position",0));
					mRecTaskAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void getWaitRecTasks(String url, final boolean isFirstEnter) {
		SnapHttpClient.get(url, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				if (isShowBar) {
                    progressBar.setVisibility(View.VISIBLE);
				}
			}
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					if ("0".equals(code)) {
						mWaitRecTaskResponse = new WaitRecTaskResponse();
						mWaitRecTaskResponse.parseJson(response);
						// The list is cleared and refilled rather than replaced, so the list
						// object handed to the adapter stays the same.
						mWaitRecTaskVOs.clear();
						mWaitRecTaskVOs.addAll(mWaitRecTaskResponse.getmWaitRecTaskVOs());

						// The first successful load creates and attaches the adapter, and later loads reuse it.
						if(mRecTaskAdapter == null){
							mRecTaskAdapter = new WaitRecTaskAdapter(WaitRecTaskActivity.this, mWaitRecTaskVOs);
							mPullToRefreshListView.setAdapter(mRecTaskAdapter);
						}else{
							mRecTaskAdapter.notifyDataSetChanged();
						}
					}
				} catch (JSONException e) {
					// A malformed response is only logged, and the rows from the previous load
					// stay.
					e.printStackTrace();
				}

			}
			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(WaitRecTaskActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// Runs after success and failure alike, so the overlay always goes away and any
				// pull refresh ends.
				progressBar.setVisibility(View.GONE);
				isShowBar = false;
				if (!isFirstEnter) {
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The back button and the header's left area both close the screen.
		switch (v.getId()) {
			case R.id.bt_back:
				finish();
				break;
			case R.id.headLeftLayout:
				finish();
				break;
			default:
				break;
		}
	}

}
