/*
 * Tests WheelView with a text adapter that labels its items 1 to count. A cyclic 12-item wheel
 * records change and scroll events as it is set and then animated past its end. A 28-item wheel
 * checks that scrolling and animated setting stop at its last index. Idling the main looper is
 * what delivers the end of an animated move.
 */
package com.neusoft.snap.views.wheelview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.neusoft.snap.views.wheelview.adapters.AbstractWheelTextAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The task date wheels: a cyclic month wheel reports the wrap from December to January (the year
 * changes on it), an animated move is a scroll that finishes on the next loop turn (the end time is
 * computed then), and the day wheel stops at its last day.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

    /**
     * Gives count items labelled with their index plus one; the overridden geturrentItem returns 0
     * for every index.
     */
    private static AbstractWheelTextAdapter items(Activity activity, final int count) {
        return new AbstractWheelTextAdapter(activity, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public int getItemsCount() {
                return count;
            }

            @Override
            protected CharSequence getItemText(int index) {
                return String.valueOf(index + 1);
            }

            @Override
            protected int geturrentItem(int index) {
                return 0;
            }
        };
    }

    @Test
    public void monthWrapsAndAnimatedMovesFinishLater() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> events = new ArrayList<String>();
        WheelView months = new WheelView(activity);
        months.setViewAdapter(items(activity, 12));
        months.setCyclic(true);
        months.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                events.add(oldValue + ">" + newValue);
            }
        });
        months.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
                events.add("start");
            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                events.add("finish@" + wheel.getCurrentItem());
            }
        });
        // Without animation, moving from 0 to 11 reports one change and no scroll events.
        months.setCurrentItem(11, false);
        // 12 is past the last index of the cyclic wheel and wraps to 0; the animated move starts a
        // scroll and reports 11>0 at once, but the finish is still pending.
        months.setCurrentItem(12, true);
        assertEquals("[0>11, start, 11>0]", events.toString());
        // Idling the main looper runs the queued step that ends the scroll, reporting the finish
        // on item 0.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[0>11, start, 11>0, finish@0]", events.toString());

        WheelView days = new WheelView(activity);
        days.setViewAdapter(items(activity, 28));
        days.setCurrentItem(20, false);
        // A scroll past the end of this non-cyclic wheel leaves the current item at 27, the last
        // of 28.
        days.scroll(27, 50);
        assertEquals(27, days.getCurrentItem());
        // Index 30 is out of range on a non-cyclic wheel, so the current item stays 27.
        days.setCurrentItem(30, true);
        assertEquals(27, days.getCurrentItem());
    }
}
