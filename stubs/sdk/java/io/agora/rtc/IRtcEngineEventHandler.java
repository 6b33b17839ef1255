// Stand-in for the Agora RTC SDK's event handler that apps extend; RtcEngine here reports to it.
package io.agora.rtc;

public abstract class IRtcEngineEventHandler {

    /** Call statistics reported when the channel is left. */
    public static class RtcStats {
        /** Seconds spent in the channel. */
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }
}
