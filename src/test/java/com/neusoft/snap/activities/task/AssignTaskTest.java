/*
 * Tests composing a task on the assign tab of TaskMainActivity ("fragementIndex" 2) and finishing
 * it on CompleteAssignTaskActivity. There the principal and participants are chosen in
 * ContactsActivity. pick and tick drive that picker by row label: wait for the list to fill, tick
 * each name, save, then pass the picker's result back to its opener with Tasks.hand. Each test
 * ends by reading the one task the test server stored and comparing its fields with what was
 * entered.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Composing a task on the assign tab, picking the principal and participants with the task picker. */
@RunWith(RobolectricTestRunner.class)
public class AssignTaskTest {

    @Test
    public void composedTaskGoesToThePickedPrincipalWithParticipants() {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class,
                new Intent().putExtra("fragementIndex", 2)).setup().get();
        Tasks.later(150);
        home.findViewById(R.id.next_btn).performClick();
        // The first press, made before any name is typed, is expected to be refused with the
        // empty-name toast; the name is typed only afterwards.
        assertEquals(home.getString(R.string.taskname_not_null), ShadowToast.getTextOfLatestToast());
        // Untouched, the reminder wheel stays on its first row, and that is what is shown and sent.
        assertEquals(home.getString(R.string.nonotice), ((TextView) home.findViewById(R.id.task_remind)).getText().toString());
        ((EditText) home.findViewById(R.id.task_name)).setText("季度总结");
        home.findViewById(R.id.next_btn).performClick();
        Activity compose = Tasks.forResult(home);
        // String.valueOf(compose) becomes the failure message, so a wrong screen or null is named
        // in the report.
        assertTrue(String.valueOf(compose), compose instanceof CompleteAssignTaskActivity);

        compose.findViewById(R.id.participant_layout).performClick();
        // Participants are picked before the principal, each through its own picker. The picked
        // labels are expected to end up as u1001 and u1004 for participants and u1003 for the
        // principal.
        pick(compose, "zhangsan", "zhaoliu");
        compose.findViewById(R.id.leader_layout).performClick();
        pick(compose, "wangwu");
        ((EditText) compose.findViewById(R.id.describe_et)).setText("汇总各部门数据");
        compose.findViewById(R.id.complete_btn).performClick();

        assertTrue(Host.waitFor(compose::isFinishing, 5000));
        // Only the first stored task is read, so the test relies on the store holding no other
        // task.
        Map<String, Object> task = Host.server().store.tasks.values().iterator().next();
        assertEquals("季度总结", task.get("taskName"));
        assertEquals("u1003", task.get("principalId"));
        // Participants are compared as an ordered list, so they are expected in the order they
        // were ticked.
        assertEquals(Arrays.asList("u1001", "u1004"), task.get("participants"));
        assertEquals("汇总各部门数据", task.get("description"));
        assertEquals(0, task.get("state"));
        // The creator u1002's reminder entry is expected as "01" because the wheel was left on its
        // first row.
        assertEquals("01", ((Map<?, ?>) task.get("remindPoints")).get("u1002"));
    }

    @Test
    public void twoColleaguesOfTheSameNameAreBothPicked() {
        // u1001's record is copied into a new map under id u1005, giving the picker two rows with
        // the same label. Because it is a copy, the original record keeps its own id.
        Map<String, Object> namesake = new LinkedHashMap<String, Object>(Host.server().store.users.get("u1001"));
        namesake.put("userId", "u1005");
        Host.server().store.users.put("u1005", namesake);
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class,
                new Intent().putExtra("fragementIndex", 2)).setup().get();
        Tasks.later(150);
        ((EditText) home.findViewById(R.id.task_name)).setText("季度总结");
        home.findViewById(R.id.next_btn).performClick();
        Activity compose = Tasks.forResult(home);
        compose.findViewById(R.id.participant_layout).performClick();
        Activity picker = Tasks.forResult(compose);
        ListView list = (ListView) picker.findViewById(R.id.contact_list);
        // The list counts as loaded once its adapter holds more than two rows.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000));
        // Unlike tick, this loop does not stop at the first match, so every row with the label is
        // ticked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.user_name);
            if (label != null && "zhangsan".contentEquals(label.getText())) {
                row.findViewById(R.id.iv_addcontact).performClick();
            }
        }
        picker.findViewById(R.id.bt_save).performClick();
        Tasks.hand(compose, picker);
        compose.findViewById(R.id.complete_btn).performClick();

        assertTrue(Host.waitFor(compose::isFinishing, 5000));
        Map<String, Object> task = Host.server().store.tasks.values().iterator().next();
        // Compared as sets, so the order in which the two namesakes were ticked does not matter.
        assertEquals(new HashSet<Object>(Arrays.asList("u1001", "u1005")), new HashSet<Object>((List<?>) task.get("participants")));
    }

    /** Ticks the named colleagues in the task picker and saves. */
    static void pick(Activity from, String... names) {
        Activity picker = Tasks.forResult(from);
        assertTrue(String.valueOf(picker), picker instanceof ContactsActivity);
        ListView list = (ListView) picker.findViewById(R.id.contact_list);
        // Waits up to 5 s for the picker's adapter to exist and hold more than two rows before any
        // name is looked up.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000));
        for (String name : names) {
            tick(list, name);
        }
        picker.findViewById(R.id.bt_save).performClick();
        Tasks.hand(from, picker);
    }

    /**
     * Builds a fresh view for each adapter row with getView(i, null, list). Clicks the add icon on
     * the first row whose user_name label equals the name exactly, then stops. Rows without that
     * label are skipped. If nothing matches, the error lists every label seen, each followed by a
     * space. contentEquals compares character content, so a styled label still matches.
     */
    private static void tick(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        StringBuilder seen = new StringBuilder();
        for (int i = 0; i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.user_name);
            if (label != null) {
                seen.append(label.getText()).append(' ');
                if (name.contentEquals(label.getText())) {
                    row.findViewById(R.id.iv_addcontact).performClick();
                    return;
                }
            }
        }
        throw new AssertionError(name + " not in " + seen);
    }
}
