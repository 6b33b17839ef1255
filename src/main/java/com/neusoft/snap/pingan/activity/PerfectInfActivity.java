/*
 * Checks the position and e-mail fields, then saves them with two chained posts to the profile
 * edit address. save posts one field, and its success handler either posts the e-mail or opens
 * ExpertActivity with this screen's extras and closes. isRequest is set before the first post and
 * cleared only on a failed reply or request, so a second tap cannot start another chain.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.MyJsonUtils;

import org.json.JSONObject;

/**
 * First-login step for users whose profile is incomplete: they give their position and e-mail,
 * which are saved to the profile one field at a time, then go on to the one-click Q&A screen with
 * the extras the login routing gave this screen (role, and the group for roles 3 and 4).
 */
public class PerfectInfActivity extends NmafFragmentActivity implements View.OnClickListener {

    private EditText etPos, etEmail;
    private boolean isRequest = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_perfect_inf);
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText(R.string.perfect_inf_title);
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(this);
        etPos = (EditText) findViewById(R.id.pingan_act_perfect_inf_pos);
        etEmail = (EditText) findViewById(R.id.pingan_act_perfect_inf_email);
        findViewById(R.id.pingan_act_perfect_inf_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pingan_head_left_lin) {
            onBackPressed();
        } else if (id == R.id.pingan_act_perfect_inf_commit) {
            String pos = etPos.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            // The position only has to be non-empty, while the e-mail must pass
            // PingAnUtils.checkEmail.
            if (pos.length() == 0) {
                showToast(getString(R.string.perfect_inf_pos_empty));
            } else if (!PingAnUtils.checkEmail(email)) {
                showToast(getString(R.string.perfect_inf_email_wrong));
            } else if (!isRequest) {
                isRequest = true;
                save("pos", pos, email);
            }
        }
    }

    /** Saves one field; the position is followed by the e-mail, and the e-mail by the next screen. */
    private void save(final String fieldName, String value, final String email) {
        // No request parameters are sent; the field name and value go into the address that
        // UrlConstant.getEditInfoUrl builds.
        ImHelper.getImHttpClient().post(UrlConstant.getEditInfoUrl(fieldName, value), null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                // Only code "0" counts as success here. If the e-mail save fails after the
                // position was saved, the position stays changed, and the next tap saves both
                // fields again.
                if (!"0".equals(MyJsonUtils.getString(response, "code"))) {
                    isRequest = false;
                    showToast(getString(R.string.perfect_inf_fail));
                } else if ("pos".equals(fieldName)) {
                    save("email", email, null);
                } else {
                    Intent intent = new Intent(PerfectInfActivity.this, ExpertActivity.class);
                    // Copies every extra of the intent that opened this screen, so ExpertActivity
                    // gets the same routing data.
                    intent.putExtras(getIntent());
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                isRequest = false;
                showToast(getString(R.string.perfect_inf_fail));
            }
        });
    }

    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
