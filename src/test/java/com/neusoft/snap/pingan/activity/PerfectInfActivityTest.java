/*
 * Checks the first-login details form on its own. The test logs in so profile saves have a
 * session, discards the screens that login started, and then builds the form directly with a role
 * and group id. After commit it checks the server's user record and that the started questions
 * screen received the same group id.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.Host;
import com.neusoft.snap.pingan.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The first-login form saves the position and e-mail to the profile, then goes on to one-click Q&A with its group. */
@RunWith(RobolectricTestRunner.class)
public class PerfectInfActivityTest {

    /** The login is kept in singletons that outlive the test's application: log out of it. */
    @After
    public void logOut() {
        UserProfileManager.getInstance().setAutoLogin(false);
        ImProvider.getInstance().close();
    }

    @Test
    public void savesProfileAndGoesOnToQuestions() {
        assertNotNull(Host.login("lisi", "ls123456"));
        // Drops the screens the login itself started.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            continue;
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PerfectInfActivity.class);
        // role 3 and GroupId t1 are the extras the form reads. The group id must reach the next
        // screen unchanged, as the last assertion checks.
        intent.putExtra("role", 3);
        intent.putExtra("GroupId", "t1");
        final PerfectInfActivity activity = Robolectric.buildActivity(PerfectInfActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.pingan_act_perfect_inf_pos)).setText("顾问");
        ((EditText) activity.findViewById(R.id.pingan_act_perfect_inf_email)).setText("lisi@corp.example");
        activity.findViewById(R.id.pingan_act_perfect_inf_commit).performClick();

        // Committing is asynchronous, and the form finishes only after the save, so up to 10000 ms
        // is allowed.
        assertTrue(Host.waitFor(activity::isFinishing, 10000));
        // u1002 is the logged-in account, so the saved position and e-mail are looked up on its
        // server record.
        Map<String, Object> lisi = Host.server().store.users.get("u1002");
        assertEquals("顾问", lisi.get("pos"));
        assertEquals("lisi@corp.example", lisi.get("email"));
        // The only started activity left is the one the form started, because the login's screens
        // were drained before the form was built.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExpertActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("t1", next.getStringExtra("GroupId"));
    }
}
