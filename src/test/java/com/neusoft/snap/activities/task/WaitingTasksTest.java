/*
 * Has u1001 assign two tasks to lisi, opens the waiting-tasks screen from TaskMainActivity's
 * header and handles each task through its detail screen. The detail is started for a result and
 * built by Tasks.forResult, and its result is handed back with Tasks.hand before the server's
 * store is read. The first task is accepted and must reach state 2. The second is refused, first
 * with an empty reason that only raises a toast and then with a reason; the store must then keep
 * state 1 and the reason in rejectionReasion. At the end the list holds no data rows.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Tasks waiting for me to accept, reached from the to-do tab: accept one, reject another with a reason. */
@RunWith(RobolectricTestRunner.class)
public class WaitingTasksTest {

    @Test
    public void principalAcceptsOneAndRejectsAnotherWithAReason() throws Exception {
        String report = Tasks.assign("u1001", "u1002", "季度报告", 48);
        String visit = Tasks.assign("u1001", "u1002", "客户拜访", 24);
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class, new Intent()).setup().get();
        home.findViewById(R.id.headRightLout).performClick();
        Activity waiting = Host.next(home, 3000);
        assertTrue(waiting instanceof WaitRecTaskActivity);
        ListView rows = (ListView) waiting.findViewById(R.id.pullToRefreshListView);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(rows).contains("季度报告"), 5000));

        open(rows, "季度报告");
        Activity detail = Tasks.forResult(waiting);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(detail).contains("季度报告") || texts(detail).contains("季度报告"), 5000));
        ((android.view.View) detail.findViewById(R.id.twotv).getParent()).performClick();
        Tasks.confirm(detail.getString(R.string.accepttasksuccess));
        assertTrue(detail.isFinishing());
        // The finished detail's result is handed back to the waiting screen; the final row count
        // depends on each task being handed back this way.
        Tasks.hand(waiting, detail);
        assertEquals(2, Tasks.task(report).get("state"));

        open(rows, "客户拜访");
        Activity second = Tasks.forResult(waiting);
        Host.waitFor(() -> texts(second).contains("客户拜访"), 5000);
        ((android.view.View) second.findViewById(R.id.onetv).getParent()).performClick();
        Dialog refuse = ShadowDialog.getLatestDialog();
        // Submitting with an empty reason must be refused with a toast, leaving the dialog open
        // for the second submit.
        refuse.findViewById(R.id.bt_submit).performClick();
        assertEquals(second.getString(R.string.reasoncannotbenull), ShadowToast.getTextOfLatestToast());
        ((EditText) refuse.findViewById(R.id.et_refuse)).setText("时间冲突");
        refuse.findViewById(R.id.bt_submit).performClick();
        Tasks.confirm(second.getString(R.string.refusetasksuccess));
        Tasks.hand(waiting, second);
        assertEquals(1, Tasks.task(visit).get("state"));
        assertEquals("时间冲突", Tasks.task(visit).get("rejectionReasion"));
        // Data rows are the adapter count less headers and footers; with one task accepted and the
        // other refused, 2 - 2 = 0 remain.
        assertEquals(0, rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
    }

    static java.util.List<String> texts(Activity a) {
        return Host.visibleTexts(a);
    }

    private static void open(ListView rows, String name) {
        android.widget.ListAdapter a = rows.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            android.view.View row = a.getView(i, null, rows);
            // Rows without tv_task_name are passed over, and the name must match the full text
            // exactly.
            if (row.findViewById(R.id.tv_task_name) != null
                    && name.equals(((android.widget.TextView) row.findViewById(R.id.tv_task_name)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // A missing name fails with the texts the list does show, so the message tells what was
        // listed instead.
        throw new AssertionError(name + " not listed: " + Host.visibleTexts(rows));
    }
}
