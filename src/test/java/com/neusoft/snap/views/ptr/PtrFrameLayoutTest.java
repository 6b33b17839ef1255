/*
 * Drives PtrFrameLayout with synthetic touch gestures and records, in order, which PtrUIHandler
 * and PtrHandler callbacks fire. frame() wraps the content with a header, and show() measures and
 * lays out the frame so the header height is known. pull() sends a down, two moves and an up, and
 * send() dispatches one MotionEvent. Timed steps sleep and then flush Robolectric's foreground
 * scheduler, so the scroll-back finishes before the calls are checked.
 */
package com.neusoft.snap.views.ptr;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact and chat lists reload on a pull: a pull past the refresh offset starts one refresh, a
 * short pull none, and refreshComplete brings the header back to its start.
 */
@RunWith(RobolectricTestRunner.class)
public class PtrFrameLayoutTest {

    @Test
    public void pullPastOffsetRefreshesOnceAndCompleteResets() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[]{"a", "b"}));
        final PtrFrameLayout frame = frame(activity, list);
        // A ratio of 1.2 times the 100 px header gives the refresh offset of 120 checked after
        // layout.
        frame.setRatioOfHeaderHeightToRefresh(1.2f);
        final List<String> calls = new ArrayList<String>();
        frame.addPtrUIHandler(new PtrUIHandler() {
            public void onUIReset(PtrFrameLayout f) { calls.add("reset"); }
            public void onUIRefreshPrepare(PtrFrameLayout f) { calls.add("prepare"); }
            public void onUIRefreshBegin(PtrFrameLayout f) { calls.add("begin"); }
            public void onUIRefreshComplete(PtrFrameLayout f) { calls.add("complete"); }
            public void onUIPositionChange(PtrFrameLayout f, boolean touch, byte status, int last, int cur, float o, float c) { }
        });
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View content, View h) {
                return PtrDefaultHandler.checkContentCanBePulledDown(f, content, h);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                calls.add("refresh");
            }
        });
        show(activity, frame);
        assertEquals(120, frame.getOffsetToRefresh());

        // With resistance 1, a 60 px pull moves the header 60 px, short of 120. Only prepare
        // fires, and on release the header scrolls back and reset follows.
        pull(frame, 60);
        // The sleep lets the scroll-back's time pass, and the flush then runs its queued steps.
        SystemClock.sleep(300);
        Robolectric.flushForegroundThreadScheduler();
        assertEquals("[prepare, reset]", calls.toString());

        calls.clear();
        // 150 px passes the 120 offset, so the release starts the refresh: the UI handler's begin,
        // then the PtrHandler's onRefreshBegin.
        pull(frame, 150);
        assertEquals("[prepare, begin, refresh]", calls.toString());
        // Because the header is kept during the refresh, only refreshComplete starts its return;
        // complete and then reset fire once the return scroll ends, within the 1100 ms waited.
        frame.refreshComplete();
        SystemClock.sleep(1100);
        Robolectric.flushForegroundThreadScheduler();
        assertEquals("[prepare, begin, refresh, complete, reset]", calls.toString());
    }

    /** A refresh that ends while the finger holds the header, pushed back to the top, leaves the next pull refreshing. */
    @Test
    public void refreshEndedUnderTheFingerLetsTheNextPullRefresh() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // A plain View as content and a handler that always allows refresh keep the content's own
        // scroll state out of this test.
        PtrFrameLayout frame = frame(activity, new View(activity));
        final List<String> calls = new ArrayList<String>();
        frame.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout f, View content, View h) {
                return true;
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout f) {
                calls.add("refresh");
            }
        });
        show(activity, frame);

        pull(frame, 150);
        long t = SystemClock.uptimeMillis();
        // The finger goes down on the still-open header at y=200 before the refresh ends, so the
        // completion arrives while it is touched.
        send(frame, t, MotionEvent.ACTION_DOWN, 200);
        frame.refreshComplete();
        // Dragging to y=0 pushes the header back to the top under the finger, and then the finger
        // lifts.
        send(frame, t, MotionEvent.ACTION_MOVE, 0);
        send(frame, t, MotionEvent.ACTION_UP, 0);
        // This pull must start a second refresh, giving two entries.
        pull(frame, 150);
        assertEquals("[refresh, refresh]", calls.toString());
    }

    /** A frame around the content, with a 100 px header, no resistance, keeping the header while it refreshes. */
    private static PtrFrameLayout frame(Activity activity, View content) {
        PtrFrameLayout frame = new PtrFrameLayout(activity);
        frame.addView(content);
        // Called directly because no inflater runs for a frame built in code; the content is added
        // first so it is present when this runs.
        frame.onFinishInflate();
        View header = new View(activity);
        // The minimum height gives the header a measured height of 100, the base for the refresh
        // offset.
        header.setMinimumHeight(100);
        frame.setHeaderView(header);
        // Resistance 1 moves the header one pixel per pixel of finger travel, so the pull
        // distances below equal header offsets.
        frame.setResistance(1f);
        frame.setKeepHeaderWhenRefresh(true);
        return frame;
    }

    /** Shows the frame as the activity's content, laid out at 480 by 800. */
    private static void show(Activity activity, PtrFrameLayout frame) {
        activity.setContentView(frame);
        frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 480, 800);
    }

    /**
     * Sends one whole gesture from y=10 down by distance, in two equal moves, with every event
     * sharing one down time.
     */
    private static void pull(View v, float distance) {
        long t = SystemClock.uptimeMillis();
        send(v, t, MotionEvent.ACTION_DOWN, 10);
        send(v, t, MotionEvent.ACTION_MOVE, 10 + distance / 2);
        send(v, t, MotionEvent.ACTION_MOVE, 10 + distance);
        send(v, t, MotionEvent.ACTION_UP, 10 + distance);
    }

    /**
     * One event at x=50 and the given y; the shared downTime ties the events into one gesture, and
     * each event is recycled once it has been dispatched.
     */
    private static void send(View v, long downTime, int action, float y) {
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 50, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }
}
