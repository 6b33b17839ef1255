/*
 * Drives a MediaRecorder from the button's touch events. A press starts recording to a file named
 * by timestamp, and moves switch the label between send and cancel. A release or a cancelled
 * gesture stops the recorder, then deletes the file or passes its length and path to the listener.
 * The fields recorder, file, startTime and state carry the recording across these calls. recorder
 * is non-null only between a successful start and the matching finish, and changeState keeps the
 * label in step with state.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.Toast;

import com.neusoft.snap.R;

import java.io.File;

/**
 * Hold-to-talk button of the chat screens. Pressing starts recording an AMR file; sliding the
 * finger well above the button marks the recording for cancelling. On release a recording of at
 * least one second is handed to the listener with its length and path; a cancelled or shorter one
 * is deleted. Recordings of one-to-one chats (flag 1) and group chats (flag 2) go to their own
 * folders.
 */
public class AudioRecorderButton extends Button {

    /**
     * Called once for each kept recording, from the touch release, with the elapsed seconds (at
     * least 1.0) and the file's absolute path.
     */
    public interface AudioFinshRecoderListener {
        void onFinish(double seconds, String path);
    }

    private static final int STATE_NORMAL = 0;
    private static final int STATE_RECORDING = 1;
    private static final int STATE_WANT_CANCEL = 2;
    private static final double MIN_SECONDS = 1.0;
    private static final int CANCEL_DISTANCE_DP = 50;

    private AudioFinshRecoderListener listener;
    /**
     * Starts at 1, so files go to the user folder unless setFlag(2) is called before the press.
     */
    private int flag = 1;
    private int from;
    private int state = STATE_NORMAL;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    public AudioRecorderButton(Context context) {
        super(context);
        setText(R.string.views_record_hold_to_talk);
    }

    public AudioRecorderButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(R.string.views_record_hold_to_talk);
    }

    /** 1 for a one-to-one chat, 2 for a group chat. */
    public void setFlag(int flag) {
        this.flag = flag;
    }

    /** Where the button is used; 1 is the expert screen. Recording works the same everywhere. */
    public void setFrom(int from) {
        this.from = from;
    }

    public void setAudioFinshRecoderListener(AudioFinshRecoderListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a live recording reacts to the finger; if starting failed, state stays
                // normal and moves change nothing.
                if (state != STATE_NORMAL) {
                    // Y is measured from the button's top, so the finger must be more than 50 dp
                    // above it: at density 3, getY() below -150 asks to cancel, and moving back
                    // below that line resumes recording.
                    float cancelDistance = CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density;
                    changeState(event.getY() < -cancelDistance ? STATE_WANT_CANCEL : STATE_RECORDING);
                }
                break;
            case MotionEvent.ACTION_UP:
                // A release cancels only if the last move left the want-cancel state.
                finishRecording(state == STATE_WANT_CANCEL);
                break;
            case MotionEvent.ACTION_CANCEL:
                finishRecording(true);
                break;
        }
        // super still sees every event, so the pressed look keeps working; returning true keeps
        // the rest of the gesture coming here.
        super.onTouchEvent(event);
        return true;
    }

    private void startRecording() {
        // The folder is snap_im/voice/group for flag 2 and snap_im/voice/user otherwise, under the
        // external storage root. mkdirs leaves an existing folder as it is.
        File dir = new File(Environment.getExternalStorageDirectory(),
                "snap_im/voice/" + (flag == 2 ? "group" : "user"));
        dir.mkdirs();
        file = new File(dir, System.currentTimeMillis() + ".amr");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            recorder.release();
            recorder = null;
            file.delete();
            Toast.makeText(getContext(), R.string.views_record_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Taken only after start() succeeds, from a monotonic clock, so wall-clock changes do not
        // distort the length.
        startTime = SystemClock.elapsedRealtime();
        changeState(STATE_RECORDING);
    }

    private void finishRecording(boolean cancel) {
        // A press whose recording never started only resets the label.
        if (recorder == null) {
            changeState(STATE_NORMAL);
            return;
        }
        // Measured before stopping: a release 2.5 s after start gives 2.5.
        double seconds = (SystemClock.elapsedRealtime() - startTime) / 1000.0;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after starting fails: nothing usable was recorded.
            cancel = true;
        }
        recorder.release();
        recorder = null;
        changeState(STATE_NORMAL);
        // The minimum applies only to a recording not already cancelled, so a cancel shows no
        // toast; at 0.6 s the toast shows and the file is deleted.
        if (!cancel && seconds < MIN_SECONDS) {
            Toast.makeText(getContext(), R.string.views_record_too_short, Toast.LENGTH_SHORT).show();
            cancel = true;
        }
        if (cancel) {
            file.delete();
        } else if (listener != null) {
            listener.onFinish(seconds, file.getAbsolutePath());
        }
    }

    private void changeState(int newState) {
        // Move events arrive many times per gesture, so an unchanged state skips resetting the
        // text.
        if (state == newState) {
            return;
        }
        state = newState;
        switch (newState) {
            case STATE_RECORDING:
                setText(R.string.views_record_release_to_send);
                break;
            case STATE_WANT_CANCEL:
                setText(R.string.views_record_release_to_cancel);
                break;
            default:
                setText(R.string.views_record_hold_to_talk);
                break;
        }
    }
}
