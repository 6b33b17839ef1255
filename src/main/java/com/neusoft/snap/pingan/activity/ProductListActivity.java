/*
 * Fetches the product categories once in onCreate and lists their names. Each category's numeric
 * "type" is kept in a parallel list, and a tap opens ProductListSecondActivity with that number as
 * "from" and 1 as "where". Loading is shown between onStart and onFinish. A failed code or a
 * failed request shows a toast and leaves the list empty.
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
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The product categories (work tab); a category opens its products in ProductListSecondActivity
 * ("from" the category, "where" 1 for this screen).
 */
public class ProductListActivity extends NmafFragmentActivity {

    private String productTypesUrl = PingAnUtils.Url_PingAn + "mobile/product/types";
    private ArrayAdapter<String> adapter;
    /**
     * Holds each row's category number at that row's index, so a tap can map a position to its
     * type; entries are added in step with the adapter.
     */
    private final List<Integer> types = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_product_list);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.product_list_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = (ListView) findViewById(R.id.pingan_act_product_list_lv);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ProductListActivity.this, ProductListSecondActivity.class);
                // The position indexes types, which was filled in the same order as the adapter.
                intent.putExtra("from", types.get(position));
                intent.putExtra("where", 1);
                startActivity(intent);
            }
        });
        SnapHttpClient.pinganpost(productTypesUrl, new RequestParams(), new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // For a failed code the toast carries the server's "msg".
                if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(MyJsonUtils.getString(response, "msg"));
                    return;
                }
                JSONArray data = MyJsonUtils.getJSONArray(response, "data");
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject type = data.optJSONObject(i);
                    // A category without "type" is stored as 0 and still gets a row.
                    types.add(MyJsonUtils.getInt(type, "type", 0));
                    adapter.add(MyJsonUtils.getString(type, "name"));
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
