/*
 * Base activity that gives every subclass UI event registration, a loading dialog, TCAgent pause
 * and resume calls, and an IMActivityListener that receives its lifecycle calls. On each resume it
 * checks whether the third-party login kept on the application object has passed an age limit, and
 * if so it starts a new login. It reacts to two UI events only when it is the foreground activity.
 * An offline notice logs out locally, clears stored messages and sends the user to the login page;
 * a conference invite offers to open ChannelActivity. Alert and confirm dialogs are held in
 * fields, reused across calls and dismissed in onDestroy.
 */
package com.neusoft.nmaf.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.neusoft.libuicustom.SnapAlertDialog;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.nmaf.common.IMActivityListener;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventDispatcher;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.utils.PingAnNetMethod;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.SnapUtils;
import com.tendcloud.tenddata.TCAgent;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class NmafFragmentActivity extends FragmentActivity {

    protected SnapLoadingDialog dlgLoading = null;
    private SnapConfirmDialog conferenceDialog = null;
    private SnapAlertDialog dlgAlert = null;
    private SnapAlertDialog offlineDialog = null;

    protected UIEventDispatcher uiEventDispatcher = null;

    /**
     * Created in onCreate and nulled in onDestroy; onStop, onResume and onActivityResult call it
     * without a null check, so they depend on running between those two calls.
     */
    private IMActivityListener mIMActivityListener = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (UIEventManager.getInstance().canHandleUIEvent(getClass())) {
            uiEventDispatcher = new UIEventDispatcher(this);
            UIEventManager.getInstance().register(uiEventDispatcher.getEventTypes(), uiEventDispatcher);
        }
        // Passes this activity, since getActivity() returns it.
        dlgLoading = new SnapLoadingDialog(getActivity());
        if(mIMActivityListener == null){
            mIMActivityListener = new IMActivityListener(this);
        }
        mIMActivityListener.onCreate(savedInstanceState);

    }

    /**
     * Runs on every onResume, and acts only when the login state is 1 and a login time is
     * recorded. For example, a stored time of 1000 and a current timestamp of 2804 differ by 1804,
     * which is over 1803, so a new login starts; a timestamp of 2803 does not trigger one.
     */
    public void judgeToken(){

        Log.e("NmafFragmentActivity","判断第三方登录是否过期");
        if (SnapApplication.getApplication().getPingAnLogin()==1&&SnapApplication.getApplication().getPingAnLoginTime()>0)
        {
            long oldTime=SnapApplication.getApplication().getPingAnLoginTime();
            long newTime= PingAnUtils.getTimeStamp();

            Log.e("NmafFragmentActivity", oldTime + " 登录成功 " + newTime);

            if (newTime-oldTime>1803)
            {
                Log.e("NmafFragmentActivity", "重新登录");

                // Moving the state to 2 before the request means later resumes do not start
                // another login, because the check requires state 1.
                SnapApplication.getApplication().setPingAnLogin(2);
                new PingAnNetMethod().pinganLogin();
            }

        }


    }

    @Override
    public void setContentView(int layoutResID) {

        super.setContentView(layoutResID);

    }

    public Activity getActivity() {
        return NmafFragmentActivity.this;
    }

    public final void back() {
        finish();
    }

    @Override
    protected void onPause() {

        super.onPause();
        TCAgent.onPause(this);
    }


    @Override
    public void finish() {
        // The listener is null after onDestroy, so a call to finish made after that skips it.
        if (mIMActivityListener != null) {
            mIMActivityListener.finish();
        }
        super.finish();
    }


    @Override
    public void onBackPressed() {
        // Finishing directly skips the superclass back handling, such as popping the fragment back
        // stack.
        back();
    }

    @Override
    protected void onDestroy() {
        // The alert, offline and conference dialogs are dismissed but kept; the loading dialog is
        // nulled so that later showLoading and hideLoading calls do nothing.
        if (dlgLoading != null) {
            dlgLoading.dismiss();
            dlgLoading = null;
        }
        if (dlgAlert != null) {
            dlgAlert.dismiss();
        }
        if (offlineDialog != null) {
            offlineDialog.dismiss();
        }
        if (conferenceDialog != null) {
            conferenceDialog.dismiss();
        }
        if (uiEventDispatcher != null) {
            UIEventManager.getInstance().unregister(uiEventDispatcher);
            uiEventDispatcher = null;
        }
        mIMActivityListener.onDestroy();
        mIMActivityListener = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        mIMActivityListener.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIMActivityListener.onResume();
        SnapUtils.cancelAllNotifications();
        TCAgent.onResume(this);
        judgeToken();

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode,
                                       Bundle options) {
        // Activity.startActivity also arrives here, with request code -1, so the listener sees
        // every launch before the superclass performs it.
        if (mIMActivityListener != null) {
            mIMActivityListener.startActivityForResult(intent, requestCode, options);
        }

        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mIMActivityListener.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showLoading() {
        if (dlgLoading != null) {
            dlgLoading.show();
        }
    }

    public void showLoadingCanNotCelable() {
        if (dlgLoading != null) {
            // Unlike showLoading, this makes the shared loading dialog non-cancelable, and the
            // flags stay set for later showLoading calls on the same dialog.
            dlgLoading.setCancelable(false);
            dlgLoading.setCanceledOnTouchOutside(false);
            dlgLoading.show();
        }
    }

    public void hideLoading() {
        if (dlgLoading != null) {
            dlgLoading.dismiss();
        }
    }

    protected void showTipDialog(String contentText) {
        // A background activity finishes instead of showing the tip, so only the foreground screen
        // displays it.
        if (NMafAppManager.getAppManager().currentActivity() != getActivity()) {
            finish();
        }else{
            // dlgAlert is shared with showGroupChangeInfoDialog, and each call overwrites its
            // text, cancel flags and OK listener. If the dialog is already showing, it is updated
            // but not shown again.
            if (dlgAlert == null) {
                dlgAlert = new SnapAlertDialog(getActivity());
            }
            dlgAlert.setContent(contentText);
            dlgAlert.setCancelable(true);
            dlgAlert.setCanceledOnTouchOutside(true);
            dlgAlert.setOkButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            if(!dlgAlert.isShowing()){
                dlgAlert.show();
            }

        }
    }

    protected void showGroupChangeInfoDialog(String contentText) {
        if (NMafAppManager.getAppManager().currentActivity() != getActivity()) {
            finish();
        }else{
            if (dlgAlert == null) {
                dlgAlert = new SnapAlertDialog(getActivity());
            }
            dlgAlert.setContent(contentText);
            // Unlike showTipDialog, back and outside touches cannot close this dialog; only OK
            // closes it, which dismisses it and finishes the activity.
            dlgAlert.setCancelable(false);
            dlgAlert.setCanceledOnTouchOutside(false);
            dlgAlert.setOkButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    dlgAlert.dismiss();
                    finish();
                }
            });
            if(!dlgAlert.isShowing()){
                dlgAlert.show();
            }
        }
    }

    /**
     * Reads the destroyed flag of the support fragment manager, which is set once this activity
     * has been destroyed.
     */
    public boolean isDestoryedActivity(){
        return getSupportFragmentManager().isDestroyed();
    }


    @UIEventHandler(UIEventType.OfflineMsg)
    public void handleOfflineMsg(UIEvent uiEvent) {
        Log.e("NmafFragmentActivity", "接收下线通知");
        // Only the foreground activity with an IM login acts; background screens ignore the event.
        if (NMafAppManager.getAppManager().currentActivity() == getActivity() && ImHelper.isImLogined()) {
            SnapSdkMain.getInstance().doLocalLogoutUser();
            // Deletion runs on its own thread, and the dialog below is shown without waiting for
            // it to finish.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    SnapDBManager.getInstance(getApplicationContext())
                            .deleteAllMessages();
                }
            }).start();

            if (offlineDialog == null) {
                offlineDialog = new SnapAlertDialog(getActivity());
            }

            offlineDialog.setCancelable(false);
            offlineDialog.setCanceledOnTouchOutside(false);
            String offlineMsg = getResources().getString(R.string.offline_msg);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
            Date curDate = new Date(System.currentTimeMillis());
            String strDate = formatter.format(curDate);
            // Fills the format placeholder of the string resource with the current time as
            // yyyy.MM.dd HH:mm:ss followed by a space.
            offlineMsg = String.format(offlineMsg, strDate);
            offlineDialog.setContent(offlineMsg);
            offlineDialog.setOkButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    offlineDialog.dismiss();
                    // On OK, the login page opens and this activity finishes.
                    if(getActivity()!=null) {
                        ContactUtils.goToLoginPage(getActivity());
                        finish();
                    }
                }
            });
            if(!offlineDialog.isShowing()){
                offlineDialog.show();
            }

        }
    }



    @UIEventHandler(UIEventType.ConferenceMsg)
    public void handleConferenceMsg(UIEvent uiEvent) {
        Log.e("wm_init", "event Confrence");

        String conferenceId =uiEvent
                .getString("conferenceId");

        // For example, an id of u42abc123 (nine characters) becomes u42, while ids shorter than
        // six characters are shown whole.
        String userId=conferenceId;
        // the channel id is the inviter's id followed by a six-character suffix
        if (userId != null && userId.length() >= 6) {
            userId=userId.substring(0, userId.length()-6);
        }

        Log.e("wm_init", userId+"---"+conferenceId);

        final String   conferenceType=uiEvent
                .getString("conferenceType");

        // Ignored unless this is the foreground activity and the conference id is non-empty.
        if (NMafAppManager.getAppManager().currentActivity() == getActivity()&&conferenceId!=null&&!conferenceId.equals("")) {
            // Button texts are set only when the dialog is first created; cancel flags, content
            // and listeners are set again on each event.
            if (conferenceDialog == null) {
                conferenceDialog = new SnapConfirmDialog(getActivity());
                conferenceDialog.setOkButtonText(getString(R.string.confrence_accept));
                conferenceDialog.setCancelButtonText(getString(R.string.confrence_ignore));
            }

            conferenceDialog.setCancelable(true);
            conferenceDialog.setCanceledOnTouchOutside(true);
            // For a type other than voice or video, the content keeps whatever an earlier invite
            // set.
            if(conferenceType.equals("voice")){
                conferenceDialog.setContent(userId + "邀请您加入电话会议");
            }

            else if (conferenceType.equals("video")){
                conferenceDialog.setContent(userId+"邀请您加入视频会议");
            }

            conferenceDialog.setOkButtonClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    conferenceDialog.dismiss();
                    // Accepting sends the same request as ignoring, and both responses are left to
                    // the base handler.
                    ImHelper.getImHttpClient().get(UrlConstant.getCancleConfrenceMsgUrl(), new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);

                        }

                        @Override
                        public void onFailure(Throwable e, String content) {
                            super.onFailure(e, content);

                        }
                    });

                    Intent intent = new Intent(getActivity(), ChannelActivity.class);
                    // Voice and video map to different calling type codes; any other type puts no
                    // calling type in the intent.
                    if(conferenceType.equals("voice")){
                        intent.putExtra("EXTRA_CALLING_TYPE", 257);
                    }
                    else if(conferenceType.equals("video")){
                        intent.putExtra("EXTRA_CALLING_TYPE", 256);
                    }
                    intent.putExtra("EXTRA_VENDOR_KEY", "YOUR_VENDOR_KEY");
                    intent.putExtra("EXTRA_CHANNEL_ID",conferenceId);
                    Activity lastCurrentActivity = NMafAppManager.getAppManager().currentActivity();
                    // If the current activity at click time is a ChannelActivity, this activity
                    // finishes and the launch waits 2000 ms. The launch then starts from the
                    // application context, which needs FLAG_ACTIVITY_NEW_TASK because that context
                    // is not an activity.
                    if(lastCurrentActivity . getClass().equals(ChannelActivity.class)){
                        Log.e("wm_con","ChannelActivity");
                        finish();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                getApplication().startActivity(intent);
                            }
                        }, 2000);
                    }
                    else{
                        startActivity(intent);
                    }
                }
            });
            conferenceDialog.setCancelButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    conferenceDialog.dismiss();
                    Log.d("wwwww", "getCancleConfrenceMsgUrl");

                    ImHelper.getImHttpClient().get(UrlConstant.getCancleConfrenceMsgUrl(), new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, JSONObject response) {
                            super.onSuccess(statusCode, response);

                        }

                        @Override
                        public void onFailure(Throwable e, String content) {
                            super.onFailure(e, content);

                        }
                    });
                }
            });

            // When an earlier invite's dialog is still open, show() is skipped and the open dialog
            // displays the newer content.
            if(!conferenceDialog.isShowing()){
                conferenceDialog.show();
            }

        }
    }

}
