/*
 * Tests the task home screens, each started directly. TaskMainActivity is opened on each tab
 * index; TaskActivity's tiles switch the fragment in main_fragment, and its drag layout slides a
 * side menu open and shut. TaskWaitTodoActivity's due and overdue lists and TaskAssignActivity's
 * title switch to rejected tasks are also covered. shown reads the fragment now in main_fragment.
 * drawFrames draws the whole screen repeatedly so that the slide moves on before positions are
 * checked.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.AssignTaskFragment;
import com.neusoft.snap.fragments.CalendarFragment;
import com.neusoft.snap.fragments.CompeletedFagment;
import com.neusoft.snap.fragments.NotificationFragment;
import com.neusoft.snap.fragments.WaitToDoFragement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The task home screens (started from their manifest entries, as nothing in the app starts them). */
@RunWith(RobolectricTestRunner.class)
public class TaskHomeTest {

    @Test
    public void taskMainShowsTheTabItIsOpenedOnAndItsMenuRowsAnswer() {
        Host.login("lisi", "ls123456");
        // "fragementIndex" i is expected to show tabs[i]: 0 to-do, 1 completed, 2 assign, 3
        // calendar.
        Class<?>[] tabs = {WaitToDoFragement.class, CompeletedFagment.class, AssignTaskFragment.class, CalendarFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            Intent intent = new Intent().putExtra("fragementIndex", i);
            FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class, intent).setup().get();
            // The wait's result is ignored; the assertion below names the shown fragment, or null,
            // if the wrong one appears.
            Host.waitFor(() -> shown(home) != null, 2000);
            assertTrue(String.valueOf(shown(home)), tabs[i].isInstance(shown(home)));
            assertTrue(shown(home).isVisible());
        }
        // Opened without the extra, the home still starts, and tapping groupLout must show a
        // dialog.
        FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class).setup().get();
        home.findViewById(R.id.groupLout).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void taskHomeTilesSwitchTabs() {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        assertTrue(shown(home) instanceof AssignTaskFragment);
        int[] tiles = {R.id.feedLayout, R.id.notificationLayout, R.id.contactLayout, R.id.groupLout};
        // tabs[i] is the fragment expected after tapping tiles[i]; for example, contactLayout is
        // expected to show the completed fragment.
        Class<?>[] tabs = {NotificationFragment.class, WaitToDoFragement.class, CompeletedFagment.class, AssignTaskFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            // Idling the main looper for 150 ms lets the fragment switch run before it is checked.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            assertTrue(String.valueOf(shown(home)), tabs[i].isInstance(shown(home)));
        }
        // The header is expected to show the logged-in user's department, title and name.
        assertTrue(Host.visibleTexts(home).containsAll(java.util.Arrays.asList("技术部", "经理", "lisi")));
    }

    @Test
    public void completedTabsMenuButtonOpensTheSideMenuAndARowSwitchesTheTab() {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        home.findViewById(R.id.contactLayout).performClick();
        Tasks.later(150);
        // main is the fragment container and menu is the drag layout's first child. The menu
        // counts as open once main's left edge is at or past menu's right edge.
        View main = home.findViewById(R.id.main_fragment);
        View menu = ((ViewGroup) home.findViewById(R.id.task_drag_layout)).getChildAt(0);
        assertEquals(0, main.getLeft());
        // The menu button sits inside the fragment's own view, so it is looked up there.
        shown(home).getView().findViewById(R.id.headLeftBtn).performClick();
        // The slide only moves as frames are drawn, so drawFrames runs before positions are
        // compared.
        drawFrames(home);
        assertTrue(main.getLeft() + " " + menu.getRight(), main.getLeft() >= menu.getRight());
        // A side-menu row switches the tab, here to the to-do fragment.
        home.findViewById(R.id.notificationLayout).performClick();
        Tasks.later(150);
        assertTrue(String.valueOf(shown(home)), shown(home) instanceof WaitToDoFragement);
    }

    @Test
    public void draggingTheMainViewRightKeepsTheMenuOpenAndATapOnItClosesIt() {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        View drag = home.findViewById(R.id.task_drag_layout);
        View main = home.findViewById(R.id.main_fragment);
        // All touches run along the drag layout's vertical middle, so only x changes.
        int y = drag.getHeight() / 2;
        Host.touch(drag, MotionEvent.ACTION_DOWN, 20, y);
        // Fourteen move events take the finger from x=40 to x=300 in 20-pixel steps. The release
        // must leave main past half the layout's width.
        for (int x = 40; x <= 300; x += 20) {
            Host.touch(drag, MotionEvent.ACTION_MOVE, x, y);
        }
        Host.touch(drag, MotionEvent.ACTION_UP, 300, y);
        drawFrames(home);
        assertTrue(String.valueOf(main.getLeft()), main.getLeft() > drag.getWidth() / 2);
        // A tap at x=250, with down and up at the same point, lands on the shifted main view and
        // must bring its left edge back to 0.
        Host.touch(drag, MotionEvent.ACTION_DOWN, 250, y);
        Host.touch(drag, MotionEvent.ACTION_UP, 250, y);
        drawFrames(home);
        assertEquals(0, main.getLeft());
    }

    /** The side menu slides while the screen is drawn, as a device draws a frame at a time. */
    private static void drawFrames(FragmentActivity home) {
        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, and createBitmap throws on a zero width
        // or height, so the screen must already be laid out.
        Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // Fifty draws, each preceded by Tasks.later(20), give the slide time to finish.
        for (int i = 0; i < 50; i++) {
            Tasks.later(20);
            screen.draw(frame);
        }
    }

    @Test
    public void toDoScreenListsTasksDueLaterAndItsOverdueFilterTheLateOnes() throws Exception {
        // Seeds a task due in 48 hours, an overdue one (-48) and one from u1001. The to-do list is
        // expected to hold only the first, with a counter of 1.
        Tasks.assign("u1002", "u1002", "整理周报", 48);
        String late = Tasks.assign("u1002", "u1002", "提交报销", -48);
        Tasks.assign("u1001", "u1002", "季度报告", 48);
        Host.login("lisi", "ls123456");
        Activity todo = Robolectric.buildActivity(TaskWaitTodoActivity.class, new Intent()).setup().get();
        ListView list = (ListView) todo.findViewById(R.id.pullToRefreshListView);
        assertTrue(Host.waitFor(() -> TaskDetailTest.rows(list) == 1
                && TaskDetailTest.texts(TaskDetailTest.row(list, 0)).contains("整理周报"), 5000));
        TextView waiting = (TextView) todo.findViewById(R.id.greenCircle);
        assertTrue(Host.waitFor(() -> waiting.isShown() && "1".contentEquals(waiting.getText()), 5000));

        todo.findViewById(R.id.headMidTxt).performClick();
        // The title opens the filter panel; choosing the overdue entry must hide it with GONE and
        // leave only the late task.
        assertEquals(View.VISIBLE, todo.findViewById(R.id.panelLayout).getVisibility());
        todo.findViewById(R.id.overTimeWaitTxt).performClick();
        assertEquals(View.GONE, todo.findViewById(R.id.panelLayout).getVisibility());
        assertEquals(1, TaskDetailTest.rows(list));
        View row = TaskDetailTest.row(list, 0);
        assertTrue(TaskDetailTest.texts(row).contains("提交报销"));
        // Clicking the row must start the detail for a result, with the overdue task's id in
        // "taskId".
        list.performItemClick(row, list.getHeaderViewsCount(), 0);
        Intent open = Shadows.shadowOf(todo).getNextStartedActivityForResult().intent;
        assertEquals(TaskDetailInfoActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(late, open.getStringExtra("taskId"));
    }

    @Test
    public void assignScreenTitleSwitchesToRejectedTasksAndBack() {
        Host.login("lisi", "ls123456");
        Activity assign = Robolectric.buildActivity(TaskAssignActivity.class, new Intent()).setup().get();
        TextView title = (TextView) assign.findViewById(R.id.headMidTxt);
        View panel = assign.findViewById(R.id.panelLayout);
        assertEquals(assign.getString(R.string.asign_task), title.getText().toString());
        title.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assign.findViewById(R.id.reject_task_txt).performClick();
        assertEquals(assign.getString(R.string.refuse_task), title.getText().toString());
        // Choosing rejected tasks hides the panel as INVISIBLE, not GONE as on the to-do screen.
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // After 2.1 s of looper time the tip text is expected to be hidden as well.
        Tasks.later(2100);
        assertEquals(View.INVISIBLE, assign.findViewById(R.id.tip_text).getVisibility());

        title.performClick();
        assign.findViewById(R.id.asign_task_txt).performClick();
        assertEquals(assign.getString(R.string.asign_task), title.getText().toString());
        assertEquals(View.INVISIBLE, panel.getVisibility());
    }

    /**
     * Returns whatever fragment occupies main_fragment, or null before one has been added.
     */
    static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }
}
