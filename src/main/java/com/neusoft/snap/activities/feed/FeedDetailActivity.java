package com.neusoft.snap.activities.feed;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import org.json.JSONObject;

/**
 * Shows one post, the one with the extra "id": its author, time and text, fetched from
 * microblog/original. Code "-1" means the post was deleted.
 */
public class FeedDetailActivity extends NmafFragmentActivity {

    private TextView tvUserName;
    private TextView tvTime;
    private TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_detail);
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.feed_detail_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvUserName = (TextView) findViewById(R.id.feed_detail_user_name);
        tvTime = (TextView) findViewById(R.id.feed_detail_time);
        tvContent = (TextView) findViewById(R.id.feed_detail_content);
        loadFeed(getIntent().getStringExtra("id"));
    }

    private void loadFeed(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        SnapHttpClient.get("microblog/original", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String code = MyJsonUtils.getString(response, "code");
                if ("0".equals(code)) {
                    JSONObject feed = response.optJSONObject("result");
                    if (feed != null) {
                        tvUserName.setText(MyJsonUtils.getString(feed, "userName"));
                        tvTime.setText(MyJsonUtils.getString(feed, "createTime"));
                        tvContent.setText(MyJsonUtils.getString(feed, "content"));
                    }
                } else if ("-1".equals(code)) {
                    SnapToast.showToast(getActivity(), getString(R.string.feed_detail_deleted));
                    finish();
                } else {
                    SnapToast.showToast(getActivity(), MyJsonUtils.getString(response, "msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                SnapToast.showToast(getActivity(), getString(R.string.request_error));
            }

            @Override
            public void onFinish() {
                hideLoading();
            }
        });
    }
}
