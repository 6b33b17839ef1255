package com.neusoft.snap.activities.onlinedisk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.robolectric.shadows.ShadowDialog;


/** Finding and tapping rows and dialog items on the disk screens (test helpers). */
final class Screens {

    private Screens() {
    }

    /** The shown row of a list that carries the text, or null. */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (Host.visibleTexts(child).contains(text)) {
                return child;
            }
        }
        return null;
    }

    /** Taps the row as a person would: its own click listener, else the list's item click. */
    static void tap(ListView list, String text) {
        View row = row(list, text);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int pos = list.getPositionForView(row);
            list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
        }
    }

    /** Waits until the list shows a row with the text. */
    static boolean shows(ListView list, String text) {
        return Host.waitFor(() -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            return row(list, text) != null;
        }, 5000);
    }

    /** Renames a row from its menu: types the new name on the rename screen and saves; returns that screen. */
    static Activity rename(Activity files, ListView list, String from, String to) {
        row(list, from).findViewById(R.id.iv_filemore).performClick();
        latestDialogView(R.id.pan_operate_rename).performClick();
        Activity rename = Host.next(files, 3000);
        ((EditText) rename.findViewById(R.id.rename_file_name)).setText(to);
        rename.findViewById(R.id.right_layout).performClick();
        return rename;
    }

    static View latestDialogView(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null ? null : d.findViewById(id);
    }


}
