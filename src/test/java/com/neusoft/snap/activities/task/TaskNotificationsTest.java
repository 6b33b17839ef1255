/*
 * Drives the task home screen under Robolectric while logged in as lisi, with tasks put on the
 * server by another account through Tasks.assign. Each test opens TaskActivity, taps the
 * notification tile and advances the main looper so delayed posts run. It then reads the rows of
 * list_view through the TaskDetailTest helpers. The tests check that a row whose task was removed
 * opens a dialog while a kept task opens TaskDetailInfoActivity, that a pull-down after an empty
 * first load shows a new row, and that the unread count shows on opening.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Task notifications on the task home's notification tile; a row opens the task, or tells it was deleted. */
@RunWith(RobolectricTestRunner.class)
public class TaskNotificationsTest {

    @Test
    public void assignedTaskIsToldAndOpensItsDetail() throws Exception {
        // Both tasks go from u1001 to u1002; only the first one's id is needed for the final check
        // of the opened detail.
        String kept = Tasks.assign("u1001", "u1002", "盘点库存", 48);
        String gone = Tasks.assign("u1001", "u1002", "旧任务", 48);
        // Removing the second task from the server's store right after assigning it leaves its
        // notification listed but its task gone.
        Host.server().store.tasks.remove(gone);
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        home.findViewById(R.id.feedLayout).performClick();
        Tasks.later(150);
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // The two rows' texts are joined so that the notification wording can be found in either
        // row.
        assertTrue(Host.waitFor(() -> TaskDetailTest.rows(list) == 2, 5000));
        String first = String.join("", TaskDetailTest.texts(TaskDetailTest.row(list, 0)));
        String second = String.join("", TaskDetailTest.texts(TaskDetailTest.row(list, 1)));
        assertTrue(first + second, (first + second).contains("给你分配了新的任务"));

        // The row order is not fixed by the test, so the kept task is found by its name: if row 0
        // holds it, keptRow is 0 and the removed task's row is 1 - 0 = 1.
        int keptRow = first.contains("盘点库存") ? 0 : 1;
        TaskDetailTest.row(list, 1 - keptRow).performClick();
        // Tapping the removed task's row must show a dialog instead of opening a screen.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));

        TaskDetailTest.row(list, keptRow).performClick();
        Activity detail = Host.next(home, 5000);
        assertTrue(String.valueOf(detail), detail instanceof TaskDetailInfoActivity);
        // The detail must carry the kept task's id in its "taskId" extra, not the removed one's.
        assertEquals(kept, detail.getIntent().getStringExtra("taskId"));
    }

    @Test
    public void aPullAfterAnEmptyFirstLoadShowsTheNewNotification() throws Exception {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        home.findViewById(R.id.feedLayout).performClick();
        Tasks.later(150);
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // With nothing assigned, the first load is taken as done once its dialog is no longer
        // showing, and the list must be empty at that point.
        assertTrue(Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000));
        assertEquals(0, TaskDetailTest.rows(list));

        Tasks.assign("u1001", "u1002", "盘点库存", 48);
        // The task is assigned only after the empty first load, so a single row can only come from
        // the pull-down reload.
        Host.pullDown(list);
        assertTrue(Host.waitFor(() -> TaskDetailTest.rows(list) == 1, 5000));
        assertTrue(String.join("", TaskDetailTest.texts(TaskDetailTest.row(list, 0))).contains("盘点库存"));
    }

    @Test
    public void theNotificationTileShowsTheUnreadCountOnOpening() throws Exception {
        Tasks.assign("u1001", "u1002", "盘点库存", 48);
        Host.login("lisi", "ls123456");
        ActivityController<TaskActivity> opened = Robolectric.buildActivity(TaskActivity.class).setup();
        // The ids are crossed: feedNotification is the bubble on the notification tile.
        TextView bubble = (TextView) opened.get().findViewById(R.id.feedNotification);
        // One task was assigned before login, so the bubble must show "1" without the tile being
        // tapped.
        assertTrue(Host.waitFor(() -> bubble.isShown() && "1".contentEquals(bubble.getText()), 5000));
        opened.pause().stop().destroy();
    }
}
