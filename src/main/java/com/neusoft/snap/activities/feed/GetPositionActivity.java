/*
 * Shows a list of groups or departments loaded from the server, picked by the boolean
 * "positiontype" extra, and returns the tapped row's id to the caller as "positionflag" with
 * RESULT_OK. onCreate calls init, which sets the title and either warns about a missing network or
 * starts the request. When the network check fails, init returns true and the screen closes at
 * once. A successful response with code 0 fills the list and installs the click listener that sets
 * the result and finishes.
 */
package com.neusoft.snap.activities.feed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.PositionInfoAdapter;
import com.neusoft.snap.reponse.PositionResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 展示特定的部门或用于
 * 
 * 
 */
public class GetPositionActivity extends NmafFragmentActivity {

	/**
	 * Rows come from PositionResponse.getList; each map is checked on its own for "groupId" before
	 * "deptId" is used.
	 */
	private List<Map<String, String>> list;
	private ListView listView;
	
	// 全聘公务群
	private final String qunUrl = "microblog/obtain/groups";
	// 全聘部门
	private final String bumenUrl = "microblog/obtain/departments";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectpositon);
		// init returns true only when no network is available, so the screen closes right after
		// the toast without calling setResult and the caller gets no data intent.
		if (init()) {
			finish();
		}
	}

	/**
	 * 初始化显示界面
	 */
	public boolean init() {

		// Stays false whenever a request is sent; the reply arrives later, so this value says
		// nothing about whether data loaded.
		boolean isNetError = false;
		TextView textView = (TextView) findViewById(R.id.selecttitle);
		listView = (ListView) findViewById(R.id.positionlistview);
		String url = null;
		final String positionKind;
		// A missing extra defaults to true, so groups are shown unless the caller passes false.
		if (getIntent().getBooleanExtra("positiontype", true)) {
			textView.setText(this.getResources().getString(
					R.string.choosepublicqun));
			url = qunUrl;
			// positionKind is final so the response callback can read it; it tells
			// PositionResponse which part of the JSON to read.
			positionKind = "groups";
		} else {
			textView.setText(this.getResources().getString(
					R.string.choosepublicbumen));
			url =  bumenUrl;
			positionKind = "departments";
		}
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
			isNetError = true;
		} else {
			SnapHttpClient.get(url, null, new JsonHttpResponseHandler() {
				public void onSuccess(int statusCode,
						JSONObject response) {
					try {
						// Any nonzero code leaves the list empty and shows no message.
						if (response.getInt("code") == 0) {
							list = PositionResponse.getList(response, positionKind);
							PositionInfoAdapter positionInfoAdapter = new PositionInfoAdapter(
									GetPositionActivity.this, list, null);
							listView.setAdapter(positionInfoAdapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int potion, long id) {
									Intent it = new Intent();
									// A row holding "groupId" returns that value, otherwise its
									// "deptId"; a row {groupId=g1, name=...} returns "g1".
									it.putExtra(
											"positionflag",
											list.get(potion).containsKey(
													"groupId") ? list.get(potion)
													.get("groupId") : list.get(
													potion).get("deptId"));

									// The id reaches the caller's onActivityResult once this
									// activity finishes.
									setResult(Activity.RESULT_OK, it);
									GetPositionActivity.this.finish();
								}
							});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Failures leave the list empty and show nothing.
				public void onFailure(Throwable error, String content) {

				}
			});
		}
		return isNetError;
	}

	/**
	 * 退出
	 * 
	 * @param v
	 */
	public void exit(View v) {
		finish();
	}
}
