/*
 * Lets the user edit one text field of the current user's profile and save it to the server. The
 * field is chosen by the "itemposition" extra, and the editor is prefilled from "content".
 * saveInfo posts to "userprofile/edit" with every profile item from index 9 onward. The edited
 * text goes in its own slot and the current user's stored values fill the others, so the whole
 * group is sent at once. On a reply code of 0 it returns the field name and new value as the
 * activity result and finishes.
 */
package com.neusoft.snap.activities.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.DetailedInfoAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.PersonalInfoVOToList;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.utils.textclick.TextInputListener;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDetailedInfo extends NmafFragmentActivity {

    private EditText nowInfo;
    private TextView showSize;
    private RelativeLayout progressBar;
    /**
     * Index into PersonalInfoVOToList.items; init overwrites the -1 with the extra, which defaults
     * to 0 when absent.
     */
    private int itemPosition = -1;
    private TextView editInfoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_detailed_info);
        init();
    }

    public void init() {
        editInfoTitle = (TextView) findViewById(R.id.edit_info_title);
        Intent intent = getIntent();
        itemPosition = intent.getIntExtra("itemposition", 0);
        // Position 0 keeps the layout's own title; any other position is mapped to itemHasBtn by
        // subtracting 9, so position 9 reads entry 0 and position 11 reads entry 2.
        if (itemPosition != 0) {
            editInfoTitle.setText(DetailedInfoAdapter.itemHasBtn[itemPosition - 9]);
        }

        nowInfo = (EditText) findViewById(R.id.nowinfo);
        showSize = (TextView) findViewById(R.id.changeinfoshowsize);
        // The listener is given the limit 140 and the counter view showSize.
        nowInfo.addTextChangedListener(new TextInputListener(nowInfo, 140, showSize));
        // A missing content extra prefills an empty string rather than null.
        nowInfo.setText(intent.getStringExtra("content") == null ? "" : intent
                .getStringExtra("content"));
        // 将光标定位到最后
        Editable etext = nowInfo.getText();
        Selection.setSelection(etext, etext.length());

        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

    }

    /**
     * 按钮操作触发事件
     *
     * @param v
     */
    public void saveInfo(View v) {
        // Without a network nothing is sent and only an alert is shown.
        if (CheckNetUtil.isNetworkAvailable()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindow().getDecorView()
                        .getWindowToken(), 0);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

            // The text is read once into a final local, so the callback returns exactly the value
            // that was sent.
            final String value = nowInfo.getText().toString();

            Release release = new Release();
            release.createUrl(UrlConstant.getMainMobileUrls()).append(
                    "userprofile/edit");
            setRequestParamsValue(release, itemPosition, value);
            release.release(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // Only code 0 counts as saved; any other code shows the failure alert and
                        // keeps the screen open. A reply with no "code" throws JSONException,
                        // which is only printed, so neither a result nor an alert appears.
                        if (response.getInt("code") == 0) {
                            Intent it = new Intent();
                            it.putExtra("changeflag",
                                    PersonalInfoVOToList.items[itemPosition]);
                            it.putExtra("changevalue", value);
                            // changeflag names the edited field from
                            // PersonalInfoVOToList.items.
                            setResult(RESULT_OK, it);

                            exit(null);

                        } else {
                            Utils.showAlertDialog(
                                    ChangeDetailedInfo.this,
                                    getString(
                                            R.string.changeunsuccess));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error, String content) {
                    Utils.showAlertDialog(ChangeDetailedInfo.this,
                            getString(R.string.changeunsuccess));
                }

                @Override
                public void onFinish() {
                    // onFinish hides the overlay after success and failure alike.
                    if (progressBar != null) {
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }

            });
        } else {
            Utils.showAlertDialog(this,
                    getResources().getString(R.string.loginnonet));
        }
    }

    /**
     * Fills the request with items[9] up to the last item, using value only where itemposition
     * equals that index. For example, position 10 gives items[10] the new value, while items[9],
     * items[11] and later take the current user's values from getValue.
     */
    public void setRequestParamsValue(Release release, int itemposition,
                                      String value) {

        for (int i = 9; i < PersonalInfoVOToList.items.length; i++) {

            if (itemposition == i) {
                release.putItem(PersonalInfoVOToList.items[i], value);
            } else {
                release.putItem(
                        PersonalInfoVOToList.items[i],
                        PersonalInfoVOToList.getValue(
                                PersonalInfoVOToList.items[i],
                                UserProfileManager.getInstance().getCurrentUserInfo()));
            }
        }
    }

    /**
     * Builds the same set of items as setRequestParamsValue but into a RequestParams, and returns
     * that same object after the puts.
     */
    public RequestParams setJsonParamsValue(RequestParams params,
                                            int itemposition, String value) {
        for (int i = 9; i < PersonalInfoVOToList.items.length; i++) {

            if (itemposition == i) {
                params.put(PersonalInfoVOToList.items[i], value);
            } else {
                params.put(
                        PersonalInfoVOToList.items[i],
                        PersonalInfoVOToList.getValue(
                                PersonalInfoVOToList.items[i],
                                UserProfileManager.getInstance().getCurrentUserInfo()));
            }
        }
        return params;
    }

    /**
     * 按钮操作触发事件
     *
     * @param v
     */
    public void exit(View v) {
        finish();
    }
}
