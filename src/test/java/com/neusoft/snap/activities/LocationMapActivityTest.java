/*
 * Checks that LocationMapActivity returns the device's last known GPS position to its caller. The
 * location manager shadow is given an enabled GPS provider and a fix before the activity starts,
 * and the title bar's right action then finishes with RESULT_OK, the coordinates and an address.
 */
package com.neusoft.snap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The location picker sends the device's position back to the chat. */
@RunWith(RobolectricTestRunner.class)
public class LocationMapActivityTest {

    @Test
    public void sendsTheDevicePosition() {
        // The provider and fix must be in place before the activity is created, since it reads the
        // position while starting.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setTime(System.currentTimeMillis());
        // The provider is enabled as well, so the activity does not treat GPS as switched off.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LocationMapActivity activity = Robolectric.setupActivity(LocationMapActivity.class);
        // Idling the main looper runs the work the activity posted while starting, before the send
        // action is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        ((SnapTitleBar) activity.findViewById(R.id.title_bar)).getRightLayout().performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The coordinates are compared within 1e-9, so the same doubles must come back unchanged.
        assertEquals(31.2304, shadow.getResultIntent().getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(121.4737, shadow.getResultIntent().getDoubleExtra("longitude", 0), 1e-9);
        // Only the presence of an address is checked, not its text.
        assertNotNull(shadow.getResultIntent().getStringExtra("address"));
    }
}
