package com.neusoft.snap.activities.teleconfrence;

import com.neusoft.nmaf.base.NmafFragmentActivity;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * A screen that receives the call engine's events from MessageHandler once it is registered with
 * SnapApplication.setEngineEventHandlerActivity. The events arrive on the main thread.
 */
public class BaseEngineEventHandlerActivity extends NmafFragmentActivity {

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }
}
