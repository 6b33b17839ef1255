/*
 * Validates the three password fields and posts the change. onClick checks them in order and calls
 * commit only when no request is running. commit encrypts each value with RSAUtil and posts to
 * password/change, and the handler clears the isRequest flag on both outcomes so the button works
 * again. A success reply, judged by PingAnUtils.isNetSuccess on "code", closes the screen; any
 * other reply shows the server's "msg".
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.views.RSAUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import org.json.JSONObject;

/**
 * Changes the user's password: the old one and the new one twice. "from" 1 is the settings
 * screen, which it returns to; "from" 2 is the login routing, which goes on to the main tabs once
 * the password is changed.
 */
public class ChangePsdActivity extends NmafFragmentActivity implements View.OnClickListener {

    private static final int FROM_LOGIN = 2;

    /**
     * Built once per screen from the base address that UrlConstant gives.
     */
    private String changePsdUrl = UrlConstant.getMainUrls() + "password/change";
    private EditText oldPsd, newPsd, reNewPsd;
    /**
     * True while a change is in flight; taps on the commit button during that time do nothing.
     */
    private boolean isRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_change_psd);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.change_psd_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);
        oldPsd = (EditText) findViewById(R.id.pingan_act_change_psd_old);
        newPsd = (EditText) findViewById(R.id.pingan_act_change_psd_new);
        reNewPsd = (EditText) findViewById(R.id.pingan_act_change_psd_re_new);
        findViewById(R.id.pingan_act_change_psd_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pingan_head_left_lin) {
            onBackPressed();
        } else if (id == R.id.pingan_act_change_psd_commit) {
            String old = oldPsd.getText().toString().trim();
            String psd = newPsd.getText().toString().trim();
            // The checks stop at the first failure: an empty old password, then the format test on
            // the new one, then a mismatch with the repeat field, each with its own toast.
            if (old.length() == 0) {
                showToast(getString(R.string.change_psd_old_empty));
            } else if (!PingAnUtils.checkPsd(psd)) {
                showToast(getString(R.string.change_psd_format));
            } else if (!psd.equals(reNewPsd.getText().toString().trim())) {
                showToast(getString(R.string.change_psd_not_same));
            } else if (!isRequest) {
                commit(old, psd);
            }
        }
    }

    private void commit(String old, String psd) {
        isRequest = true;
        RequestParams params = new RequestParams();
        params.put("oldpwd", RSAUtil.getRsaStr(old));
        params.put("newpwd", RSAUtil.getRsaStr(psd));
        // The repeat value sends the new password again, because onClick has already checked that
        // both fields match.
        params.put("repeatpwd", RSAUtil.getRsaStr(psd));
        SnapHttpClient.pinganpost(changePsdUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                isRequest = false;
                if (PingAnUtils.isNetSuccess(MyJsonUtils.getString(response, "code"))) {
                    showToast(getString(R.string.change_psd_success));
                    // A missing "from" counts as 1, so only the login routing is sent on to the
                    // main tabs.
                    if (getIntent().getIntExtra("from", 1) == FROM_LOGIN) {
                        startActivity(new Intent(ChangePsdActivity.this, MainTabActivity.class));
                    }
                    finish();
                } else {
                    showToast(MyJsonUtils.getString(response, "msg"));
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                isRequest = false;
                showToast(getString(R.string.change_psd_fail));
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
