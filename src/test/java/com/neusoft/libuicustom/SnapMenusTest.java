/*
 * Checks two menu widgets, a SnapContextMenuDialog and a SnapPopupMenu, in the same way. Each gets
 * two rows whose actions append a name to the shared clicks list. After init and show, the test
 * clicks one row and checks that the menu closed and that only that row's action ran.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A tapped menu row closes its menu and runs that row's action. */
@RunWith(RobolectricTestRunner.class)
public class SnapMenusTest {

    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    private final List<String> clicks = new ArrayList<String>();

    /**
     * Gives every row a listener that appends the given name, which tells the rows apart in the
     * assertion.
     */
    private View.OnClickListener record(final String name) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add(name);
            }
        };
    }

    @Test
    public void contextMenuRowRunsItsAction() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SnapContextMenuDialog menu = new SnapContextMenuDialog(activity);
        menu.addItem(new SnapContextMenuDialog.MenuItem("复制", record("copy")));
        menu.addItem(new SnapContextMenuDialog.MenuItem("删除", record("delete")));
        // init() is called after both items are added and before show(), which is the order this
        // widget is driven in here.
        menu.init();
        menu.show();

        ViewGroup rows = (ViewGroup) menu.findViewById(R.id.snap_context_menu);
        // Child 1 is the second row added, "删除", so only "delete" is expected.
        rows.getChildAt(1).performClick();
        assertFalse(menu.isShowing());
        assertEquals("[delete]", clicks.toString());
    }

    @Test
    public void popupMenuRowRunsItsAction() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        SnapPopupMenu menu = new SnapPopupMenu(activity);
        // Rows here take a string resource, an icon drawable and the action.
        menu.addItem(android.R.string.ok, R.drawable.arrow_down, record("first"));
        menu.addItem(android.R.string.cancel, R.drawable.arrow_up, record("second"));
        menu.init();
        View anchor = new View(activity);
        // The anchor is set as the content view so it is attached to the activity's window before
        // the popup drops down from it.
        activity.setContentView(anchor);
        menu.showAsDropDown(anchor);

        // The popup's rows live in its content view, not in the activity's views.
        ViewGroup rows = (ViewGroup) menu.getContentView().findViewById(R.id.snap_pop_menu);
        rows.getChildAt(0).performClick();
        assertFalse(menu.isShowing());
        // Child 0 is the first row added, so only "first" runs.
        assertEquals("[first]", clicks.toString());
    }
}
