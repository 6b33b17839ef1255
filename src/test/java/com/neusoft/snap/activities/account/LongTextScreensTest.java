/*
 * Drives two long-text screens against the test server. A department's introduction opens in
 * OtherPersonInfo with the server's description and the label as title. ChangeDetailedInfo, built
 * straight from an intent, saves an edited field to the server and reports which field changed.
 * Buttons are pressed by their visible labels through FeedJobsTest.press.
 */
package com.neusoft.snap.activities.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.department.DetailActivity;
import com.neusoft.snap.activities.feed.FeedJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The long-text screens: a department's introduction read-only, and the old field editor, which
 * only the uncalled DetailActivity.goTo opens, so it starts from its manifest entry.
 */
@RunWith(RobolectricTestRunner.class)
public class LongTextScreensTest {

    @Test
    public void aDepartmentIntroductionIsShownReadOnlyToMembersWhoDoNotRunIt() {
        Activity main = Host.login("lisi", "ls123456");
        // The description is set on the server before the department screen opens, so that screen
        // loads it.
        Host.server().store.depts.get("d12").put("description", "负责市场推广");
        Activity dept = Robolectric.buildActivity(DetailActivity.class,
                new Intent(main, DetailActivity.class).putExtra("deptId", "d12")).setup().get();
        // The condition is never true, so this is a fixed 500 ms pause that gives the department
        // screen time to load.
        Host.waitFor(() -> false, 500);
        FeedJobsTest.press(dept, dept.getString(R.string.jieshao));
        // The introduction row opens OtherPersonInfo as the next screen within 3000 ms.
        Activity text = Host.next(dept, 3000);
        assertTrue(text instanceof OtherPersonInfo);
        assertEquals("负责市场推广", ((TextView) text.findViewById(R.id.otherinfocontent)).getText().toString());
        // The text screen's title repeats the row's label, the jieshao string.
        assertEquals(dept.getString(R.string.jieshao), ((TextView) text.findViewById(R.id.otherinfotitle)).getText().toString());
        FeedJobsTest.press(text, text.getString(R.string.res_btn_back));
        // The back button only finishes the text screen.
        assertTrue(text.isFinishing());
    }

    @Test
    public void theOldFieldEditorSavesMyHobbies() {
        Activity main = Host.login("lisi", "ls123456");
        // itemposition 11 selects the hobbies field, which the title and the changeflag below both
        // confirm; content is the old value shown before editing.
        Activity editor = Robolectric.buildActivity(ChangeDetailedInfo.class, new Intent(main, ChangeDetailedInfo.class)
                .putExtra("itemposition", 11).putExtra("content", "读书")).setup().get();
        assertEquals("兴趣爱好", ((TextView) editor.findViewById(R.id.edit_info_title)).getText().toString());
        ((EditText) editor.findViewById(R.id.nowinfo)).setText("跑步");
        FeedJobsTest.press(editor, editor.getString(R.string.res_btn_save));
        // Saving goes to the server first, so finishing is polled for up to 5000 ms.
        assertTrue(Host.waitFor(editor::isFinishing, 5000));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("hobbies", shadowOf(editor).getResultIntent().getStringExtra("changeflag"));
        // The new text reaches the server's stored hobbies for u1002, not only the result intent.
        assertEquals("跑步", Host.server().store.users.get("u1002").get("hobbies"));
    }
}
