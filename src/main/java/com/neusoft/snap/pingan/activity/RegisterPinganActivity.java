/*
 * Runs a company registration form that collects company name, organisation or credit code, mobile
 * number, SMS code, the password twice and agreement consent. The get-code button posts the phone
 * number to SendMessageUrl. On a success code, sendMessage creates a Timer and RunTimer starts a
 * 90-second countdown: a background TimerTask decrements time and posts to TimeHandler, which
 * updates the button on the main thread and clears the flags and the timer at zero. The commit
 * button checks every field in order and calls commitData, which posts the form to CommitUrl. The
 * flags isGetTest, isRequestPhone and isCommit are shared by these callbacks to block repeat
 * requests.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.views.RSAUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.tendcloud.tenddata.TCAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so onClick switches on the view id to handle the
 * get-code, agreement and commit buttons.
 */
public class RegisterPinganActivity extends NmafFragmentActivity implements View.OnClickListener {
    /**
     * 注册界面：
     * 公司名称-CompanyName,公司代码-CompanyNum,手机号-Phone,手机验证码-PhoneTest,密码-Password,
     * 重新输入密码-RePassword,是否同意协议-CheckAgree,协议-Agreement,提交-Commit
     * 获取验证码-GetPhoneTest
     */
    private EditText CompanyName,CompanyNum,Phone,PhoneTest,Password,RePassword;
    private CheckBox CheckAgree;
    private TextView Agreement;
    private Button Commit;
    private TextView GetPhoneTest;
    /**
     * Popup that shows the agreement layout; its refuse and agree buttons set CheckAgree.
     */
    private PopupWindow popAgree;
    private View popView;
    private View mView;
    /**
     * Both URLs are built from UrlConstant.getMainUrls() when the activity instance is created.
     */
    private String CommitUrl = UrlConstant.getMainUrls() + "register/new_reg/outside";
    private String SendMessageUrl = UrlConstant.getMainUrls()+"register/sendPhoneCode.ajax";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_register);
        initView();
        // initPop runs after initView because the popup's buttons change CheckAgree, which
        // initView assigns.
        initPop();
    }
    private void initView(){
        // mView is a separate inflation of the same layout. It is never attached to a window;
        // its fields are not the ones the user edits.
        mView = LayoutInflater.from(this).inflate(R.layout.pingan_activity_register,null);
        ((TextView)findViewById(R.id.pingan_head_tittle)).setText("注册");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        CompanyName = (EditText)findViewById(R.id.pingan_act_register_company_name);
        CompanyNum = (EditText)findViewById(R.id.pingan_act_register_company_num);
        Phone = (EditText)findViewById(R.id.pingan_act_register_phone);
        GetPhoneTest = (TextView)findViewById(R.id.pingan_act_register_get_phone_test);
        PhoneTest   =  (EditText)findViewById(R.id.pingan_act_register_phone_test);
        Password    =  (EditText)findViewById(R.id.pingan_act_register_password);
        RePassword  =  (EditText)findViewById(R.id.pingan_act_register_re_password);
        CheckAgree  =  (CheckBox)findViewById(R.id.pingan_act_register_check_box);
        Agreement   =  (TextView)findViewById(R.id.pingan_act_register_agreement);
        Commit      =  (Button)findViewById(R.id.pingan_act_register_commit);

        // A text class with the password variation masks what is typed in both password fields.
        Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        RePassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        GetPhoneTest.setOnClickListener(this);
        Commit.setOnClickListener(this);
        Agreement.setOnClickListener(this);
        RePassword.setOnClickListener(this);
    }

    private void initPop(){
        popView = getLayoutInflater().inflate(R.layout.pingan_activity_agreement,null);
        // The popup is sized to its content and created focusable. The dismiss listener set next
        // removes the dimming that is applied when the popup is shown.
        popAgree = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setPopWindowDismiss(popAgree);
        TextView refuse = (TextView)popView.findViewById(R.id.pingan_act_agree_refuse);
        TextView agree = (TextView)popView.findViewById(R.id.pingan_act_agree_agree);
        // Refusing unchecks the consent box. dismiss() also fires the dismiss listener, which
        // restores the window alpha.
        refuse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popAgree.dismiss();
                CheckAgree.setChecked(false);
            }
        });
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popAgree.dismiss();
                CheckAgree.setChecked(true);
            }
        });
    }

    /**
     * Sets the whole window's alpha to 0.4 while the agreement popup is shown and back to 1.0
     * afterwards. onClick passes true, and the dismiss listener passes false, so both the refuse
     * and agree buttons restore full opacity.
     */
    private void changeBgColor(boolean pop){
        WindowManager.LayoutParams lp =  getWindow().getAttributes();
        if (pop) {
            lp.alpha = 0.4f;
            getWindow().setAttributes(lp);
        } else {
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
        }
    }

    /**
     * True while the countdown shows seconds left; onClick sends no new code request while it is
     * set.
     */
    private boolean isGetTest = false;
    /**
     * Set by sendMessage as soon as a request starts, and cleared on failure, on a non-success
     * code or when the countdown reaches zero.
     */
    private boolean isRequestPhone = false;
    /**
     * True while a registration post is pending, so repeated commit taps send nothing.
     */
    private boolean isCommit = false;
    /**
     * Seconds left in the countdown; sendMessage resets it to 90 after each successful code
     * request.
     */
    private int time = 90;
    private Timer timer;
    private TimerTask task;
    /**
     * The Handler is created with the activity on the main thread, so handleMessage runs there and
     * can change views. The TimerTask runs on the Timer's own thread and only posts messages.
     */
    private Handler TimeHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // The message that takes time from 1 to 0 lands in the else branch, which
                    // restores the button text and colour and releases the task and timer.
                    if (time>0){
                        Log.e("点击获取验证码","获取时间："+time);
                        isGetTest = true;
                        GetPhoneTest.setText("再次获取"+time+"秒");
                    }else {
                        isGetTest = false;
                        isRequestPhone = false;
                        GetPhoneTest.setText("获取验证码");
                        GetPhoneTest.setBackgroundColor(getResources().getColor(R.color.pingan_orange));
                        if (task!=null) {
                            task.cancel();
                            task = null;
                        }
                        // A cancelled java.util.Timer cannot schedule again, so it is dropped
                        // here, and sendMessage creates a new one on the next successful request.
                        if (timer!=null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Requires timer to be non-null, which sendMessage ensures just before calling this. The task
     * runs with no delay and then every 1000 ms. For example, with time at 90 the first run leaves
     * 89 and shows "再次获取89秒". After 89 more runs time reaches 0, and any later runs post nothing.
     */
    public void RunTimer(){
        task = new TimerTask() {
            @Override
            public void run() {
                // Checking before decrementing keeps time from going below zero.
                if (time>0) {
                    time--;
                    Message msg = TimeHandler.obtainMessage();
                    msg.what = 1;
                    TimeHandler.sendMessage(msg);
                }
            }
        };
        timer.schedule(task,0,1000);
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.pingan_act_register_get_phone_test:
                String ph = Phone.getText().toString().trim();
                if (ph.length() >0){
                    if (PingAnUtils.isMobileNO(ph)){
                        if (!isGetTest) {
                            // sendMessage sets isRequestPhone to true before it returns, so the
                            // loop condition fails after the first call and at most one request
                            // goes out per tap. No request is sent while an earlier one is pending
                            // or the countdown is running.
                            for (int times = 1; !isRequestPhone && times < 6;times++){
                                sendMessage();
                            }
                        }
                    }else{
                        showToast("手机号输入错误");
                    }
                }else{
                    showToast("手机号码不能为空");
                }
                break;
            case R.id.pingan_act_register_agreement:
                // Shows the agreement popup centred on the screen and dims the window behind it.
                popAgree.showAtLocation(view, Gravity.CENTER, 0, 0);
                changeBgColor(true);
                break;
            case R.id.pingan_act_register_commit:
                boolean check =  CheckAgree.isChecked();
                String psd = Password.getText().toString().trim();
                String rePsd = RePassword.getText().toString().trim();
                String phone = Phone.getText().toString().trim();
                String com1 = CompanyNum.getText().toString().trim();
                if (CompanyName.getText().toString().trim().length()>0){
                    if (com1.length() > 0){
                        // Only 10- or 18-character codes go on to checkCompanyNum. That method
                        // shows its own toast when a code fails, so the false branch here adds no
                        // message.
                        if (com1.length()==10 || com1.length() == 18){
                            if (checkCompanyNum(com1)){
                                if (phone.length()>0){
                                    if (PingAnUtils.isMobileNO(phone)) {
                                        if (PhoneTest.getText().toString().trim().length() > 0) {
                                            if (psd.length() > 0) {
                                                if (PingAnUtils.checkPsd(psd)) {
                                                    if (rePsd.length() > 0) {
                                                        if (psd.equals(rePsd)) {
                                                            if (check) {
                                                                // isCommit stays set until commitData's response
                                                                // fails, so a second tap during the request is
                                                                // ignored.
                                                                if (!isCommit) {
                                                                    commitData();
                                                                }
                                                            } else {
                                                                showToast("请阅读平安银行服务协议");
                                                            }
                                                        } else {
                                                            showToast("重复密码输入错误");
                                                        }
                                                    } else {
                                                        showToast("请再次输入密码");
                                                    }
                                                } else {
                                                    showToast("密码格式错误,密码为8到16位的数字加字母");
                                                }
                                            } else {
                                                showToast("密码不能为空");
                                            }
                                        } else {
                                            showToast("手机验证码不能为空");
                                        }
                                    }else{
                                        showToast("手机号输入错误");
                                    }
                                }else{
                                    showToast("手机号码不能为空");
                                }
                            }
                        }else{
                            showToast("组织机构代码/统一社会信用代码不正确");
                        }
                    }else{
                        showToast("组织机构代码/统一社会信用代码不能为空");
                    }
                }else{
                    showToast("公司名称不能为空");
                }
                break;
        }
    }

    /**
     * Picks the rule by length: 10 characters go to PingAnUtils.isComapny and 18 to
     * PingAnUtils.isShehuiXinyong. Any other length returns false with no toast.
     */
    private boolean checkCompanyNum(String com1){
        boolean isOk = false;
        if (com1.length() == 10) {
            if (PingAnUtils.isComapny(com1)) {
                isOk = true;
            } else {
                showToast("组织机构代码错误");
            }
        } else if (com1.length() == 18) {
            if (PingAnUtils.isShehuiXinyong(com1)) {
                isOk = true;
            } else {
                showToast("统一社会信用代码错误");
            }
        }
        return isOk;
    }
    private void sendMessage(){
        // The flag is set synchronously before the async post, which is what stops the caller's
        // loop after one pass.
        isRequestPhone = true;
        RequestParams Params = new RequestParams();
        Params.put("phoneNum",Phone.getText().toString().trim());
        SnapHttpClient.pinganpost(SendMessageUrl,Params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    JSONObject obj= new JSONObject(response.toString());
                    Log.e("验证码返回",response.toString());
                    // The response's "code" field is judged by PingAnUtils.isNetSuccess. On any
                    // other code, the server's "msg" text is shown.
                    String status = obj.getString("code");
                    if (PingAnUtils.isNetSuccess(status)){
                        // A fresh Timer is created on each success because the previous one was
                        // cancelled. The button turns grey and the countdown restarts from 90.
                        timer = new Timer();
                        GetPhoneTest.setBackgroundColor(getResources().getColor(R.color.pingan_orange_gray));
                        time = 90;
                        RunTimer();
                    }else{
                        // Clearing the flag lets the user tap again at once, since no countdown
                        // was started.
                        isRequestPhone = false;
                        showToast(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isRequestPhone = false;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super .onFailure(error,content);
                // On a network failure the flag is cleared without a toast, so the button can be
                // used again.
                isRequestPhone = false;
            }
        });
    }
    private void commitData(){
        isCommit = true;
        RequestParams Params = new RequestParams();
        String com1 = CompanyNum.getText().toString().trim();
        // A 10-character code is sent without its character at index 8. For example, "ABCDEFGH-J"
        // becomes "ABCDEFGHJ". An 18-character code is sent whole under a different key.
        if (com1.length() == 10){
            Params.put("orgNoOld",com1.substring(0,8)+com1.substring(9));
        }else if (com1.length() == 18){
            Params.put("orgNoNew",com1);
        }
        // The phone number is sent as both userId and userName.
        Params.put("userId",Phone.getText().toString().trim());
        Params.put("userName",Phone.getText().toString().trim());
        // Only the password is passed through RSAUtil.getRsaStr; the verification code and company
        // name are sent as typed, after trimming.
        Params.put("userPwd", RSAUtil.getRsaStr(Password.getText().toString().trim()));
        Params.put("verificationCode",PhoneTest.getText().toString().trim());
        Params.put("orgName",CompanyName.getText().toString().trim());
        SnapHttpClient.pinganpost(CommitUrl,Params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                try {
                    JSONObject obj= new JSONObject(response.toString());
                    Log.e("注册返回",response.toString());
                    String status = obj.getString("code");
                    if (PingAnUtils.isNetSuccess(status)) {
                        showToast("注册成功");
                        TCAgent.onEvent(RegisterPinganActivity.this,"用户注册","PACommonInfo");
                        // After a success the screen closes through onBackPressed and then finish.
                        onBackPressed();
                        finish();
                    }else{
                        showToast(obj.getString("msg"));
                        // Clearing isCommit after a server-side refusal lets the user correct the
                        // form and submit again.
                        isCommit = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    isCommit = false;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super .onFailure(error,content);
                showToast("网络错误,注册失败");
                isCommit = false;
            }
        });
    }
    private void showToast(String msg){
        Toast.makeText(getApplicationContext(),msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any running countdown so that the TimerTask stops posting to TimeHandler once
        // the activity is destroyed.
        if (task!=null) {
            task.cancel();
            task = null;
        }
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Attaches a dismiss listener that restores full window opacity, however the popup is closed.
     */
    private void setPopWindowDismiss(PopupWindow pop){
        pop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                changeBgColor(false);
            }
        });
    }
}
