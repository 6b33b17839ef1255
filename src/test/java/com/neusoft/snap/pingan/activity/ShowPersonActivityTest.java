/*
 * Checks that the colleague picker returns its choice to the project form. The form is built on
 * its own, the picker is launched from the form's for-result request, and one row is ticked and
 * confirmed. The picker's result is delivered back, and the form must show that colleague's name
 * and hold one participant in SnapApplication's list.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.pingan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Colleagues ticked on ShowPersonActivity become the project's participants. */
@RunWith(RobolectricTestRunner.class)
public class ShowPersonActivityTest {

    @Test
    public void tickedColleagueBecomesParticipant() {
        CreateProjectActivity project = Robolectric.setupActivity(CreateProjectActivity.class);
        project.findViewById(R.id.pingan_activity_create_project_players_lin).performClick();
        // The participants row starts the picker for a result, and this request's intent both
        // builds the picker and matches the returned result.
        ShadowActivity.IntentForResult request = shadowOf(project).getNextStartedActivityForResult();

        ShowPersonActivity person = Robolectric.buildActivity(ShowPersonActivity.class, request.intent).setup().get();
        final ListView list = (ListView) person.findViewById(R.id.pingan_act_show_person_lv);
        // The colleague list is filled asynchronously; the first item's text is read once an
        // adapter is present.
        Host.waitFor(() -> list.getAdapter() != null, 10000);
        String first = (String) list.getAdapter().getItem(0);
        list.performItemClick(null, 0, 0);
        person.findViewById(R.id.pingan_head_txt_right).performClick();
        ShadowActivity personShadow = shadowOf(person);
        // The result code and data the picker set are delivered to the form as the answer to its
        // own request.
        shadowOf(project).receiveResult(request.intent, personShadow.getResultCode(), personShadow.getResultIntent());

        assertEquals(first, ((TextView) project.findViewById(R.id.pingan_activity_create_project_players_txt)).getText().toString());
        // The form adds picked colleagues to the players list held on SnapApplication, so one tick
        // leaves one entry.
        assertEquals(1, SnapApplication.getPlayersList().size());
    }
}
