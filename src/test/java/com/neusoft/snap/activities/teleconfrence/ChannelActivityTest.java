/*
 * Starts ChannelActivity directly with a calling type, vendor key and channel id in its intent and
 * idles the main looper. It then checks that the state text shows the in-call string. Pressing
 * hang-up and idling again must leave the activity finishing.
 */
package com.neusoft.snap.activities.teleconfrence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The call screen joins its channel through the application's engine and handler, and hanging up leaves it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelActivityTest {

    @Test
    public void joinsChannelAndLeavesOnHangUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChannelActivity.class);
        intent.putExtra("EXTRA_CALLING_TYPE", 257);
        intent.putExtra("EXTRA_VENDOR_KEY", "YOUR_VENDOR_KEY");
        intent.putExtra("EXTRA_CHANNEL_ID", "user1abcdef");
        ChannelActivity activity = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        // Idling runs the work posted during setup before the state text is read.
        shadowOf(Looper.getMainLooper()).idle();

        TextView state = (TextView) activity.findViewById(R.id.channel_state);
        assertEquals(activity.getString(R.string.channel_state_in_call), state.getText().toString());
        activity.findViewById(R.id.channel_hang_up).performClick();
        // The looper is idled again before the finishing check so that any work the hang-up posts
        // has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
