/*
 * Runs one ActionSheet end to end under Robolectric. It builds the sheet with a cancel title and a
 * single red option, shows it and locates its panel in the activity's decor view. It then clicks
 * the option and checks the order of the listener calls and that the panel is gone.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Choosing an option reports its index, then the sheet goes away and reports it was not cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ActionSheetTest {

    @Test
    public void optionClickReportsIndexThenDismisses() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // Records listener calls in the order they happen, so the final assertion checks order as
        // well as content.
        final List<String> events = new ArrayList<String>();
        ActionSheet.createBuilder(activity, activity.getSupportFragmentManager())
                .setCancelButtonTitle("取消")
                .setOtherButtonTitles("删除好友")
                .setOtherButtonTextColors(0xffff0000)
                .setListener(new ActionSheet.ActionSheetListener() {
                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        events.add("dismiss " + isCancel);
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        events.add("option " + index);
                    }
                })
                .setCancelableOnTouchOutside(true)
                .show();
        // Runs the work that show() queued on the main looper, so the sheet's views exist before
        // the lookup below.
        ShadowLooper.idleMainLooper();

        ViewGroup panel = (ViewGroup) activity.getWindow().getDecorView().findViewById(R.id.ACTION_SHEET_ID);
        // The option, not the cancel button, sits at child index 0, as the text assertion
        // confirms.
        Button option = (Button) panel.getChildAt(0);
        assertEquals("删除好友", option.getText().toString());
        assertEquals(0xffff0000, option.getCurrentTextColor());
        option.performClick();
        // Runs the dismissal queued by the click before the panel is looked up again.
        ShadowLooper.idleMainLooper();

        // The option callback comes before onDismiss, and isCancel is false because an option was
        // chosen rather than the cancel button.
        assertEquals("[option 0, dismiss false]", events.toString());
        // After the dismissal the panel id no longer resolves anywhere in the decor view.
        assertNull(activity.getWindow().getDecorView().findViewById(R.id.ACTION_SHEET_ID));
    }
}
