/*
 * Tests TaskDetailInfoActivity, reached from a row of a TaskMainActivity tab (openRow) or started
 * directly with a task id (open). Tasks are seeded with Tasks.assign and moved between states with
 * Tasks.post acting as other users. Each step is checked on screen and in the test server's stored
 * task. The helpers texts, findText, row and rows read view trees and list adapters without
 * drawing them; CalendarTest and TaskHomeTest use them too.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/** A task's detail, opened from the to-do tab: completed, its history read, deleted; its comments. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    @Test
    public void creatorCompletesReadsTheHistoryAndDeletes() throws Exception {
        // The logged-in user u1002 is both giver and principal here, so the second button is
        // expected to complete the task.
        String id = Tasks.assign("u1002", "u1002", "整理周报", 48);
        Activity detail = openRow(tab(0), R.id.pullToRefreshListView, "整理周报");
        button(detail, R.id.twotv).performClick();
        // Two dialogs follow: a confirmation, then the success message. Only after both is the
        // stored state expected to be 3.
        Tasks.confirm(detail.getString(R.string.makesuretodonetask));
        Tasks.confirm(detail.getString(R.string.donetasksuccess));
        assertEquals(3, Tasks.task(id).get("state"));
        assertTrue(detail.isFinishing());
        assertTrue(detail.getIntent() != null);

        // The screen is opened again from the id so that it loads the task as completed.
        Activity again = open(id);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(again).contains(again.getString(R.string.taskalreadydone)), 5000));
        // findText returns null when no view shows the text, so a missing history label fails here
        // with a NullPointerException, not an assertion.
        TextView history = findText(again, again.getString(R.string.task_detail_history));
        history.performClick();
        Activity historyScreen = Host.next(again, 3000);
        assertTrue(historyScreen instanceof TaskHistoryActivity);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(historyScreen).contains("完成了任务"), 5000));

        // On the completed task the first button deletes it; the stored task must be gone and the
        // screen finishing.
        button(again, R.id.onetv).performClick();
        Tasks.confirm(again.getString(R.string.deletetasksuccess));
        assertFalse(Host.server().store.tasks.containsKey(id));
        assertTrue(again.isFinishing());
    }

    @Test
    public void changedNameIsSavedWhenLeaving() throws Exception {
        String id = Tasks.assign("u1002", "u1002", "整理周报", 48);
        Activity detail = open(id);
        ((EditText) detail.findViewById(R.id.tasknametv)).setText("整理月报");
        // Going back after editing the name brings up the save prompt. The saved name is awaited
        // rather than asserted at once.
        detail.onBackPressed();
        Tasks.confirm(detail.getString(R.string.contentchangedsave));
        assertTrue(Host.waitFor(() -> "整理月报".equals(Tasks.task(id).get("taskName")), 5000));
    }

    @Test
    public void commentsArePostedAndOwnOnesDeleted() throws Exception {
        // u1001 gives the task to the logged-in user, so every comment below is posted by someone
        // other than the creator.
        String id = Tasks.assign("u1001", "u1002", "客户回访", 48);
        Activity detail = open(id);
        findText(detail, detail.getString(R.string.task_detail_comment)).performClick();
        Activity comments = Host.next(detail, 3000);
        assertTrue(comments instanceof CommentActivity);
        ((EditText) comments.findViewById(R.id.et_com)).setText("明天上午去");
        comments.findViewById(R.id.tv_public).performClick();
        ListView list = (ListView) comments.findViewById(R.id.pullToRefreshListView);
        // rows leaves out header and footer views, so 1 means exactly one comment is listed.
        assertTrue(Host.waitFor(() -> rows(list) == 1, 5000));
        assertEquals("明天上午去", ((java.util.Map<?, ?>) ((java.util.List<?>) Tasks.task(id).get("comments")).get(0)).get("content"));

        // Deleting takes two clicks: the row's delete button, then the screen's bt_delete.
        row(list, 0).findViewById(R.id.btn_delete).performClick();
        comments.findViewById(R.id.bt_delete).performClick();
        assertTrue(Host.waitFor(() -> ((java.util.List<?>) Tasks.task(id).get("comments")).isEmpty(), 5000));
    }

    @Test
    public void aMentionAndATopicAreSentAndListedAsInserted() throws Exception {
        String id = Tasks.assign("u1001", "u1002", "客户回访", 48);
        Activity detail = open(id);
        findText(detail, detail.getString(R.string.task_detail_comment)).performClick();
        Activity comments = Host.next(detail, 3000);
        comments.findViewById(R.id.iv_at).performClick();
        Activity contacts = Tasks.forResult(comments);
        ListView people = (ListView) contacts.findViewById(R.id.contacts_list);
        // A one-element array lets the waitFor lambda record the index it found, since a lambda
        // may only capture effectively final locals.
        final int[] at = {-1};
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                if (texts(people.getAdapter().getView(i, null, people)).contains("zhangsan")) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        // Clicks the row built for the found index, passing that index as both position and id.
        people.performItemClick(people.getAdapter().getView(at[0], null, people), at[0], at[0]);
        Tasks.hand(comments, contacts);
        EditText input = (EditText) comments.findViewById(R.id.et_com);
        // Picking a person inserts "@", the user id and a space, not the shown name.
        assertEquals("@u1001 ", input.getText().toString());
        comments.findViewById(R.id.iv_topic).performClick();
        // The topic button is expected to leave the cursor between two '#' marks. Typing at the
        // selection then yields the "#word#" form asserted below.
        input.getText().insert(input.getSelectionStart(), "回访");
        comments.findViewById(R.id.tv_public).performClick();

        ListView list = (ListView) comments.findViewById(R.id.pullToRefreshListView);
        assertTrue(Host.waitFor(() -> rows(list) == 1, 5000));
        assertEquals("@u1001 #回访#", ((java.util.Map<?, ?>) ((java.util.List<?>) Tasks.task(id).get("comments")).get(0)).get("content"));
        assertTrue(texts(row(list, 0)).contains("@u1001 #回访#"));
    }

    @Test
    public void creatorRestartsACompletedTaskFromTheCompletedTab() throws Exception {
        String id = Tasks.assign("u1002", "u1003", "展会总结", 48);
        // u1003 accepts and then completes the task through the server, so its creator u1002 finds
        // it on the completed tab.
        Tasks.post("u1003", "task/accept", "{\"taskId\":\"" + id + "\"}");
        Tasks.post("u1003", "task/complete", "{\"taskId\":\"" + id + "\"}");
        FragmentActivity home = tab(1);
        Activity detail = openRow(home, R.id.pullToRefreshListView, "展会总结");
        // For a completed task the second button is expected to read the restart string.
        assertEquals(detail.getString(R.string.restart), ((TextView) detail.findViewById(R.id.twotv)).getText().toString());
        button(detail, R.id.twotv).performClick();
        Tasks.confirm(detail.getString(R.string.restartsuccess));
        assertEquals(0, Tasks.task(id).get("state"));
        Tasks.hand(home, detail);
        // Once the detail's result reaches the home, the completed list must be empty, since the
        // restarted task is back in state 0.
        assertEquals(0, rows((ListView) home.findViewById(R.id.pullToRefreshListView)));
    }

    @Test
    public void creatorReallocatesARejectedTaskToAnotherPrincipal() throws Exception {
        // u1002 gives the task to u1003, who rejects it with a reason; that reason must then show
        // in the task's info line.
        String id = rejected("样品寄送", 48, "出差");
        FragmentActivity home = rejectedTab();
        Activity detail = openRow(home, R.id.list_view, "样品寄送");
        assertTrue(((TextView) detail.findViewById(R.id.tasksomeinfo)).getText().toString().contains("出差"));
        detail.findViewById(R.id.mainpersonrl).performClick();
        // The new principal is chosen with AssignTaskTest.pick; the detail's principal label and
        // then the stored principalId u1004 must follow.
        AssignTaskTest.pick(detail, "zhaoliu");
        assertEquals("zhaoliu", ((TextView) detail.findViewById(R.id.mainpersontv)).getText().toString());
        button(detail, R.id.twotv).performClick();
        Tasks.confirm(detail.getString(R.string.restartsuccess));
        assertEquals("u1004", Tasks.task(id).get("principalId"));
        assertEquals(0, Tasks.task(id).get("state"));
    }

    @Test
    public void aPullOnTheRejectedListShowsATaskRejectedSince() throws Exception {
        rejected("样品寄送", 48, "出差");
        FragmentActivity home = rejectedTab();
        ListView list = (ListView) home.findViewById(R.id.list_view);
        // The first rejected task is awaited on the list before the second exists.
        assertTrue(Host.waitFor(() -> rows(list) == 1, 5000));

        // The second task is rejected only after the list has loaded, so only the pull can bring
        // it in, growing the list to two rows.
        rejected("展位布置", 24, "请假");
        Host.pullDown(list);
        assertTrue(Host.waitFor(() -> rows(list) == 2, 5000));
    }

    @Test
    public void participantChangesHisOwnReminder() throws Exception {
        // u1001 is giver and principal; the trailing argument adds the logged-in user u1002 as a
        // participant.
        String id = Tasks.assign("u1001", "u1001", "安全检查", 48, "u1002");
        Activity detail = openRow(tab(0), R.id.pullToRefreshListView, "安全检查");
        detail.findViewById(R.id.noticetimerl).performClick();
        Tasks.later(1000);
        View wheel = detail.findViewById(R.id.notice);
        // One wheel row is taken as a fifth of the wheel's height, at least 1 pixel; a 500-pixel
        // wheel gives 100.
        int item = Math.max(1, wheel.getHeight() / 5);
        // Dragging up three rows from y=100 and releasing should move only the participant's
        // reminder to "04". The creator's stays "01", and the label shows the ten-minute string.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 100, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 0, 100 - 3 * item, 0));
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 0, 100 - 3 * item, 0));
        java.util.Map<?, ?> reminders = (java.util.Map<?, ?>) Tasks.task(id).get("remindPoints");
        assertTrue(Host.waitFor(() -> "04".equals(reminders.get("u1002")), 5000));
        assertEquals("01", reminders.get("u1001"));
        assertEquals(detail.getString(R.string.tenmins), ((TextView) detail.findViewById(R.id.noticetimetv)).getText().toString());
    }

    /** The task home on one of its tabs (0 to-do, 1 completed, 2 assign), for lisi. */
    /** A task u1002 gave u1003, who turned it down for that reason; returns its id. */
    private static String rejected(String name, double hoursFromNow, String reason) throws Exception {
        String id = Tasks.assign("u1002", "u1003", name, hoursFromNow);
        Tasks.post("u1003", "task/reject", "{\"taskId\":\"" + id + "\",\"rejectionReasion\":\"" + reason + "\"}");
        return id;
    }

    /** The assign tab showing its rejected list. */
    private static FragmentActivity rejectedTab() {
        // Tab 2 is the assign tab; its title opens a panel whose reject entry switches the list to
        // rejected tasks.
        FragmentActivity home = tab(2);
        home.findViewById(R.id.headMidTxt).performClick();
        home.findViewById(R.id.reject_task_txt).performClick();
        return home;
    }

    /**
     * Logs in before building the home, so the tab loads that user's tasks; "fragementIndex" picks
     * the tab.
     */
    private static FragmentActivity tab(int index) {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class, new Intent().putExtra("fragementIndex", index)).setup().get();
        Tasks.later(150);
        return home;
    }

    /** Opens the task from its row in the tab's list, as a person would. */
    private static Activity openRow(FragmentActivity home, int listId, String name) {
        ListView list = (ListView) home.findViewById(listId);
        // Waits until the tab lists at least one row before searching for the name.
        assertTrue(Host.waitFor(() -> rows(list) > 0, 5000));
        for (int i = 0; i < rows(list); i++) {
            View row = row(list, i);
            // texts reads every TextView in the row whether shown or not, so either check may find
            // the name.
            if (Host.visibleTexts(row).contains(name) || texts(row).contains(name)) {
                // i counts data rows, while performItemClick takes an adapter position, so the
                // header count is added.
                list.performItemClick(row, i + list.getHeaderViewsCount(), i);
                Activity detail = Tasks.forResult(home);
                // Waits for the name to appear on the detail screen, but does not fail if it never
                // does.
                Host.waitFor(() -> texts(detail.getWindow().getDecorView()).contains(name), 5000);
                return detail;
            }
        }
        throw new AssertionError(name + " not on the tab");
    }

    private static Activity open(String id) {
        // Needs seeded users, and logs in only when no profile is current, so it works after tab()
        // or on its own.
        if (Host.server().store.users.isEmpty()) {
            throw new IllegalStateException();
        }
        if (com.neusoft.nmaf.im.UserProfileManager.getInstance().getCurrentUserInfo() == null) {
            Host.login("lisi", "ls123456");
        }
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), TaskDetailInfoActivity.class)
                .putExtra("taskId", id).putExtra("position", 0);
        Activity detail = Robolectric.buildActivity(TaskDetailInfoActivity.class, intent).setup().get();
        // The name field fills once the task loads; the wait is not asserted.
        Host.waitFor(() -> !((TextView) detail.findViewById(R.id.tasknametv)).getText().toString().isEmpty(), 5000);
        return detail;
    }

    private static View button(Activity a, int label) {
        // The ids name button labels, and the tests click each label's parent, so the parent is
        // returned.
        return (View) a.findViewById(label).getParent();
    }

    private static TextView findText(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search for the first TextView whose text equals the given text exactly; returns
     * null when there is none.
     */
    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static int rows(ListView list) {
        // Returns 0 while no adapter is set. Otherwise subtracts header and footer views: an
        // adapter count of 3 with one header and one footer gives 1.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    static View row(ListView list, int i) {
        ListAdapter a = list.getAdapter();
        // i counts data rows, so the header count is added to reach the adapter position.
        return a.getView(i + list.getHeaderViewsCount(), null, list);
    }

    /**
     * Gathers the text of every TextView in the tree, parent before children, including views that
     * are not shown.
     */
    static java.util.List<String> texts(View v) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }
}
