/*
 * Follows a stage from the project form's add button through AddStageActivity and back. The add
 * click is captured as a for-result intent, AddStageActivity is built from that intent and saved
 * with its right header button, and its result code and intent are fed back to the project with
 * receiveResult, which puts the stage into the list.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.pingan.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A stage filled in on AddStageActivity lands in the project form's stage list. */
@RunWith(RobolectricTestRunner.class)
public class AddStageActivityTest {

    @Test
    public void savedStageIsAddedToTheProject() {
        CreateProjectActivity project = Robolectric.setupActivity(CreateProjectActivity.class);
        project.findViewById(R.id.pingan_activity_create_project_add_stage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(project).getNextStartedActivityForResult();

        AddStageActivity stage = Robolectric.buildActivity(AddStageActivity.class, request.intent).setup().get();
        ((EditText) stage.findViewById(R.id.pingan_act_add_stage_name)).setText("立项");
        ((TextView) stage.findViewById(R.id.pingan_act_add_stage_date)).setText("2030-01-31");
        stage.findViewById(R.id.pingan_head_txt_right).performClick();
        ShadowActivity stageShadow = shadowOf(stage);
        // receiveResult delivers the result to the project as onActivityResult would, matched to
        // the original request intent.
        shadowOf(project).receiveResult(request.intent, stageShadow.getResultCode(), stageShadow.getResultIntent());

        ListView stages = (ListView) project.findViewById(R.id.pingan_activity_create_project_stage_lv);
        assertEquals(1, stages.getAdapter().getCount());
    }
}
