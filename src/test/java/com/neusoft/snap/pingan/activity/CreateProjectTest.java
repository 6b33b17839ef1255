/*
 * Drives the project-creation flow from the work tab, building each sub-screen by hand with
 * Robolectric and passing its result back. forResult starts a requested screen, and hand later
 * returns that screen's result to the screen that asked. The two must be used as a pair on the
 * same caller. The form's picked people live in lists on SnapApplication, so @After empties them.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import com.neusoft.snap.SnapApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Projects from the work tab: a new project with two stages, a participant and a reporter, who are invited. */
@RunWith(RobolectricTestRunner.class)
public class CreateProjectTest {

    /** The form clears the picked people when it is destroyed; this test leaves it open. */
    @After
    public void closeTheForm() {
        SnapApplication.getPlayersList().clear();
        SnapApplication.getReportManList().clear();
    }

    @Test
    public void newProjectWithStagesAndPeopleIsListedAndInvitesThem() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_work).performClick();
        // Clicking the work tab fills in the tiles; the project tile is waited for before it is
        // clicked.
        Host.waitFor(() -> main.findViewById(R.id.task_project) != null, 3000);
        main.findViewById(R.id.task_project).performClick();
        Activity list = Host.next(main, 3000);
        assertTrue(list instanceof ProjectListActivity);
        list.findViewById(R.id.pingan_head_txt_right).performClick();
        // The add button on the project list starts the creation form for a result.
        Activity form = forResult(list);
        assertTrue(form instanceof CreateProjectActivity);

        ((EditText) form.findViewById(R.id.pingan_activity_create_project_project_name)).setText("园区扩建");
        ((TextView) form.findViewById(R.id.pingan_activity_create_project_start_time)).setText("2030-01-01");
        ((TextView) form.findViewById(R.id.pingan_activity_create_project_end_time)).setText("2030-12-31");
        // Index 0 of the colleague list becomes the participant and index 1 the reporter.
        pickPerson(form, R.id.pingan_activity_create_project_players_lin, 0);
        pickPerson(form, R.id.pingan_activity_create_project_report_person_lin, 1);
        addStage(form, "立项", "2030-03-01");
        form.findViewById(R.id.pingan_head_txt_right).performClick();
        // With only one stage, saving is refused with the at-least-two-stages toast and the form
        // stays open.
        assertEquals("项目阶段不能小于两个", ShadowToast.getTextOfLatestToast());
        addStage(form, "验收", "2030-06-01");
        form.findViewById(R.id.pingan_head_txt_right).performClick();

        // With a second stage added, the save is sent and the form finishes once the server
        // accepts it.
        assertTrue(Host.waitFor(form::isFinishing, 5000));
        // The form's result reaches the list only when it is handed over, which triggers the
        // success toast and the reload.
        hand(list, form);
        assertEquals("新建项目成功", ShadowToast.getTextOfLatestToast());
        ListView rows = (ListView) list.findViewById(R.id.pingan_act_project_list_lv);
        assertTrue(Host.waitFor(() -> rows.getAdapter().getCount() == 1, 5000));
        Map<String, Object> project = Host.server().store.projects.get(0);
        assertEquals("园区扩建", project.get("projectName"));
        assertEquals(2, ((List<?>) project.get("stages")).size());
        // Two invitations are expected, one for the participant and one for the reporter.
        assertEquals(2, Host.server().store.invitations.size());
    }

    private static void pickPerson(Activity form, int row, int index) {
        form.findViewById(row).performClick();
        Activity person = forResult(form);
        ListView people = (ListView) person.findViewById(R.id.pingan_act_show_person_lv);
        // The list is filled asynchronously, so the test waits until the row at index exists
        // before clicking it.
        assertTrue(Host.waitFor(() -> people.getAdapter() != null && people.getAdapter().getCount() > index, 5000));
        people.performItemClick(null, index, 0);
        person.findViewById(R.id.pingan_head_txt_right).performClick();
        hand(form, person);
    }

    private static void addStage(Activity form, String name, String date) {
        form.findViewById(R.id.pingan_activity_create_project_add_stage).performClick();
        Activity stage = forResult(form);
        ((EditText) stage.findViewById(R.id.pingan_act_add_stage_name)).setText(name);
        ((TextView) stage.findViewById(R.id.pingan_act_add_stage_date)).setText(date);
        stage.findViewById(R.id.pingan_head_txt_right).performClick();
        hand(form, stage);
    }

    private static Activity forResult(Activity from) {
        // peek keeps the for-result request queued for hand, while getNextStartedActivity takes
        // the same start off the plain started-activity queue so later reads do not see it again.
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        shadowOf(from).getNextStartedActivity();
        // Robolectric does not launch started activities itself, so the screen is built from the
        // class named in the intent, using that same intent.
        return Robolectric.buildActivity(classOf(request.intent.getComponent().getClassName()), request.intent).setup().get();
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    private static void hand(Activity from, Activity done) {
        // This takes the request left queued by forResult. Calling hand without an earlier
        // forResult on the same caller finds no request.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        // The result code and data are whatever the finished screen set through setResult.
        shadowOf(from).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(String name) {
        try {
            return (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            // An intent naming a class that is not on the classpath fails the test with an
            // IllegalStateException instead of a checked exception.
            throw new IllegalStateException(e);
        }
    }
}
