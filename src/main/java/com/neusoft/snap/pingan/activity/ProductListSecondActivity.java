/*
 * Lists the product names that the server returns for the category in the "from" extra, and opens
 * the tapped product's URL in WebViewActivity. onCreate wires the list to adapter, then posts the
 * category as "type". The response adds each name to adapter and each URL to urls, so one row
 * position indexes both. Back, from the header or the system key, goes through onBackPressed,
 * which first starts MainTabActivity when "where" is 2.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of the category "from"; a product opens its page. "where" 2 means the one-click
 * Q&A screen opened it and has closed, so leaving goes to the main tabs.
 */
public class ProductListSecondActivity extends NmafFragmentActivity {

    /**
     * Value of the "where" extra that sends back navigation to MainTabActivity. Any other value,
     * or a missing extra (read as 1), just finishes the screen.
     */
    private static final int WHERE_EXPERT = 2;

    private String productListUrl = PingAnUtils.Url_PingAn + "mobile/product/list";
    private ArrayAdapter<String> adapter;
    /**
     * Kept index-aligned with adapter's rows: each product adds its URL here and its name to
     * adapter in the same loop step, so urls.get(position) is the tapped row's link.
     */
    private final List<String> urls = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_product_list_second);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.product_list_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.pingan_act_product_second_lv);
        listView.setAdapter(adapter);
        // The empty view shows while adapter has no rows. That covers the time before the
        // response, a failed request and an empty data array.
        listView.setEmptyView(findViewById(R.id.pingan_act_product_second_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductListSecondActivity.this, WebViewActivity.class);
                intent.putExtra("url", urls.get(position));
                startActivity(intent);
            }
        });
        RequestParams params = new RequestParams();
        // Without a "from" extra the request asks for type 1.
        params.put("type", getIntent().getIntExtra("from", 1));
        SnapHttpClient.pinganpost(productListUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // A non-success code shows the server's msg and adds no rows.
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(MyJsonUtils.getString(response, "msg"));
                    return;
                }
                JSONArray data = MyJsonUtils.getJSONArray(response, "data");
                // A missing data array ends the loop at once and leaves the list empty.
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject product = data.optJSONObject(i);
                    urls.add(MyJsonUtils.getString(product, "url"));
                    adapter.add(MyJsonUtils.getString(product, "name"));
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

    @Override
    public void onBackPressed() {
        // Checked before super.onBackPressed, so MainTabActivity is started before this screen
        // finishes.
        if (getIntent().getIntExtra("where", 1) == WHERE_EXPERT) {
            startActivity(new Intent(this, MainTabActivity.class));
        }
        super.onBackPressed();
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
