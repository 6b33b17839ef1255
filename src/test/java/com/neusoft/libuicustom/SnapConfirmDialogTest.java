/*
 * Shows a SnapConfirmDialog twice in one activity, clicking OK the first time and Cancel the
 * second. After each click it checks that the dialog is hidden. A shared list then confirms that
 * each button ran only its own listener, in click order.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Each button runs its own listener and closes the dialog. */
@RunWith(RobolectricTestRunner.class)
public class SnapConfirmDialogTest {

    @Test
    public void okAndCancelRunTheirListenerAndDismiss() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<String> clicks = new ArrayList<String>();
        // A single dialog instance is reused for both rounds, so its listeners persist after it is
        // dismissed.
        SnapConfirmDialog dialog = new SnapConfirmDialog(activity);
        dialog.setContent("确定要删除该消息吗？");
        dialog.setOkButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("ok");
            }
        });
        dialog.setCancelButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("cancel");
            }
        });

        dialog.show();
        // The buttons are found by id on the dialog, which works only after show() has inflated
        // its layout.
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());
        // Shown again so the Cancel button can be clicked while the dialog is visible.
        dialog.show();
        dialog.findViewById(R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        // One entry per click, in order; a button that also ran the other's listener would add a
        // third entry.
        assertEquals("[ok, cancel]", clicks.toString());
    }
}
