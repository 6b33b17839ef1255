package com.neusoft.snap.vo;

/**
 * The user's notification and voice settings, kept as JSON in the user setting store.
 * Everything is on by default except playing voice through the speaker.
 */
public class PersonalSettingVO {
    private boolean acceptNewMsgNotification = true;
    private boolean acceptNewMsgSound = true;
    private boolean acceptNewMsgVibrate = true;
    private boolean modeVoicePlaySpaker;

    public boolean isAcceptNewMsgNotification() {
        return acceptNewMsgNotification;
    }

    public void setAcceptNewMsgNotification(boolean acceptNewMsgNotification) {
        this.acceptNewMsgNotification = acceptNewMsgNotification;
    }

    public boolean isAcceptNewMsgSound() {
        return acceptNewMsgSound;
    }

    public void setAcceptNewMsgSound(boolean acceptNewMsgSound) {
        this.acceptNewMsgSound = acceptNewMsgSound;
    }

    public boolean isAcceptNewMsgVibrate() {
        return acceptNewMsgVibrate;
    }

    public void setAcceptNewMsgVibrate(boolean acceptNewMsgVibrate) {
        this.acceptNewMsgVibrate = acceptNewMsgVibrate;
    }

    public boolean isModeVoicePlaySpaker() {
        return modeVoicePlaySpaker;
    }

    public void setModeVoicePlaySpaker(boolean modeVoicePlaySpaker) {
        this.modeVoicePlaySpaker = modeVoicePlaySpaker;
    }
}
