/*
 * Lets the user rename an IM discussion group and reacts to server-pushed changes to that group
 * while the screen is open. onCreate must call init before initData, because initData fills the
 * EditText and hides the finish button that init looks up. The group change handler is registered
 * after initData, so its topic filter uses the group id from the intent. A save posts the new name
 * to the IM server; its success callback goes through mHandler, which records the name and
 * forwards it to a second server, and pushed events for the group become notice text shown the
 * same way.
 */
package com.neusoft.snap.activities.im;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import org.json.JSONObject;

public class RenameGroupActivity extends NmafFragmentActivity {

    private TextView goBack;

    private TextView finishBtn;

    private EditText et;

    private Button buttonClear;

    private TextView tvGroupName;

    private SnapConfirmDialog confirmDialog;

    private Dialog dialog;

    private ImProvider provider = ImProvider.getInstance();

    /**
     * Replaced in initData by the intent's "groupId" extra; if that extra is absent,
     * getStringExtra leaves it null.
     */
    private String groupId = "";

    /**
     * Starts as the intent's "groupName" extra and is overwritten with the new name once the IM
     * server accepts a rename (code 1).
     */
    private String groupName = "";

    private ImProvider imProvider;

    /**
     * Set to true by the text watcher on every change, including the programmatic setText in
     * initData.
     */
    private boolean beEdit = false;

    /**
     * Created while the activity is constructed, so it is bound to the main looper; UI work from
     * network and IM callbacks is routed through it by the what codes below.
     */
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Code 1 means the IM server accepted a rename: msg.obj carries the new name,
                // which must be stored before the follow-up request reads groupName.
                case 1:
                    groupName = (String) msg.obj;
                    updatePinganGroup();
                    showExitDialog();
                    break;
                // Codes 2 and 3 open the same confirmation dialog, and the boolean decides whether
                // OK saves the edited name or closes the screen.
                case 2:
                    showConfimDialog("确定更改群组名称吗？", true);
                    break;
                case 3:
                    showConfimDialog("确定退出修改吗？", false);
                    break;
                // Code 4 is sent by the text watcher on each edit, so the finish button only
                // appears once the text changes.
                case 4:
                    finishBtn.setVisibility(View.VISIBLE);
                    break;
                // Code 5 carries a ready-made notice string from groupChangeHandler.
                case 5:
                    String contentText = (String) msg.obj;
                    showGroupChangeInfoDialog(contentText);
                    break;
            }
        }
    };

    /**
     * Receives IM pushes and turns events for this group into notice text, then hands that text to
     * mHandler as code 5 instead of touching the UI from the callback.
     */
    private IMessageHandler groupChangeHandler = new IMessageHandler() {

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
            // Only events whose destination equals the group change topic plus this group's id are
            // handled; for example, with id g1 the destination must be the topic string followed
            // by g1.
            if (message.getDestination().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
                String type = message.getData().getType();
                String value = message.getData().getValue();
                if (type.equals("dissolved")) {
                    String contentText = getString(R.string.title_group_dissolved);
                    Message msg = RenameGroupActivity.this.mHandler.obtainMessage(5, contentText);
                    RenameGroupActivity.this.mHandler.sendMessage(msg);
                } else if (type.equals("user")) {
                    String contentText;
                    if (NMafStringUtils.isEmpty(value)) {
                        contentText = getString(R.string.title_group_member_changed);
                    } else {
                        if (ContactUtils.isCurrentLoginedUser(value)) {
                            contentText = getString(R.string.title_group_removed);
                        } else {
                            contentText = getString(R.string.title_group_member_changed);
                        }
                    }
                    Message msg = RenameGroupActivity.this.mHandler.obtainMessage(5, contentText);
                    RenameGroupActivity.this.mHandler.sendMessage(msg);
                } else if (type.equals("name")) {
                    if (!value.isEmpty()) {
                        String contentText = getString(R.string.title_gruop_name_changed);
                        Message msg = RenameGroupActivity.this.mHandler.obtainMessage(5, contentText);
                        RenameGroupActivity.this.mHandler.sendMessage(msg);
                    }
                }
            }
        }

        @Override
        public void handlMessage(String message) {
        }

        // Returns the same topic-plus-id string that the filter above matches, so it depends on
        // groupId having been set.
        @Override
        public String unSub() {
            return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_group);
        // init must run first, because initData writes to et and finishBtn, which init assigns.
        init();
        initData();
        imProvider = ImProvider.getInstance();
        // Registered only after initData has set groupId; onDestroy removes it.
        imProvider.addHandler(groupChangeHandler);
    }

    /**
     * Forwards the renamed group to a second server by group id; the response is only logged, and
     * the user never sees its outcome.
     */
    private void updatePinganGroup() {
        RequestParams params = new RequestParams();
        params.put("groupid", groupId);
        // Sends the name that the accepted IM request carried, as it was sent there.
        params.put("groupName", groupName);
        SnapHttpClient.pinganpost(PingAnUtils.Url_PingAn + "AdInfo/adInfo/changeGroupName", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                super.onSuccess(response);
                Log.e("返回的数据", response.toString());
            }
        });
    }

    /**
     * Finds the views and wires the listeners; the finish button posts the name directly, without
     * going through the confirmation dialog.
     */
    public void init() {
        et = findViewById(R.id.groupname);
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for programmatic changes too, so initData's setText also queues code 4,
                // which initData then removes.
                beEdit = true;
                RenameGroupActivity.this.mHandler.sendEmptyMessage(4);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        tvGroupName = findViewById(R.id.edit_info_title);
        finishBtn = findViewById(R.id.finishbtn);
        goBack = findViewById(R.id.goBack);
        buttonClear = (Button) findViewById(R.id.button_clear);
        buttonClear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing also counts as an edit, so the finish button appears; the finish button
                // then refuses to save the empty name.
                RenameGroupActivity.this.et.setText("");
            }
        });

        goBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        finishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String text = RenameGroupActivity.this.et
                        .getText().toString();
                // An empty field is rejected with a toast, and nothing is sent.
                if (text == null || text.isEmpty()) {
                    Toast.makeText(RenameGroupActivity.this, "请填写群组名称", Toast.LENGTH_SHORT).show();
                } else {
                    // Captured as final so the async success callback passes on the exact text
                    // that was posted, even if the field changes while the request is pending.
                    final String newGroupName = RenameGroupActivity.this.et.getText().toString();
                    RequestParams param = new RequestParams();
                    param.put("discussionGroupId", groupId);
                    param.put("discussionGroupName", newGroupName);
                    // The IM server reads the id and name under the discussionGroup keys; on
                    // success, code 1 also triggers the second-server update.
                    String url = UrlConstant.getImUrl() + "group/edit/name";
                    ImHelper.getImHttpClient().post(SnapApplication.getApplication(), url, param,
                            new JsonHttpResponseHandler() {

                                @Override
                                public void onSuccess(JSONObject response) {
                                    super.onSuccess(response);
                                    Log.i("snap_im", "update_group_name:" + response);
                                    RenameGroupActivity.this.mHandler.obtainMessage(1, newGroupName).sendToTarget();
                                }

                                // On failure the old groupName stays and only a toast is shown.
                                @Override
                                public void onFailure(Throwable error, String content) {
                                    super.onFailure(error, content);
                                    SnapToast.showToast(RenameGroupActivity.this, "修改群组名称失败");
                                }
                            }
                    );
                }
            }
        });
    }

    private void initData() {
        groupId = getIntent().getStringExtra("groupId");
        groupName = getIntent().getStringExtra("groupName");
        et.setText(groupName);
        // The setText above made the watcher queue code 4; removing it here, before the looper
        // runs it, keeps the finish button hidden until the user edits.
        mHandler.removeMessages(4);
        finishBtn.setVisibility(View.INVISIBLE);
    }

    private void showExitDialog() {
    }

    /**
     * Builds a fresh confirmation dialog on each call; with save true, OK repeats the rename
     * request, and with save false it closes the screen.
     */
    private void showConfimDialog(String confirm, final boolean save) {
        confirmDialog = new SnapConfirmDialog(this);
        confirmDialog.setContent(confirm);
        confirmDialog.setTitle(R.string.confirm_tip);
        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                if (save) {
                    // Reads the field when OK is pressed, not when the dialog opened, and then
                    // follows the same success path to code 1.
                    final String newGroupName = RenameGroupActivity.this.et.getText().toString();
                    RequestParams param = new RequestParams();
                    param.put("discussionGroupId", groupId);
                    param.put("discussionGroupName", newGroupName);
                    String url = UrlConstant.getImUrl() + "group/edit/name";
                    ImHelper.getImHttpClient().post(SnapApplication.getApplication(), url, param, new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject response) {
                            super.onSuccess(response);
                            Log.i("snap_im", "update_group_name:" + response);
                            RenameGroupActivity.this.mHandler.obtainMessage(1, newGroupName).sendToTarget();
                        }
                    });
                } else {
                    finish();
                }
            }
        });
        if (!confirmDialog.isShowing()) {
            confirmDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the superclass teardown so that no further group pushes reach this
        // activity's handler.
        imProvider.removeHandler(groupChangeHandler);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen at once, discarding unsaved edits without the code 3
        // confirmation.
        finish();
    }
}
