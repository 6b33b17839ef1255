/*
 * Obtains a redirect URL for a calling app and returns it, together with a username and password,
 * as the activity result. The "Login" flag in the "neusoft-login" preferences picks the path.
 * "YES" shows the stored account name and starts the request at once with the stored credentials.
 * "NO" shows a form and starts only when the authorize button is tapped. A GET to the app's base
 * URL must answer code "-2" with a first redirectUrl. A POST to that URL must then answer "0" with
 * the final redirectUrl, which ends the activity with result code 1. Both requests are
 * asynchronous, chained through the success callbacks and the shared fields.
 */
package com.neusoft.snap.activities.account;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.EditTextWithDel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据登录状态显示授权界面，获取跳转地址后将其作为结果返回。
 */

public class OauthActivity extends NmafFragmentActivity implements View.OnClickListener {

    private SharedPreferences sp;
    private TextView tvName;
    private Button btAffirm;
    private Button btBack;
    private Button btOauth;
    private EditTextWithDel edtUsername;
    private EditTextWithDel edtPassword;
    private String str = "帐号信息: ";
    private String flag = null;
    private String redirectUrl1 = null;
    private String redirectUrl2 = null;
    private String userName;
    private String password;

    private String code = "-1";

    /**
     * Set from the "snapFlag" extra: "task" gives 1 and "pan" gives 2. Any other value leaves -1,
     * and getRedirectUrl1 then sends no request at all.
     */
    private int snapFlag = -1;//snapFlag = 1——task      snapFlag = 2——pan
    private String appName = null;
    /**
     * True while a logged-in user's first POST is pending; that POST carries no credentials, and
     * the flag is cleared before the retry that does carry them.
     */
    private boolean loginFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sp = getSharedPreferences("neusoft-login", this.MODE_PRIVATE);
        // The value comes from the same "neusoft-login" file that LoginActivity writes. If it is
        // missing, the default "NO" selects the form; a value other than "YES" or "NO" sets no
        // layout at all.
        flag = sp.getString("Login", "NO");
        appName = getIntent().getStringExtra("snapFlag");
        if("task".equals(appName)) {
            snapFlag = 1;
        } else if("pan".equals(appName)) {
            snapFlag = 2;
        }
        //已登录
        if("YES".equals(flag)){
            loginFlag = true;
            setContentView(R.layout.oauth_layout);
            tvName  = (TextView) findViewById(R.id.tv_name);
            btAffirm = (Button) findViewById(R.id.bt_affirm);
            btAffirm.setOnClickListener(this);

            tvName.setText(str + sp.getString("name", ""));/*登录用户的用户名*/
            // These stored values are only sent if the credential-less POST fails and the retry
            // runs; they are also returned in the result intent.
            userName = sp.getString("usernamenow", "");
            password = sp.getString("passwordnow", "");
            getRedirectUrl1(snapFlag);
        } else if("NO".equals(flag)){
            loginFlag = false;
            setContentView(R.layout.no_oauth_layout);
            btBack = (Button) findViewById(R.id.bt_back);
            edtUsername=(EditTextWithDel) findViewById(R.id.edt_username);
            edtPassword=(EditTextWithDel) findViewById(R.id.edt_password);
            btOauth=(Button) findViewById(R.id.bt_oauth);

            btBack.setOnClickListener(this);
            btOauth.setOnClickListener(this);
        }

    }

    /**
     * Picks BASE_URL3 for 1 or BASE_URL4 for 2 and only continues when the response code is "-2".
     * The return value is redirectUrl1 as it is when the call is made, not the URL from this
     * response, since the request completes later.
     */
    private String getRedirectUrl1(int flag) {
        if(flag == 1) {
            SnapHttpClient.getIntent(SnapHttpClient.BASE_URL3, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);

                    try {
                         code = response.getString("code");
                        if ("-2".equals(code)) {
                            redirectUrl1 = response.getJSONObject("result").getString("redirectUrl");
                            getRedirectUrl2(OauthActivity.this, redirectUrl1, userName, password);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(OauthActivity.this, "授权失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                }
            });
        } else  if(flag == 2){

            SnapHttpClient.getIntent(SnapHttpClient.BASE_URL4, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    super.onSuccess(statusCode, response);

                    try {
                        code = response.getString("code");
                        if ("-2".equals(code)) {
                            redirectUrl1 = response.getJSONObject("result").getString("redirectUrl");
                            getRedirectUrl2(OauthActivity.this, redirectUrl1, userName, password);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Toast.makeText(OauthActivity.this, "授权失败", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                }
            });
        }
        /**获取到redirectUrl1**/
        return redirectUrl1;
    }

    /**
     * The POST goes to the redirectUrl1 field, and form parameters are attached only when
     * loginFlag is false. Code "0" returns the redirect URL and the userName and password fields
     * with result code 1. A non-"0" code while loginFlag is set retries once with credentials,
     * because the flag is cleared first. Any other outcome shows a toast. As with getRedirectUrl1,
     * the returned value is the field at call time.
     */
    private String getRedirectUrl2(Context context, String url, String myUserName, String myPassword) {

        RequestParams params = null;
        if(!loginFlag) {
             params = new RequestParams();
            params.put("username", myUserName);
            params.put("password", myPassword);
        }



        SnapHttpClient.postIntent(context, redirectUrl1, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(statusCode, response);

                try {
                     code = response.getString("code");
                    if ("0".equals(code)) {
                        redirectUrl2 = response.getJSONObject("result").getString("redirectUrl");
                        Intent intent = new Intent();
                        intent.putExtra("redirectUrl", redirectUrl2);
                        intent.putExtra("username", userName);
                        intent.putExtra("password", password);
                        setResult(1, intent);
                        finish();
                    } else if (loginFlag) {
                        loginFlag = false;
                        getRedirectUrl2(OauthActivity.this, redirectUrl1, userName, password);
                    } else {
                        Toast.makeText(OauthActivity.this, "授权失败", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable error, String content) {
                redirectUrl2 = null;
                Toast.makeText(OauthActivity.this, "fail", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
            }
        });
        /**获取到redirectUrl2**/
        return redirectUrl2;
    }
    @Override
    public void onClick(View v) {

       switch (v.getId()){

           case R.id.bt_back:
               finish();
               break;

           case R.id.bt_affirm:
               break;

           case R.id.bt_oauth:
               // Copies the typed values into the fields so the later POST and the result intent
               // both use them; loginFlag is already false on this layout.
               userName = edtUsername.getText().toString();
               password = edtPassword.getText().toString();
               getRedirectUrl1(snapFlag);
               break;

       }

    }

}
