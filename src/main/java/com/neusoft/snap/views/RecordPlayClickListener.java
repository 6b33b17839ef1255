package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.view.View;
import android.widget.Toast;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.snap.R;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtil;

import java.io.File;
import java.util.List;

/**
 * Plays a voice message when its bubble is tapped; a tap on the playing message stops it, and a
 * tap on another one stops the playing one first. Only one message plays at a time (the static
 * fields tell which). The sender's own recording is played from its local path, a received one
 * from where the chat list downloaded it (snap_im/&lt;target id&gt;/&lt;file id&gt;.&lt;ext&gt;). Playing
 * marks the voice as listened to, in the message and in the database.
 */
public class RecordPlayClickListener implements View.OnClickListener {

    public static boolean isPlaying = false;
    public static RecordPlayClickListener currentPlayListener = null;
    public static ReceivedMessageBodyBean currentMsg = null;

    private static MediaPlayer mediaPlayer;
    private static AudioManager audioManager;

    private final Context context;
    private final BaseAdapter adapter;
    private final ReceivedMessageBodyBean message;
    private final ImageView voiceIconView;
    private final String targetId;

    /** For the chat list; the list of its messages is not needed to play one of them. */
    public RecordPlayClickListener(Context context, BaseAdapter adapter, ReceivedMessageBodyBean message,
                                   ImageView voiceIconView, String targetId, List<ReceivedMessageBodyBean> messages) {
        this.context = context;
        this.adapter = adapter;
        this.message = message;
        this.voiceIconView = voiceIconView;
        this.targetId = targetId;
        audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /** For the secure chat list, which plays the same way. */
    public RecordPlayClickListener(Context context, BaseAdapter adapter, ReceivedMessageBodyBean message,
                                   ImageView voiceIconView, String targetId, boolean security) {
        this(context, adapter, message, voiceIconView, targetId, (List<ReceivedMessageBodyBean>) null);
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            boolean same = currentMsg != null && currentMsg.equals(message);
            currentPlayListener.stopPlayRecord();
            if (same) {
                return;
            }
        }
        String path = getVoicePath();
        if (path == null) {
            Toast.makeText(context, R.string.views_voice_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        playVoice(path);
    }

    private boolean isSelf() {
        return message.getSender() != null
                && message.getSender().equals(UserProfileManager.getInstance().getCurrentUserId());
    }

    private String getVoicePath() {
        ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
        String realPath = fmfb.getRealPath();
        if (realPath != null && new File(realPath).exists()) {
            return realPath;
        }
        File downloaded = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/snap_im/"
                + targetId + File.separator + fmfb.getId() + "." + fmfb.getExt());
        return downloaded.exists() ? downloaded.getAbsolutePath() : null;
    }

    private void playVoice(String path) {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayRecord();
                }
            });
            mediaPlayer.start();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
            Toast.makeText(context, R.string.views_voice_play_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        isPlaying = true;
        currentMsg = message;
        currentPlayListener = this;
        markListened();
        voiceIconView.setImageResource(isSelf() ? R.anim.anim_chat_voice_right : R.anim.anim_chat_voice_left);
        if (voiceIconView.getDrawable() instanceof AnimationDrawable) {
            ((AnimationDrawable) voiceIconView.getDrawable()).start();
        }
    }

    private void markListened() {
        ReceivedMessageFileBean fmfb = message.getMessage().getFmfb();
        if (fmfb.getVoiceState() == null || fmfb.getVoiceState() != 1) {
            fmfb.setVoiceState(1);
            SnapDBManager.getInstance(context).updateMessageRecorded(MessageUtil.getBothId(message), message.getId());
        }
    }

    /** Stops the playing message and shows its still icon again. */
    public void stopPlayRecord() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        voiceIconView.setImageResource(isSelf() ? R.drawable.voice_left3 : R.drawable.voice_right3);
        isPlaying = false;
        currentMsg = null;
        currentPlayListener = null;
        adapter.notifyDataSetChanged();
    }

    /** Plays through the earpiece (the phone is held to the ear). */
    public static void setModeEar() {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    /** Plays through the loudspeaker again. */
    public static void setModeSpeaker() {
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}
