/*
 * Lets the user type a folder name and create it in the current folder, on the personal pan or the
 * group pan. On the group pan the folder belongs to a group chat or to a one-to-one chat. UI steps
 * go through mHandler: typing shows the finish button, and a non-empty name on finish opens a
 * confirm dialog. Its OK button sends the create request. The reply is handled on both pans; a
 * success notifies through PanUtils and closes the screen.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CreateFolderActivity extends NmafFragmentActivity {

    private Button buttonClear;

    private TextView goBack;

    private EditText et;

    private TextView finishBtn;

    private SnapConfirmDialog confirmDialog;

    /**
     * Message codes handled by MyHandler: open the confirm dialog, finish after success, and show
     * the finish button.
     */
    private static final int MSG_CONFIRM_CREATE = 0;
    private static final int MSG_CREATE_SUCCESS = 1;
    private static final int MSG_TEXT_CHANGED = 2;

    /**
     * Relative path passed to both SnapHttpClient.getPan and getPanGroup.
     */
    private String createUrl = "createdir";

    /**
     * This default is replaced in onCreate by the intent extra, which is null when the caller
     * omits it.
     */
    private String parentId = "0";

    /**
     * When it is neither PERSONAL_PAN nor GROUP_PAN, OK sends no request.
     */
    private String panType;

    private String groupId;

    private String targetUserId;

    private String personalId;

    /**
     * On the group pan, "group" sends groupId and "user" sends the two user ids. Any other value
     * sends the group request with no parameters.
     */
    private String msgType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_folder);
        // All ids come from the launching intent and must be read before initView wires up the
        // listeners that use them.
        parentId = getIntent().getStringExtra(PanUtils.CURRENT_PATH_ID);
        panType = getIntent().getStringExtra(PanUtils.PAN_TYPE);
        msgType = getIntent().getStringExtra(PanUtils.MESSAGE_TYPE);
        groupId = getIntent().getStringExtra(PanUtils.GROUP_ID);
        personalId = getIntent().getStringExtra(PanUtils.PERSONAL_ID);
        targetUserId = getIntent().getStringExtra(PanUtils.TARGETUSER_ID);
        initView();

    }

    public void initView() {
        goBack = (TextView) findViewById(R.id.goBack);
        et = (EditText) findViewById(R.id.foldername);
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every edit, including clearing the field, shows the finish button; nothing here
                // hides it again.
                mHandler.sendEmptyMessage(MSG_TEXT_CHANGED);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        finishBtn = (TextView) findViewById(R.id.finishbtn);
        buttonClear = (Button) findViewById(R.id.button_clear);
        // 点击"x"清除所输内容
        buttonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et.setText("");
            }
        });

        // 返回按钮事件处理
        goBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreateFolderActivity.this.finish();
            }
        });

        // 完成按钮事件处理
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String FolderName = et.getText().toString();
                // getText().toString() gives an empty string for an empty field. Whitespace-only
                // names pass this check.
                if (FolderName == null || FolderName.isEmpty()) {
                    SnapToast.showToast(CreateFolderActivity.this, "请输入文件夹名称");
                } else {
                    mHandler.sendEmptyMessage(MSG_CONFIRM_CREATE);
                }
            }
        });
    }

    // 创建确认对话框
    private void showConfimDialog(String confirm, final boolean isSave) {
        // A new dialog is built on each call and stored so that the OK listener can dismiss it.
        confirmDialog = new SnapConfirmDialog(this);
        confirmDialog.setContent(confirm);
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // The name is read again when OK is pressed, so edits made while the dialog is
                // open are used.
                String newFolderName = et.getText().toString();
                RequestParams param = new RequestParams();
                // Both pans count only errcode "0" as success and show errmsg otherwise.
                JsonHttpResponseHandler reply = new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject mjson) {
                        super.onSuccess(mjson);

                        String errcode = MyJsonUtils.getString(mjson, "errcode");
                        String errmsg = MyJsonUtils.getString(mjson, "errmsg");
                        // Any errcode other than "0" shows errmsg as a toast, and the screen stays
                        // open.
                        if (errcode.equals("0")) {
                            mHandler.sendEmptyMessage(MSG_CREATE_SUCCESS);
                        } else {
                            SnapToast.showToast(CreateFolderActivity.this, errmsg);

                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        super.onFailure(error, content);
                        SnapToast.showToast(CreateFolderActivity.this, "创建失败");
                    }
                };
                if (panType.equals(PanUtils.PERSONAL_PAN)) {
                    // The single-argument URLEncoder.encode uses the platform's default charset.
                    param.put("dirName", URLEncoder.encode(newFolderName));
                    param.put("parentId", parentId);
                    SnapHttpClient.getPan(createUrl, param, reply);
                } else if (panType.equals(PanUtils.GROUP_PAN)) {
                    if (msgType.equals("group")) {
                        param.put("dirName", URLEncoder.encode(newFolderName));
                        param.put("parentId", parentId);
                        param.put("groupId", groupId);
                    } else if (msgType.equals("user")) {
                        param.put("dirName", URLEncoder.encode(newFolderName));
                        param.put("parentId", parentId);
                        param.put("user1", personalId);
                        param.put("user2", targetUserId);
                    }
                    SnapHttpClient.getPanGroup(createUrl, param, reply);
                }
            }
        });
        confirmDialog.show();
    }

    /**
     * Every UI step goes through this handler instead of calling the activity directly.
     */
    Handler mHandler = new MyHandler(this);

    /**
     * 利用静态内部类防止内存泄漏
     */
    static class MyHandler extends Handler {
        /**
         * A weak reference lets the activity be collected while messages are still queued.
         */
        WeakReference<CreateFolderActivity> instance;

        public MyHandler(CreateFolderActivity activity) {
            this.instance = new WeakReference<CreateFolderActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CreateFolderActivity ins = instance.get();
            // Messages that arrive after the activity has been collected are dropped.
            if (ins != null) {
                switch (msg.what) {
                    case MSG_CONFIRM_CREATE: {
                        ins.showConfimDialog(ins.getString(R.string.confirm_create_folder), true);
                        break;
                    }
                    case MSG_CREATE_SUCCESS: {
                        // PanUtils is notified of the new folder before this screen closes.
                        PanUtils.sendCreateFolderSuccessMsg();
                        ins.finish();
                        break;
                    }
                    case MSG_TEXT_CHANGED: {
                        ins.finishBtn.setVisibility(View.VISIBLE);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }

    }

}
