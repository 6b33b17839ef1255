/*
 * Drives an XListView that has a two-row adapter and both pull-refresh and pull-load enabled. Its
 * listener appends "refresh" or "more" to a list. One test calls autoRefresh and clicks the
 * footer, with stop calls in between. The other feeds raw touch events that pull the header down
 * and release it.
 */
package com.neusoft.libuicustom.pulltorefresh.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.neusoft.libuicustom.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Refresh starts by autoRefresh or by pulling the header down far enough; load-more by the footer. */
@RunWith(RobolectricTestRunner.class)
public class XListViewTest {

    /**
     * Records listener calls in order; a fresh test instance gives each test an empty list.
     */
    private final List<String> calls = new ArrayList<String>();
    private XListView list;

    @Before
    public void setUp() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        list = new XListView(activity, null);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                new String[] {"a", "b"}));
        list.setPullRefreshEnable(true);
        list.setPullLoadEnable(true);
        // Automatic loading is off, so load-more happens only through the footer clicks in the
        // test.
        list.setAutoLoadEnable(false);
        list.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                calls.add("refresh");
            }

            @Override
            public void onLoadMore() {
                calls.add("more");
            }
        });
        // The list is attached to the activity after it is set up, so both tests work on a list
        // placed in a window.
        activity.setContentView(list);
    }

    @Test
    public void autoRefreshAndFooterClickCallListenerOnceUntilStopped() {
        list.autoRefresh();
        // Ignored while the first refresh is still running, so it adds no second "refresh".
        list.autoRefresh();
        list.stopRefresh();
        // After stopRefresh a new autoRefresh fires again.
        list.autoRefresh();

        View footer = list.findViewById(R.id.footer_hint_text);
        ((View) footer.getParent()).performClick();
        ((View) footer.getParent()).performClick();
        // Until stopLoadMore, the second click adds nothing; after it, the third click fires
        // again.
        list.stopLoadMore();
        ((View) footer.getParent()).performClick();
        // Traced: two refreshes, from the first call and the call after stopRefresh; two loads,
        // from the first click and the click after stopLoadMore.
        assertEquals("[refresh, refresh, more, more]", calls.toString());
    }

    @Test
    public void pullingHeaderPastItsHeightRefreshesOnRelease() {
        // The pull is three header heights in pixels, taken from the library's own dimension, so
        // it tracks the resource.
        int pull = list.getResources().getDimensionPixelSize(R.dimen.header_height) * 3;
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 10 + pull / 2);
        // The pull is split into two moves, half then full, so the list sees a drag in progress
        // before the finger is released.
        touch(MotionEvent.ACTION_MOVE, 10 + pull);
        touch(MotionEvent.ACTION_UP, 10 + pull);
        // Releasing after the full pull fires exactly one refresh.
        assertEquals("[refresh]", calls.toString());
    }

    /**
     * Sends an event straight to onTouchEvent at x = 20, skipping touch dispatch, and recycles it
     * afterwards so the pooled MotionEvent is returned.
     */
    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(now, now, action, 20, y, 0);
        list.onTouchEvent(ev);
        ev.recycle();
    }
}
