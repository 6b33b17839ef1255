/*
 * Opens the task screens and several account screens in turn and checks each one with shows, which
 * fails when Host.blankControls reports any control left blank. Every step opens a screen, dialog
 * or popup window and passes its root view with a label that becomes the failure message. Screens
 * started normally are reached through Host.next, screens started for a result are built by
 * Tasks.forResult, and popup windows are read from the application's shadow. The main looper is
 * advanced after taps so that delayed posts have run before a check.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.pingan.activity.AgreementActivity;
import com.neusoft.snap.pingan.activity.ExpertActivity;
import com.neusoft.snap.pingan.activity.FunctionActivity;
import com.neusoft.snap.pingan.activity.ReRegisterActivity;
import com.neusoft.snap.pingan.activity.WorkTabTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;

/** Each control of the task and PingAn screens shows a word or a shape a person can see and tap (text measured as drawn). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TaskScreensShowControlsTest {

    @Test
    public void taskTabsTheirHeadersAndTheCalendars() throws Exception {
        // A task assigned to u1002 before login gives the waiting-tasks list a row that is found
        // later by its name.
        Tasks.assign("u1001", "u1002", "季度报告", 48);
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        Tasks.later(150);
        shows("assign tab", home);
        // Each tile is tapped in turn, and the looper is advanced 150 ms before the check; the
        // tile's resource entry name labels any failure.
        int[] tabs = {R.id.feedLayout, R.id.contactLayout, R.id.notificationLayout};
        for (int tab : tabs) {
            home.findViewById(tab).performClick();
            Tasks.later(150);
            shows(home.getResources().getResourceEntryName(tab), home);
        }
        home.findViewById(R.id.headMidTxt).performClick();
        shows("to-do filter", home);
        home.findViewById(R.id.headRightLout).performClick();
        Activity waiting = Host.next(home, 3000);
        ListView rows = (ListView) waiting.findViewById(R.id.pullToRefreshListView);
        // The waiting list must show the assigned task's name before it is checked.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(rows).contains("季度报告"), 5000));
        shows("waiting tasks", waiting);
        // The first data row comes after the header views, so its index is getHeaderViewsCount();
        // its ibt_more button opens the popup checked next.
        View more = rows.getChildAt(rows.getHeaderViewsCount()).findViewById(R.id.ibt_more);
        more.performClick();
        shows("accept or refuse", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView());

        // The fragementIndex extra picks the page TaskMainActivity opens: 3 here for the calendar
        // check, 2 further down for the composer check.
        FragmentActivity calendar = Robolectric.buildActivity(TaskMainActivity.class, new Intent().putExtra("fragementIndex", 3)).setup().get();
        Tasks.later(150);
        assertTrue(Host.waitFor(() -> calendar.findViewById(R.id.content).isShown(), 5000));
        shows("calendar", calendar);
        calendar.findViewById(R.id.headContactLout).performClick();
        Activity people = Host.next(calendar, 3000);
        shows("colleagues", people);
        ListView list = (ListView) people.findViewById(R.id.contact_list);
        // Row 1 is clicked only once the adapter holds more than two rows; it is built with
        // getView and clicked to open that colleague's screen.
        assertTrue(Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2, 5000));
        list.getAdapter().getView(1, null, list).performClick();
        Activity colleague = Host.next(people, 3000);
        Tasks.later(150);
        assertTrue(Host.waitFor(() -> colleague.findViewById(R.id.content).isShown(), 5000));
        shows("colleague's calendar", colleague);
    }

    @Test
    public void aTasksDetailCommentsHistoryAndComposer() throws Exception {
        // The same account is both creator and principal of this task.
        String id = Tasks.assign("u1002", "u1002", "整理周报", 48);
        Host.login("lisi", "ls123456");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), TaskDetailInfoActivity.class).putExtra("taskId", id);
        Activity detail = Robolectric.buildActivity(TaskDetailInfoActivity.class, open).setup().get();
        EditText name = (EditText) detail.findViewById(R.id.tasknametv);
        // The name field fills in once the task has loaded, so a non-empty name marks the detail
        // as ready to check.
        assertTrue(Host.waitFor(() -> name.getText().length() > 0, 5000));
        shows("detail", detail);
        // Editing the name before tapping the twotv row's parent makes the screen ask whether to
        // save first; that dialog is checked, then dismissed so the later taps reach the detail.
        name.setText("整理月报");
        ((View) detail.findViewById(R.id.twotv).getParent()).performClick();
        shows("save first?", ShadowDialog.getLatestDialog().getWindow().getDecorView());
        ShadowDialog.getLatestDialog().dismiss();
        // The comment and history entries are found by their shown strings, and each one opens its
        // own screen from the detail.
        for (String label : new String[] {detail.getString(R.string.task_detail_comment), detail.getString(R.string.task_detail_history)}) {
            TaskDetailTest.findText(detail.getWindow().getDecorView(), label).performClick();
            Activity next = Host.next(detail, 3000);
            Tasks.later(150);
            shows(label, next);
        }

        FragmentActivity assign = Robolectric.buildActivity(TaskMainActivity.class, new Intent().putExtra("fragementIndex", 2)).setup().get();
        Tasks.later(150);
        ((EditText) assign.findViewById(R.id.task_name)).setText("季度总结");
        // A name is typed first so that next_btn starts the composer for a result, which
        // Tasks.forResult then builds.
        assign.findViewById(R.id.next_btn).performClick();
        shows("composer", Tasks.forResult(assign));
    }

    @Test
    public void pinganScreens() {
        Activity login = Host.loginScreen();
        // The register and find-password screens are both reached from the login screen.
        login.findViewById(R.id.register).performClick();
        Activity register = Host.next(login, 3000);
        shows("register", register);
        register.findViewById(R.id.pingan_act_register_agreement).performClick();
        View agreement = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView();
        shows("agreement popup", agreement);
        // Besides having no blank controls, the agreement popup must show both the agree and the
        // refuse strings.
        assertTrue(Host.visibleTexts(agreement).containsAll(Arrays.asList(
                register.getString(R.string.agreement_agree), register.getString(R.string.refuse))));
        login.findViewById(R.id.change_pwd).performClick();
        shows("find password", Host.next(login, 3000));
        shows("agreement", Robolectric.setupActivity(AgreementActivity.class));
        shows("register again", Robolectric.setupActivity(ReRegisterActivity.class));
        shows("functions", Robolectric.setupActivity(FunctionActivity.class));

        // Logging in as wangwu lands on ExpertActivity; expert_head_right_lin being shown marks
        // that screen as loaded.
        Activity expert = Host.login("wangwu", "ww123456");
        assertTrue(expert instanceof ExpertActivity);
        assertTrue(Host.waitFor(() -> expert.findViewById(R.id.expert_head_right_lin).isShown(), 5000));
        shows("one-touch questions", expert);
        expert.findViewById(R.id.btn_chat_add).performClick();
        // The add panel appears after a posted step, so the looper is advanced 100 ms before the
        // check.
        Tasks.later(100);
        shows("add panel", expert);
    }

    @Test
    public void workTabProjectsAndRefusals() {
        // A refused invitation is seeded first so that the invite list later holds exactly one
        // row.
        WorkTabTest.seedRefusedInvitation();
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_work).performClick();
        // The wait's result is not asserted; the click on the next line fails if task_project
        // never appears.
        Host.waitFor(() -> main.findViewById(R.id.task_project) != null, 3000);
        main.findViewById(R.id.task_project).performClick();
        Activity projects = Host.next(main, 3000);
        ListView rows = (ListView) projects.findViewById(R.id.pingan_act_project_list_lv);
        assertTrue(Host.waitFor(() -> rows.getChildCount() == 1, 5000));
        shows("projects", projects);
        projects.findViewById(R.id.pingan_head_txt_right).performClick();
        // The right header text starts the new-project form for a result, which forResult builds
        // so its date popup can be opened.
        Activity form = Tasks.forResult(projects);
        shows("new project", form);
        form.findViewById(R.id.pingan_activity_create_invite_start_time_lin).performClick();
        shows("date", shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().getRootView());

        main.findViewById(R.id.task_invite).performClick();
        Activity invites = Host.next(main, 3000);
        ListView list = (ListView) invites.findViewById(R.id.pingan_act_invite_lv);
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // A click on position 0 with a null view opens the refusals screen for the single invite.
        list.performItemClick(null, 0, 0);
        shows("refusals", Host.next(invites, 3000));
    }

    private static void shows(String screen, Activity a) {
        shows(screen, a.getWindow().getDecorView());
    }

    /** Once the screen has laid out what it was last given, none of its controls is blank. */
    private static void shows(String screen, View root) {
        // Each poll advances the looper 20 ms and then looks for blank controls, for at most 1500;
        // the wait's outcome is ignored because the assertion below reports the screen label and
        // the blank controls still found.
        Host.waitFor(() -> {
            Tasks.later(20);
            return Host.blankControls(root).isEmpty();
        }, 1500);
        assertEquals(screen, Collections.emptyList(), Host.blankControls(root));
    }
}
