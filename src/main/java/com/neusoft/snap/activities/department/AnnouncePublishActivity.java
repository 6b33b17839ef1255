/*
 * Form for publishing an organisation announcement with a title and content, for the organisation
 * id passed as the "deptId" extra. Publishing posts deptId, title and content to the add path
 * under the main mobile base URL, and closes the screen when the response code is 0. Leaving
 * through the back button, the back layout or the hardware back key closes at once when both
 * fields are empty, and otherwise asks for confirmation first. onClick and isEmpty store the
 * trimmed texts in titleStr and contentStr, and httpPost sends whatever those fields hold.
 */
package com.neusoft.snap.activities.department;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.CustomDialog;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.textclick.TextInputListener;
import com.neusoft.snap.views.EditTextWithDel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表新消息
 */
public class AnnouncePublishActivity extends NmafFragmentActivity implements View.OnClickListener {

    private String ADD_URL = "dept/announcement/add"; // 发表公告
    private TextView headText; // 标题栏文本
    private EditText content;
    private EditTextWithDel title;
    private Button backBtn; // 标题栏返回
    private LinearLayout backLayout; // 返回布局
    private TextView addBtn; // 标题栏添加
    private Intent intent;
    private String deptId; // 组织ID
    private String titleStr; // 标题
    private String contentStr; // 内容
    private TextView textSize; // 输入框字数
    private RelativeLayout publishLayout;
    private TextView publishBtn;
    private CustomDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.announce_edit_layout);
        initView();
    }

    /**
     * 初始化应用
     */
    public void initView() {
        intent = getIntent();
        deptId = intent.getStringExtra("deptId");
        mDialog = new CustomDialog(this, R.style.CustomDialog);
        backBtn = (Button) findViewById(R.id.back_btn);
        backBtn.setOnClickListener(this);
        headText = (TextView) findViewById(R.id.head_text);
        addBtn = (TextView) findViewById(R.id.btn_add_talk);
        addBtn.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        backLayout.setOnClickListener(this);

        title = (EditTextWithDel) findViewById(R.id.announce_title);
        content = (EditText) findViewById(R.id.announce_content);
        textSize = (TextView) findViewById(R.id.changeinfoshowsize);
        content.addTextChangedListener(new TextInputListener(content, 130, textSize));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_add_talk) { // 发布
            // Text is trimmed, so a field holding only spaces counts as empty; both empty cases
            // show the same toast.
            titleStr = title.getText().toString().trim();
            contentStr = content.getText().toString().trim();
            if ("".equals(titleStr)) {
                Toast.makeText(AnnouncePublishActivity.this, R.string.announce_title_content_not_null, 1000).show();
            } else if ("".equals(contentStr)) {
                Toast.makeText(AnnouncePublishActivity.this, R.string.announce_title_content_not_null, 1000).show();
            } else {
                // httpPost reads the titleStr and contentStr values set just above.
                httpPost();
            }

        } else if (id == R.id.back_layout) { // 返回按钮
            if (isEmpty()) {
                finish();
            } else {
                showAlertDialog();
            }
        } else if (id == R.id.back_btn) { // 返回按钮
            if (isEmpty()) {
                finish();
            } else {
                showAlertDialog();
            }
        }
    }

    public void httpPost() {
        // The dialog is shown before the network check, so both branches must dismiss it.
        mDialog.show();
        if (!CheckNetUtil.isNetworkAvailable()) {
            mDialog.dismiss();
            Toast.makeText(AnnouncePublishActivity.this, R.string.noti_nonet_text, 1000).show();
        } else {
            Release release = new Release();
            // The full URL is built here from the main mobile base plus ADD_URL instead of going
            // through SnapHttpClient.
            release.createUrl(UrlConstant.getMainMobileUrls()).append(ADD_URL);
            release.putItem("deptId", deptId);
            release.putItem("title", titleStr);
            release.putItem("content", contentStr);
            release.release(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        int code = response.getInt("code");
                        if (code == 0) {
                            // Success closes the form, which returns to the announcement list when
                            // that list started this screen.
                            finish();
                            mDialog.dismiss();
                        } else {
                            // On a nonzero code the form stays open with its text kept, and
                            // onFinish closes the dialog.
                            Toast.makeText(AnnouncePublishActivity.this, R.string.announce_publish_failur, 1000).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable e, String errorResponse) {
                    super.onFailure(e, errorResponse);
                }

                @Override
                public void onStart() {
                    super.onStart();
                }

                @Override
                public void onFinish() {
                    mDialog.dismiss();
                    super.onFinish();
                }
            });
        }
    }

    /**
     * 捕获back事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // A repeat count of 0 makes a held key act only once; returning true consumes the key, so
        // the default back handling never closes the screen without this check.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isEmpty()) {
                finish();
            } else {
                showAlertDialog();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * 确认放弃发布的对话框
     */
    public void showAlertDialog() {

        SnapConfirmDialog confirmDialog = new SnapConfirmDialog(AnnouncePublishActivity.this);
        confirmDialog.setContent(getString(R.string.confirm_cancle_announcement));
        confirmDialog.setTitle(R.string.confirm_tip);

        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirming discards the typed text and closes the screen.
                finish();
                confirmDialog.dismiss();
            }
        });

        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }

    }

    /**
     * 发布框内容为空
     *
     * @return
     */
    public boolean isEmpty() {
        // Besides testing, this overwrites titleStr and contentStr with the current trimmed text.
        // It returns true only when both are empty, so text in either field leads to the
        // confirmation dialog.
        boolean flag = true;
        titleStr = title.getText().toString().trim();
        contentStr = content.getText().toString().trim();
        if ("".equals(titleStr) && "".equals(contentStr)) {
            return flag;
        } else {
            return !flag;
        }
    }
}
