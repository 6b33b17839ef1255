/*
 * Creates a SnapTitleBar from attributes that carry a title and attaches it to an activity. The
 * title is read from the activity by id, then changed through the setter and read back through
 * getTitleView.
 */
package com.neusoft.libuicustom;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The title bar inflates its layout through libuicustom's pinned ids and shows the title it is given. */
@RunWith(RobolectricTestRunner.class)
public class SnapTitleBarTest {

    @Test
    public void showsTitleFromAttributesAndSetter() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.titleBarTitle, "通讯录").build();
        SnapTitleBar bar = new SnapTitleBar(activity, attrs);
        // Set as the content view so the activity's findViewById can reach the bar's title.
        activity.setContentView(bar);

        TextView title = (TextView) activity.findViewById(R.id.title);
        assertEquals("通讯录", title.getText().toString());
        // The setter's text is read back through getTitleView, the accessor for the same title
        // text.
        bar.setTitle("群组");
        assertEquals("群组", bar.getTitleView().getText().toString());
    }
}
