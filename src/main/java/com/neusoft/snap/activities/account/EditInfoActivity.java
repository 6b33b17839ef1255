/*
 * Edits one named profile field and saves it with a single POST. The field name and current value
 * arrive as intent extras; the name picks a title from a fixed map and may switch the input to
 * digits. Saving validates the text for that field, then sends the name and the cleaned value in
 * the edit URL. On a "0" code it returns both as the activity result and finishes. Back and the
 * title bar's left button both go through showBackDialog, which asks for confirmation only when
 * the text has changed.
 */
package com.neusoft.snap.activities.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapToast;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信息修改
 */
public class EditInfoActivity extends NmafFragmentActivity {

    private EditText mEditText;
    private SnapTitleBar mTitleBar;
    private TextView mTipTv;

    private String mFieldName;
    private String mFieldValue;
    /**
     * Maps field names to the titles shown in the title bar; initFieldValueMap fills it before the
     * extras are read.
     */
    private HashMap<String, String> mFieldValueMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);
        initView();
        initListener();
        initData();
    }

    private void initData() {
        initFieldValueMap();

        Intent intent = getIntent();
        mFieldName = intent.getStringExtra("edit_field_name");
        mFieldValue = intent.getStringExtra("edit_field_value");

        // An empty or unknown field name falls back to the generic title "修改".
        if (!TextUtils.isEmpty(mFieldName) && mFieldValueMap.containsKey(mFieldName)) {
            mTitleBar.getTitleView().setText(mFieldValueMap.get(mFieldName));
        } else {
            mTitleBar.getTitleView().setText("修改");
        }
        mEditText.setText(mFieldValue);

        // The tip view is shown only for "introduce".
        int flag = TextUtils.equals(mFieldName, "introduce") ? View.VISIBLE : View.GONE;
        mTipTv.setVisibility(flag);

        if (TextUtils.equals(mFieldName, "mobilephone") || TextUtils.equals(mFieldName, "fax")) {
            // Phone and fax get a numeric keyboard and a 20-character limit; setFilters replaces
            // any filters set by the layout.
            mEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        }
    }

    /**
     * 初始化属性值和属性名的映射关系
     */
    private void initFieldValueMap() {
        mFieldValueMap.put("name", "用户名");
        mFieldValueMap.put("mobilephone", "手机号");
        mFieldValueMap.put("introduce", "业务特长");
        mFieldValueMap.put("telephone", "工作电话");
        mFieldValueMap.put("email", "电子邮件");
        mFieldValueMap.put("gender", "性别");
        mFieldValueMap.put("workPlace", "工作地点");
        mFieldValueMap.put("fax", "传真");
        mFieldValueMap.put("company", "公司");
        mFieldValueMap.put("pos", "职位");
    }

    private void initListener() {
        mTitleBar.getLeftLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBackDialog();

            }
        });

        mTitleBar.getRightLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendUpdateFieldRequest();
            }
        });
    }

    /**
     * 显示返回对话框
     */
    private void showBackDialog() {
        // A null original value is compared as "", so an unchanged empty field exits without a
        // dialog, while any difference asks first.
        if (!TextUtils.equals(mFieldValue == null ? "" : mFieldValue, mEditText.getText())) {
            final SnapConfirmDialog dialog = new SnapConfirmDialog(this);
            dialog.setTitle("有尚未保存的信息，是否继续退出");
            dialog.setCancelButtonText("取消");
            dialog.setOkButtonText("退出");
            dialog.setOkButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            // Cancelling only closes the dialog and keeps the editor open.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }

    /**
     * 发送更新字段的请求
     */
    private void sendUpdateFieldRequest() {
        // Line breaks are removed here and the value is trimmed before it is sent. The checks
        // below use the trimmed text, which keeps line breaks.
        final String editValue = mEditText.getText().toString().replaceAll("\\n", "").trim();
        // Telephone may be saved empty, but every other field needs non-empty text; the 120 limit
        // that follows counts characters of the cleaned value.
        if (TextUtils.isEmpty(editValue) && !mFieldName.equals("telephone")) {
            SnapToast.showToast(this, "请输入内容");
        } else if (editValue.length() > 120) {
            SnapToast.showToast(this, "输入不能超过120个汉字");
        } else {
            // Format checks run on txt while editValue is sent; for example "a\nb" is checked as
            // "a\nb" but sent as "ab".
            String txt = mEditText.getText().toString().trim();

            if (mFieldName.equals("mobilephone")) {
                if (!PingAnUtils.isMobileNO(txt)) {
                    SnapToast.showToast(this, "手机号码输入不正确,请重新输入");
                    return;
                }
            } else if (mFieldName.equals("email")) {
                // Emails of 40 characters or more are refused before the format check, so 39 is
                // the longest accepted.
                if (txt.length() >= 40) {
                    SnapToast.showToast(this, "邮箱输入过长,请重新输入");
                    return;
                }
                if (!PingAnUtils.checkEmail(txt)) {
                    SnapToast.showToast(this, "邮箱输入不正确,请重新输入");
                    return;
                }
            } else if (mFieldName.equals("telephone")) {
                // An empty telephone skips the format check, which lets the field be cleared.
                if (txt.length() > 0 && !PingAnUtils.isPhone(txt)) {
                    SnapToast.showToast(this, "工作电话输入不正确,请重新输入");
                    return;
                }
            }

            if (CheckNetUtil.isNetworkAvailable()) {
                Log.e("上传的数据", "mFieldName:" + mFieldName + "  editValue:" + editValue);
                // The field name and value travel in the URL built by getEditInfoUrl, and the POST
                // body is null.
                ImHelper.getImHttpClient().post(UrlConstant.getEditInfoUrl(mFieldName, editValue), null, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Only code "0" returns a result. Any other code leaves the screen
                            // open with no message, and a missing code is only printed.
                            if (TextUtils.equals("0", response.getString("code"))) {
                                Intent intent = new Intent();
                                intent.putExtra("edit_field_value", editValue);
                                intent.putExtra("edit_field_name", mFieldName);
                                Log.e("返回的数据", "mFieldName:" + mFieldName + "  editValue:" + editValue);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Every request failure shows the same no-network text.
                        SnapToast.showToast(EditInfoActivity.this, getResources().getString(R.string.noti_nonet_text));
                    }
                });
            } else {
                SnapToast.showToast(this, getResources().getString(R.string.noti_nonet_text));
            }
        }
    }

    private void initView() {
        mTitleBar = (SnapTitleBar) findViewById(R.id.edit_info_title_bar);
        mEditText = (EditText) findViewById(R.id.edit_info_et);

        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        // The prefilled text is selected in full when the field takes focus, so typing replaces
        // it.
        mEditText.setSelectAllOnFocus(true);
        mEditText.requestFocus();

        mTipTv = (TextView) findViewById(R.id.edit_info_tip);
    }

    @Override
    public void onBackPressed() {
        showBackDialog();
    }
}
