/*
 * Fetches the branch list once in onCreate and shows each branch as a two-line text row. The
 * handler shows the loading indicator in onStart and hides it in onFinish. A reply whose code
 * fails PingAnUtils.isNetSuccess, or a failed request, shows a toast and leaves the list empty, so
 * the empty view appears.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The professional branches (work tab): name and address of each.
 */
public class PrefessionalBranchListActivity extends NmafFragmentActivity {

    private String branchListUrl = PingAnUtils.Url_PingAn + "mobile/branch/list";
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_prefessional_branch_list);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.branch_list_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.pingan_act_branch_lv);
        listView.setAdapter(adapter);
        listView.setEmptyView(findViewById(R.id.pingan_act_branch_empty));
        // Sent with an empty parameter set.
        SnapHttpClient.pinganpost(branchListUrl, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(MyJsonUtils.getString(response, "msg"));
                    return;
                }
                JSONArray data = MyJsonUtils.getJSONArray(response, "data");
                // A missing "data" array adds no rows.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject branch = data.optJSONObject(i);
                    // The name goes on the first line and the address on the second.
                    adapter.add(MyJsonUtils.getString(branch, "name") + "\n" + MyJsonUtils.getString(branch, "address"));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                showToast(getString(R.string.request_error));
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
