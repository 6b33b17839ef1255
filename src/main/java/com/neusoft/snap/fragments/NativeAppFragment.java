/*
 * Runs a two-step app authorisation on screen creation, then offers buttons that send test GET and
 * POST requests to the management server and show the JSON reply. onCreateView shows a loading
 * indicator and calls doAppAuthSync on a background thread. Back on the UI thread it hides the
 * indicator and toasts when authorisation fails. The demo requests use the async client, whose
 * callbacks toggle loading and write the response into tvResult.
 */
package com.neusoft.snap.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.Utils;

import org.json.JSONObject;

public class NativeAppFragment extends NmafBaseFragment implements View.OnClickListener {

    View view;

    View btnGetRequest, btnPostRequest;
    TextView tvResult;

    /**
     * Sent as appId in the first login step.
     */
    String appid = "test";

    /**
     * Base for the second login step and for the test/get and test/post demo endpoints.
     */
    String appurl = UrlConstant.getServerRoot() + "snap-management/";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_native_app, null);
        initView();
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // doAppAuthSync blocks on network calls, so it must stay off the main thread,
                // where Android rejects network access.
                final boolean rtn = NativeAppFragment.doAppAuthSync(appid, appurl);
                final Activity activity = getActivity();
                // The fragment may have been detached while the requests ran; with no activity
                // there is nothing to update.
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        if (!rtn) {
                            SnapToast.showToast(activity, "授权失败啦");
                        }
                    }
                });
            }
        }).start();
        return view;
    }

    /**
     * Blocking two-step login. A GET to the main server's app/login with appId must return code
     * "0" with a token under data. That token is then POSTed to appurl's app/login, and only a
     * second code "0" yields true. For example, {"code":"0","data":{"token":"t"}} then
     * {"code":"0"} gives true; any other code gives false.
     */
    public static boolean doAppAuthSync(String appid, String appurl) {
        boolean rtn = false;
        try {
            AsyncHttpClient asyncHttpClient = SnapHttpClient.getClient();
            RequestParams requestParams = new RequestParams();
            requestParams.put("appId", appid);
            String rtnStr = asyncHttpClient.getSync(UrlConstant.getMainUrls() + "app/login", requestParams);
            // A body that is not JSON throws here and is caught below, leaving the result false.
            JSONObject rtnJson = new JSONObject(rtnStr);
            String code = MyJsonUtils.getString(rtnJson, "code");
            if (NMafStringUtils.equals(code, "0")) {
                String token = MyJsonUtils.getString(rtnJson.getJSONObject("data"), "token");
                RequestParams requestParams2 = new RequestParams();
                requestParams2.put("token", token);
                String str = asyncHttpClient.postSync(appurl + "app/login", requestParams2);
                Log.d("snap_im_test", str);
                rtn = NMafStringUtils.equals(MyJsonUtils.getString(new JSONObject(str), "code"), "0");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rtn;
    }


    private void initView() {
        btnGetRequest = view.findViewById(R.id.btn_get_request);
        btnGetRequest.setOnClickListener(this);
        btnPostRequest = view.findViewById(R.id.btn_post_request);
        btnPostRequest.setOnClickListener(this);
        tvResult = (TextView) view.findViewById(R.id.tv_result);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_get_request) {
            doGetDemo();
        } else if (id == R.id.btn_post_request) {
            doPostDemo();
        }
    }


    private void doGetDemo() {
        // The timestamp is put in the parameter value so each reply can be matched to its request.
        RequestParams params = new RequestParams();
        params.put("get", "[get]requestTime=" + Utils.getCurrentTime());
        SnapHttpClient.getClient().get(getContext(), appurl + "test/get", params, new JsonHttpResponseHandler() {
            // onStart and onFinish bracket the request with the loading indicator. Success writes
            // the JSON into tvResult, while failure only logs and leaves the previous text in
            // place.
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                tvResult.setText(response.toString());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (null != error)
                    error.printStackTrace();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }
        });

    }

    private void doPostDemo() {
        // Same as the GET demo but POSTs to test/post, with the parameter named "post".
        RequestParams params = new RequestParams();
        params.put("post", "[post]requestTime=" + Utils.getCurrentTime());
        SnapHttpClient.getClient().post(getContext(), appurl + "test/post", params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                tvResult.setText(response.toString());
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (null != error)
                    error.printStackTrace();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                hideLoading();
            }
        });

    }

}
