/*
 * Checks that ContactUtils.openFragment builds an intent which, when fed into a real
 * CommonFragmentActivity, shows the named fragment class in the content container with the
 * caller's extras as its arguments. The intent is captured from the caller's shadow and then
 * launched by hand.
 */
package com.neusoft.snap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** ContactUtils.openFragment opens the host, which shows the named fragment with the extras as arguments. */
@RunWith(RobolectricTestRunner.class)
public class CommonFragmentActivityTest {

    /**
     * Public, static and with a default constructor, so the host can create it from its class name
     * alone.
     */
    public static class PageFragment extends Fragment {
    }

    @Test
    public void hostsTheNamedFragmentWithTheExtras() {
        Activity caller = Robolectric.setupActivity(Activity.class);
        Intent extras = new Intent();
        extras.putExtra("url", "http://127.0.0.1/page");
        ContactUtils.openFragment(caller, PageFragment.class, extras);
        // Robolectric records the intent instead of starting the host, so the host is built from
        // it next.
        Intent started = shadowOf(caller).getNextStartedActivity();

        CommonFragmentActivity host = Robolectric.buildActivity(CommonFragmentActivity.class, started)
                .setup().get();
        // The fragment is looked up by its container id, common_fragment_content.
        Fragment shown = host.getSupportFragmentManager().findFragmentById(R.id.common_fragment_content);
        assertTrue(shown instanceof PageFragment);
        assertEquals("http://127.0.0.1/page", shown.getArguments().getString("url"));
    }
}
