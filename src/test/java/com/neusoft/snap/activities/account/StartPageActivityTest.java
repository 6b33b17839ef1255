/*
 * Opens the intro screen, presses its enter button and checks three effects. The "start" flag in
 * the private preferences turns false, LoginActivity starts with type 1, and the intro finishes.
 */
package com.neusoft.snap.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Leaving the first-launch intro records that it was seen and opens the login screen. */
@RunWith(RobolectricTestRunner.class)
public class StartPageActivityTest {

    @Test
    public void enterRecordsIntroSeenAndOpensLogin() {
        StartPageActivity activity = Robolectric.setupActivity(StartPageActivity.class);
        activity.findViewById(R.id.start_page_enter).performClick();

        // The default is true, so the check fails unless the key was actually written as false.
        assertFalse(activity.getSharedPreferences("neusoft-start", Context.MODE_PRIVATE)
                .getBoolean("start", true));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default is 0, so the extra must be present and equal to 1.
        assertEquals(1, next.getIntExtra("type", 0));
        assertTrue(activity.isFinishing());
    }
}
