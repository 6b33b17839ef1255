/*
 * Lets the user edit one text field of a group in a single edit box and posts the new value to the
 * server. The value is returned to the calling screen through the activity result. The caller
 * supplies the group id, the field's position and the current text as intent extras, and saveInfo
 * is invoked with a View argument. The two helpers near the end copy personal-info fields from
 * index 9 onward into a request, putting the edited value at the matching index and the current
 * user's stored value everywhere else.
 */
package com.neusoft.snap.activities.account;

import android.app.Activity;
import android.content.Context;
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
import com.neusoft.snap.adapters.GroupDetailedInfoAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.GroupVOToList;
import com.neusoft.snap.utils.PersonalInfoVOToList;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.utils.textclick.TextInputListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改群信息页面
 */
public class GroupChangeDetailedInfo extends NmafFragmentActivity {
    /** The itemPosition: 待修改的详细信息在list集合中的位置. */
    private int itemPosition = -1;
    private TextView editInfoTitle;//待修改项
    private EditText nowInfo;//待修改信息
    private TextView showSize;
    private RelativeLayout progressBar;//进度条

    private String groupId;//群id
    /**群描述和群公告两项单独记录其item值*/
    private String[] items = {"description", "announcement"};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_detailed_info);
        // init looks up views in the layout just inflated, so it must run after setContentView.
        init();
    }

    /**
     * 初始化页面控件和传入的数据
     */
    public void init() {
        editInfoTitle = (TextView) findViewById(R.id.edit_info_title);
        Intent intent = getIntent();
        groupId = intent.getStringExtra("groupId");
        // -1 marks a missing extra; the title then keeps its layout text, but saveInfo still reads
        // this value.
        this.itemPosition = intent.getIntExtra("itemposition", -1);
        if (-1 != this.itemPosition) {
            // itemPosition大于2时标题取itemHasBtn中下标为2的项
            editInfoTitle.setText(GroupDetailedInfoAdapter.itemHasBtn[
                                          this.itemPosition > 2 ? 2 : this.itemPosition]);
        }
        nowInfo = (EditText) findViewById(R.id.nowinfo);
        showSize = (TextView) findViewById(R.id.changeinfoshowsize);
        // Attached before setText, so the preloaded content also passes through the listener,
        // which is built with the field, 140 and the size label.
        nowInfo.addTextChangedListener(new TextInputListener(this.nowInfo, 140, this.showSize));
        // A missing content extra becomes an empty box instead of null text.
        nowInfo.setText((null == intent.getStringExtra("content")) ? "" : intent.getStringExtra("content"));
        Editable b = nowInfo.getText();
        // Puts the cursor after the last character so typing continues the existing text.
        Selection.setSelection(b, b.length());
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
    }

    /**
     * Save info.
     * @param v the v
     */
    public void saveInfo(View v){
        // Offline, only an alert is shown: nothing is sent and the screen stays open.
        if(!CheckNetUtil.isNetworkAvailable()){
            Utils.showAlertDialog(this, this.getResources().getString(R.string.loginnonet));
        }else{
            //收起键盘
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null){
                imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            //修改的信息
            final String value = nowInfo.getText().toString();
            //修改群详细信息
            Release release = new Release();
            // Example: itemPosition 1 gives group/description/edit and itemPosition 4 gives
            // group/announcement/edit. Any other position leaves the middle segment empty.
            release.createUrl(UrlConstant.getMainMobileUrls()).append("group/").append(itemPosition == 1 ? items[0] : itemPosition == 4 ? items[1] : "").append("/edit");
            // 设置上传的数据
            release.putItem((itemPosition == 1 ? items[0] : itemPosition == 4 ? items[1] : ""), value);
            release.putItem("groupId", groupId);
            release.release(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, JSONObject response) {
                    try {
                        // Only code 0 counts as success; any other code keeps the screen open with
                        // an alert.
                        if(response.getInt("code") == 0) {
                            Intent dataIntent = new Intent();
                            // GroupVOToList.items is indexed by the same position, so the caller
                            // learns which field changed along with its new value.
                            dataIntent.putExtra("changeflag", GroupVOToList.items[itemPosition]);
                            dataIntent.putExtra("changevalue", value);
                            GroupChangeDetailedInfo.this.setResult(Activity.RESULT_OK, dataIntent);
                            // The result is set before finishing so the caller receives it.
                            exit(null);
                        } else {
                            Utils.showAlertDialog(GroupChangeDetailedInfo.this, getString(R.string.changeunsuccess));
                        }
                    } catch (JSONException e) {
                        // A response without an integer code sets no result and shows no alert;
                        // the screen stays open.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable arg0, String arg1) {
                    Utils.showAlertDialog(GroupChangeDetailedInfo.this, getString(R.string.changeunsuccess));
                }

                @Override
                public void onFinish() {
                    if (progressBar != null) {
                        // Hides the progress bar that saveInfo showed before sending.
                        progressBar.setVisibility(View.INVISIBLE);
                    }
                }
            });
        }
    }

    /**
     * 用于为请求个人信息提交的参数赋值
     * @param release 提交需要的Release对象
     * @param itemposition 位置变量
     * @param value 值变量，需要修改的 具体对应信息
     * */
    public void setRequestParamsValue(Release release, int itemposition, String value){
        // Starts at index 9, so only the later personal-info fields are sent. Example: with
        // itemposition 10, key 10 gets value and keys 9, 11 and up get the stored profile values;
        // with itemposition below 9, every key gets its stored value.
        for (int i = 9; i < PersonalInfoVOToList.items.length; i++) {
            if (itemposition == i) {
                release.putItem(PersonalInfoVOToList.items[i], value);
            } else {
                release.putItem(PersonalInfoVOToList.items[i],
                        PersonalInfoVOToList.getValue(PersonalInfoVOToList.items[i],
                                UserProfileManager.getInstance().getCurrentUserInfo()));
            }
        }

    }

    /**
     * 请求用于提交的参数赋值
     * @param p 提交RequestParams对象
     * @param itemposition 位置变量
     * @param value 值变量，需要修改的 具体对应信息
     * @return RequestParams
     * */
    public RequestParams setJsonParamsValue(RequestParams p, int itemposition, String value){
        for (int i = 9; i < PersonalInfoVOToList.items.length; i++) {
            if (itemposition == i) {
                p.put(PersonalInfoVOToList.items[i], value);
            } else {
                p.put(PersonalInfoVOToList.items[i],
                        PersonalInfoVOToList.getValue(PersonalInfoVOToList.items[i],
                                UserProfileManager.getInstance().getCurrentUserInfo()));
            }
        }
        // Returns the same object that was passed in, now filled.
        return p;
    }

    /**
     * Exit.
     *
     * @param v the v
     */
    public void exit(View v) {
        // The View argument is ignored, so saveInfo can call this with null.
        finish();
    }

}
