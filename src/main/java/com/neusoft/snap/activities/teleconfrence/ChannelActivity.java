/*
 * Runs one conference call on a shared engine. onCreate has SnapApplication build the engine from
 * the vendor key, registers this screen to receive engine events, then joins the channel, and the
 * join event turns the state text to in-call. Hanging up or pressing back asks the engine to
 * leave, and only the leave event that follows closes the screen. The leaving flag is shared by
 * hangUp and onDestroy and limits leaveChannel to a single request per screen.
 */
package com.neusoft.snap.activities.teleconfrence;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;

import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;

/**
 * The voice or video conference call screen. It joins the channel named by EXTRA_CHANNEL_ID with
 * the engine made from EXTRA_VENDOR_KEY, shows the call's state, and leaves the channel when the
 * user hangs up.
 */
public class ChannelActivity extends BaseEngineEventHandlerActivity {

    public static final String EXTRA_CALLING_TYPE = "EXTRA_CALLING_TYPE";
    public static final String EXTRA_VENDOR_KEY = "EXTRA_VENDOR_KEY";
    public static final String EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID";
    /** Calling types the callers put: 0x0100 video, 0x0101 voice. */
    public static final int CALLING_TYPE_VIDEO = 0x100;
    public static final int CALLING_TYPE_VOICE = 0x101;

    private TextView tvState;
    private RtcEngine rtcEngine;
    /**
     * Set just before the first leaveChannel call and stays true for the rest of the screen's
     * life.
     */
    private boolean leaving = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel);
        // A missing type falls back to voice, and any value other than CALLING_TYPE_VIDEO gets the
        // voice title.
        int callingType = getIntent().getIntExtra(EXTRA_CALLING_TYPE, CALLING_TYPE_VOICE);
        String channelId = getIntent().getStringExtra(EXTRA_CHANNEL_ID);

        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(callingType == CALLING_TYPE_VIDEO
                ? R.string.channel_title_video : R.string.channel_title_voice));
        // With no back button in the title bar, the hang-up button and the back key are the ways
        // out, and both go through hangUp.
        titleBar.hideLeftLayout();
        ((TextView) findViewById(R.id.channel_id)).setText(channelId);
        tvState = (TextView) findViewById(R.id.channel_state);
        tvState.setText(R.string.channel_state_joining);
        findViewById(R.id.channel_hang_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hangUp();
            }
        });

        SnapApplication application = (SnapApplication) getApplication();
        application.setRtcEngine(getIntent().getStringExtra(EXTRA_VENDOR_KEY));
        // Registered before joinChannel so that the join-success event for this call reaches this
        // screen.
        application.setEngineEventHandlerActivity(this);
        rtcEngine = application.getRtcEngine();
        rtcEngine.joinChannel(null, channelId, "", 0);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        tvState.setText(R.string.channel_state_in_call);
    }

    @Override
    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
        finish();
    }

    @Override
    public void onBackPressed() {
        hangUp();
    }

    private void hangUp() {
        if (leaving) {
            return;
        }
        leaving = true;
        rtcEngine.leaveChannel();
    }

    @Override
    protected void onDestroy() {
        if (!leaving) {
            leaving = true;
            rtcEngine.leaveChannel();
        }
        ((SnapApplication) getApplication()).setEngineEventHandlerActivity(null);
        super.onDestroy();
    }
}
