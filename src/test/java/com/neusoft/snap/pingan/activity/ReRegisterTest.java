/*
 * Fills the re-register form step by step and submits after each step, checking that the toast
 * names the first field still missing or malformed. Each row fills one more field correctly than
 * the row before, so each expected message must come from the next field in the check order.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Registering again after a refusal (started from its manifest entry: nothing in the app opens it) checks each field in order. */
@RunWith(RobolectricTestRunner.class)
public class ReRegisterTest {

    @Test
    public void eachMissingOrMalformedFieldIsNamed() {
        Activity form = Robolectric.setupActivity(ReRegisterActivity.class);
        // Each row holds the six field values followed by the expected toast. For example, the
        // third row has a name and age but the e-mail "wangwu", so the e-mail message appears
        // before the empty phone is checked.
        String[][] steps = {
            {"", "", "", "", "", "", "姓名不能为空"},
            {"王五", "", "", "", "", "", "年龄不能为空"},
            {"王五", "30", "wangwu", "", "", "", "请输入正确的邮箱"},
            {"王五", "30", "ww@corp.example", "123", "", "", "请输入正确的手机号"},
            {"王五", "30", "ww@corp.example", "13800001234", "", "", "部门不能为空"},
            {"王五", "30", "ww@corp.example", "13800001234", "财务部", "", "职位不能为空"},
        };
        // The order of these ids must match the first six columns of each step row.
        int[] fields = {R.id.pingan_activity_re_register_name, R.id.pingan_activity_re_register_age,
                R.id.pingan_activity_re_register_email, R.id.pingan_activity_re_registere_phone,
                R.id.pingan_activity_re_register_dep, R.id.pingan_activity_re_register_post};
        for (String[] step : steps) {
            for (int i = 0; i < fields.length; i++) {
                ((EditText) form.findViewById(fields[i])).setText(step[i]);
            }
            // Submitting runs the checks, and only the latest toast is compared.
            form.findViewById(R.id.pingan_head_right_lin).performClick();
            assertEquals(step[6], ShadowToast.getTextOfLatestToast());
        }
    }
}
