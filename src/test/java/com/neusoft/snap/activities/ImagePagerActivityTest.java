/*
 * Checks that ImagePagerActivity builds one page per URL in image_urls, opens at the position
 * extra, and keeps its indicator showing a one-based page number over the count.
 */
package com.neusoft.snap.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pager opens one page per image at the given position and shows where it is. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerActivityTest {

    @Test
    public void opensAtPositionAndFollowsSwipes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePagerActivity.class);
        intent.putExtra("image_urls", new String[]{"file:///a.png", "file:///b.png", "file:///c.png"});
        // Position is zero-based, so 1 is the second of three images and the indicator reads
        // "2/3".
        intent.putExtra("position", 1);
        ImagePagerActivity activity = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.image_pager);
        TextView indicator = (TextView) activity.findViewById(R.id.image_pager_indicator);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2/3", indicator.getText().toString());
        // Moving to index 2 updates the indicator to "3/3", so it follows page changes and not
        // only the starting position.
        pager.setCurrentItem(2);
        assertEquals("3/3", indicator.getText().toString());
    }
}
