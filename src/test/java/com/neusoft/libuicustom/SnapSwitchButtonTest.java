/*
 * Builds a SnapSwitchButton from an attribute set that says it starts open. It checks that only
 * the open image is visible, then switches it closed and checks that the two images swap.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The switch starts in the state its attribute gives and shows the image of the state it is set to. */
@RunWith(RobolectricTestRunner.class)
public class SnapSwitchButtonTest {

    @Test
    public void showsOnlyTheImageOfItsState() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The attribute is passed as the string "true", so the switch starts open.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.switchStatus, "true").build();
        SnapSwitchButton button = new SnapSwitchButton(activity, attrs);
        View open = button.findViewById(R.id.iv_switch_open);
        View close = button.findViewById(R.id.iv_switch_close);
        assertEquals(View.VISIBLE, open.getVisibility());
        // The image for the other state is GONE rather than INVISIBLE, so it takes no space in the
        // layout.
        assertEquals(View.GONE, close.getVisibility());

        // Setting the state in code swaps the visibility of both images.
        button.setSwitchOpen(false);
        assertEquals(View.GONE, open.getVisibility());
        assertEquals(View.VISIBLE, close.getVisibility());
    }
}
