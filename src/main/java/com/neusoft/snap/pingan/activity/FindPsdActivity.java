/*
 * Password-recovery screen: the user enters a phone number, asks for an SMS verification code,
 * then submits the code with a new password typed twice. Tapping the code button posts the number
 * through sendMessage. When the server reports success, a 90-second countdown starts: a Timer
 * thread posts ticks to TimeHandler, which relabels the button on the main thread and resets
 * everything at zero. The flags isGetTest and isRequestPhone are shared by onClick, sendMessage
 * and the handler, and they keep a second code request from going out while one is pending or the
 * countdown runs. Submitting validates the fields locally before commitData posts the reset.
 */
package com.neusoft.snap.pingan.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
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

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class FindPsdActivity extends NmafFragmentActivity implements View.OnClickListener {
    private EditText Phone, PhoneTest, NewPsd, ReNewPsd;
    private TextView GetPhoneTest;
    /**
     * Both endpoints are built from UrlConstant.getMainUrls() once, when the activity instance is
     * created.
     */
    private String SendMessageUrl = UrlConstant.getMainUrls() + "findpassword/sendPhoneVerification",
            FindPsdUrl = UrlConstant.getMainUrls() + "findpassword/phone/reset";
    /**
     * isGetTest is true while the countdown shows a remaining time; isRequestPhone is true from
     * the moment a code request is sent until it fails or the countdown ends.
     */
    private boolean isGetTest = false, isRequestPhone = false;
    /**
     * 计时器变量
     */
    private Timer timer;
    private TimerTask task;
    /**
     * Seconds left before another code may be requested; it is set to 90 on each successful send
     * and lowered on the Timer thread.
     */
    private int time = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_find_psd);
        initView();
    }

    private void initView() {
        ((TextView) findViewById(R.id.pingan_head_tittle)).setText("找回密码");
        findViewById(R.id.pingan_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        Phone = (EditText) findViewById(R.id.pingan_act_find_psd_phone);
        PhoneTest = (EditText) findViewById(R.id.pingan_act_find_psd_phone_test);
        NewPsd = (EditText) findViewById(R.id.pingan_act_find_psd_new_psd);
        ReNewPsd = (EditText) findViewById(R.id.pingan_act_find_psd__re_new_psd);
        NewPsd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        ReNewPsd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        GetPhoneTest = (TextView) findViewById(R.id.pingan_act_find_psd_get_phone_test);
        findViewById(R.id.pingan_act_find_psd_commit).setOnClickListener(this);
        GetPhoneTest.setOnClickListener(this);
    }

    /**
     * Needs timer to be non-null, so sendMessage creates a new Timer just before calling this. The
     * task fires at once and then every 1000 ms, lowering time and posting what=1 to TimeHandler;
     * it does not touch views because it runs on the Timer's own thread. Example: from 90 the
     * first tick posts 89, and the tick that brings time to 0 is the one that makes the handler
     * reset.
     */
    public void RunTimer() {
        task = new TimerTask() {
            public void run() {
                // Once time is 0, further ticks do nothing until the handler cancels the task.
                if (time > 0) {
                    time--;
                    Message message = TimeHandler.obtainMessage();
                    message.what = 1;
                    TimeHandler.sendMessage(message);
                }
            }
        };
        timer.schedule(task, 0, 1000);
    }

    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity, where
     * view updates are allowed.
     */
    private Handler TimeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (time > 0) {
                        Log.e("点击获取验证码", "获取时间：" + time);
                        isGetTest = true;
                        GetPhoneTest.setText("再次获取" + time + "秒");
                    } else {
                        // At zero the button is unlocked, its label and orange color are restored,
                        // and both task and timer are cancelled and cleared, so the next
                        // successful send starts with a fresh Timer.
                        isGetTest = false;
                        isRequestPhone = false;
                        GetPhoneTest.setText("获取验证码");
                        GetPhoneTest.setBackgroundColor(getResources().getColor(R.color.pingan_orange));
                        if (task != null) {
                            task.cancel();
                            task = null;
                        }
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pingan_act_find_psd_get_phone_test:
                String ph = Phone.getText().toString().trim();
                if(ph.length()>0) {
                    if(PingAnUtils.isMobileNO(ph)){
                        // A running countdown blocks new code requests.
                        if(!isGetTest){
                            int times = 1;
                            // sendMessage sets isRequestPhone before posting, so this loop ends
                            // after one call unless the flag has already been cleared again; times
                            // caps it at five calls.
                            while(!isRequestPhone && times<6){
                                sendMessage();
                                times++;
                            }
                        }
                    }else{
                        showToast("手机号输入错误");
                    }
                }else{
                    showToast("手机号码不能为空");
                }
                break;
            case R.id.pingan_act_find_psd_commit:
                // Checks run in order: phone, code, new password, format through
                // PingAnUtils.checkPsd, then a match with the repeat field; the first failure
                // shows its toast and nothing is sent.
                String phone = Phone.getText().toString().trim(),newpsd = NewPsd.getText().toString().trim();
                if(phone.length()>0) {
                    if(PhoneTest.getText().toString().trim().length()>0){
                        if(newpsd.length()>0){
                            if(PingAnUtils.checkPsd(newpsd)) {
                                if(newpsd.equals(ReNewPsd.getText().toString().trim())) {
                                    commitData();
                                }else{
                                    showToast("两次输入的密码不相同,请重新输入");
                                }
                            }else{
                                showToast("密码格式错误,密码为8到16位的数字加字母");
                            }
                        }else{
                            showToast("新密码不能为空");
                        }
                    }else{
                        showToast("手机验证码不能为空");
                    }
                }else{
                    showToast("手机号码不能为空");
                }
                break;
        }
    }

    /**
     * Marks a request as in flight and posts the trimmed phone number. Only a code accepted by
     * PingAnUtils.isNetSuccess starts the countdown; a server error, an unparsable reply or a
     * network failure clears isRequestPhone so the button works again.
     */
    private void sendMessage() {
        isRequestPhone = true;
        RequestParams Params = new RequestParams();
        Params.put("phoneNum", Phone.getText().toString().trim());
        SnapHttpClient.pinganpost(SendMessageUrl, Params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);
                JSONObject obj;
                try {
                    obj = new JSONObject(response.toString());
                    Log.e("验证码返回", response.toString());
                    String status = obj.getString("code");
                    if (PingAnUtils.isNetSuccess(status)) {
                        // A new Timer is needed each time because the handler cancels and clears
                        // the previous one at zero.
                        timer = new Timer();
                        GetPhoneTest.setBackgroundColor(getResources().getColor(R.color.pingan_orange_gray));
                        time = 90;
                        RunTimer();
                    }else{
                        isRequestPhone = false;
                        showToast(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    isRequestPhone = false;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                isRequestPhone = false;
            }
        });
    }

    private void commitData() {
        RequestParams Params = new RequestParams();
        Params.put("phoneNum", Phone.getText().toString().trim());
        // Password values pass through RSAUtil.getRsaStr before being posted.
        Params.put("newpwd", RSAUtil.getRsaStr(NewPsd.getText().toString().trim()));
        Params.put("repeatpwd", RSAUtil.getRsaStr(NewPsd.getText().toString().trim()));
        Params.put("phoneVification", PhoneTest.getText().toString().trim());
        SnapHttpClient.pinganpost(FindPsdUrl, Params, new JsonHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {

                super.onSuccess(response);
                JSONObject obj = null;
                try {
                    obj = new JSONObject(response.toString());
                    Log.e("注册返回",response.toString());
                    String status = obj.getString("code");
                    if (PingAnUtils.isNetSuccess(status))
                    {
                        showToast("重置密码成功");
                        // On success the toast is shown and the screen closes, returning to the
                        // previous screen.
                        onBackPressed();
                        finish();
                    }
                    else
                    {
                        showToast(obj.getString("msg"));
                    }
                } catch (JSONException e) {
                    // A reply without a code field throws here and shows the generic failure
                    // toast.
                    e.printStackTrace();
                    showToast("找回密码失败");
                }
            }

            @Override
            public void onFailure(Throwable error, String content)
            {
                super.onFailure(error, content);
                showToast("网络错误,找回密码 失败");
            }
        });
    }


    private void showToast(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Stops a countdown still running when the screen goes away, so the Timer thread no longer
        // posts ticks to TimeHandler.
        super.onDestroy();
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
}
