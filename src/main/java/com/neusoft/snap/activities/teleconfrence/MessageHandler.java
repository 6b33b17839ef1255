package com.neusoft.snap.activities.teleconfrence;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The call engine's event handler for the whole application: SnapApplication creates it once and
 * passes it to RtcEngine.create, and the call screen in front registers itself through
 * setActivity to receive the engine's events.
 */
public class MessageHandler extends IRtcEngineEventHandler {

    private BaseEngineEventHandlerActivity activity;

    public void setActivity(BaseEngineEventHandlerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        if (activity != null) {
            activity.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        if (activity != null) {
            activity.onLeaveChannel(stats);
        }
    }
}
