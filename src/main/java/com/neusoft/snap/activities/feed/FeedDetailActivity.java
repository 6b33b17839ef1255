/*
 * Reads the post id from the launching intent, binds the six views, and then loadFeed sends one
 * GET whose success callback fills them in. The response's "code" picks one of three outcomes: "0"
 * fills the views from "result", "-1" closes the screen with a deleted notice, and any other value
 * shows the server's "msg". showText and isBlank together turn a missing or literal "null" value
 * into a hidden, empty view. The loading indicator covers the whole request, from onStart to
 * onFinish.
 */
package com.neusoft.snap.activities.feed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.TimeUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

/**
 * Shows one post, the one with the extra "id": its author, time, text, picture, place and scope,
 * fetched from microblog/original, as FeedListAdapter shows them. Code "-1" means the post was deleted.
 */
public class FeedDetailActivity extends NmafFragmentActivity {

    /**
     * Found once in onCreate before loadFeed runs, so the response callbacks can write to all six
     * views.
     */
    private TextView tvUserName;
    private TextView tvTime;
    private TextView tvContent;
    private ImageView ivImage;
    private TextView tvPlace;
    private TextView tvScope;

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
        ivImage = (ImageView) findViewById(R.id.feed_detail_img);
        tvPlace = (TextView) findViewById(R.id.feed_detail_place);
        tvScope = (TextView) findViewById(R.id.feed_detail_scope);
        // Called last, after every view is found, because the request's callbacks write to those
        // fields.
        loadFeed(getIntent().getStringExtra("id"));
    }

    private void loadFeed(String id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        SnapHttpClient.get("microblog/original", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // The indicator shown here is hidden only in onFinish, not in the success or
                // failure branches.
                showLoading();
            }

            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                String code = MyJsonUtils.getString(response, "code");
                if ("0".equals(code)) {
                    // With code "0" but no "result" object, nothing is filled and the views keep
                    // what the layout gave them.
                    JSONObject feed = response.optJSONObject("result");
                    if (feed != null) {
                        tvUserName.setText(MyJsonUtils.getString(feed, "userName"));
                        // optLong yields 0 when "createTime" is missing, so such a post is
                        // formatted as time 0.
                        tvTime.setText(TimeUtil.fomateTime(feed.optLong("createTime")));
                        tvContent.setText(MyJsonUtils.getString(feed, "content"));
                        String image = MyJsonUtils.getString(feed.optJSONObject("image"), "mthumbnailUrl");
                        // A blank or "null" thumbnail URL leaves the image view's visibility as
                        // the layout set it; only a real URL makes it visible and starts the load.
                        if (!isBlank(image)) {
                            ivImage.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().displayImage(image, ivImage);
                        }
                        // Place and scope come from nested objects; showText hides the row
                        // whenever the text read from them is blank.
                        showText(tvPlace, MyJsonUtils.getString(feed.optJSONObject("position"), "positionDes"));
                        showText(tvScope, MyJsonUtils.getString(feed.optJSONObject("scope"), "scopeName"));
                    }
                } else if ("-1".equals(code)) {
                    SnapToast.showToast(getActivity(), getString(R.string.feed_detail_deleted));
                    // The screen closes right after the toast, so a deleted post never stays open
                    // empty.
                    finish();
                } else {
                    // Any other code, including a missing one, shows the server's own message and
                    // leaves the screen open.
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

    private static void showText(TextView view, String text) {
        // Blank input becomes an empty string and GONE; for example, "null" from the server clears
        // the view rather than printing the word.
        view.setText(isBlank(text) ? "" : text);
        view.setVisibility(isBlank(text) ? View.GONE : View.VISIBLE);
    }

    /** 服务端的空值可能是 null 或文字 "null" */
    private static boolean isBlank(String text) {
        return TextUtils.isEmpty(text) || "null".equals(text);
    }
}
