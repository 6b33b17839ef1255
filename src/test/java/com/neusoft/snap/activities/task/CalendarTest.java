/*
 * Tests the task calendar: u1001 gives one task to u1002 (the logged-in user) and one to u1003,
 * both due 48 hours ahead. TaskMainActivity opens on tab 3, and the first marked day is tapped
 * until the day's list shows only the logged-in user's task. The same steps repeat on
 * ColleagueCalendarActivity after u1003's row is picked from the contact button; that list must
 * hold only the colleague's task. tapMarkedDay and marked find a day by walking each month row's
 * views; rowOf finds a picker row by its label.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My task calendar (calendar tab, its three-month view) and a colleague's, picked from its contact button. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void markedDayListsMyTasksAndAColleaguesCalendarHisOwn() throws Exception {
        Tasks.assign("u1001", "u1002", "季度预算", 48);
        Tasks.assign("u1001", "u1003", "展会布置", 48);
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class,
                new Intent().putExtra("fragementIndex", 3)).setup().get();
        // The calendar view is created after setup, so its presence is awaited before any month
        // list is read.
        assertTrue(Host.waitFor(() -> home.findViewById(R.id.calendar_view) != null, 3000));
        Tasks.later(150);
        ListView calendar = (ListView) home.findViewById(R.id.calendar_months_view);
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // waitFor retries tapMarkedDay until it returns true, so day marks that appear after the
        // first load are still found.
        assertTrue(Host.waitFor(() -> tapMarkedDay(calendar), 5000));
        Tasks.later(600);
        assertTrue(Host.waitFor(() -> TaskDetailTest.texts(list.getAdapter().getView(0, null, list)).contains("季度预算"), 5000));
        // Exactly one row: the task given to u1003 must not appear on the logged-in user's day.
        assertEquals(1, list.getAdapter().getCount());

        home.findViewById(R.id.headContactLout).performClick();
        Activity picker = Host.next(home, 3000);
        assertTrue(picker instanceof ContactsActivity);
        ListView people = (ListView) picker.findViewById(R.id.contact_list);
        assertTrue(Host.waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() > 2, 5000));
        rowOf(people, "wangwu").performClick();
        Activity colleague = Host.next(picker, 3000);
        assertTrue(colleague instanceof ColleagueCalendarActivity);
        Tasks.later(600);
        ListView his = (ListView) colleague.findViewById(R.id.calendar_months_view);
        ListView hisList = (ListView) colleague.findViewById(R.id.list_view);
        assertTrue(Host.waitFor(() -> tapMarkedDay(his), 5000));
        Tasks.later(600);
        // The colleague's list must have an adapter, exactly one row, and that row must show the
        // colleague's task name.
        assertTrue(Host.waitFor(() -> hisList.getAdapter() != null && hisList.getAdapter().getCount() == 1
                && TaskDetailTest.texts(hisList.getAdapter().getView(0, null, hisList)).contains("展会布置"), 5000));
    }

    /** Taps the first day marked with tasks (shown white on colour); false while none is marked. */
    private static boolean tapMarkedDay(ListView calendar) {
        // Rebuilds each month row with getView and clicks only the first marked day in adapter
        // order. A null adapter ends the loop at once and returns false, which waitFor treats as
        // not ready yet.
        ListAdapter a = calendar.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View marked = marked(a.getView(i, null, calendar));
            if (marked != null) {
                marked.performClick();
                return true;
            }
        }
        return false;
    }

    private static View marked(View v) {
        // A view counts as marked only if it is a TextView drawn exactly in Color.WHITE that also
        // has a click listener.
        if (v instanceof TextView && ((TextView) v).getCurrentTextColor() == Color.WHITE && v.hasOnClickListeners()) {
            return v;
        }
        // Children are searched in order and depth-first, so the first match found wins.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View m = marked(((ViewGroup) v).getChildAt(i));
                if (m != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /**
     * Works like tick in AssignTaskTest, but returns the matching row instead of clicking its add
     * icon.
     */
    private static View rowOf(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.user_name);
            if (label != null && name.contentEquals(label.getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }
}
