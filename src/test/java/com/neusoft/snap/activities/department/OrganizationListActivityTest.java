/*
 * Opens the organisation list for department d1 and checks its three rows: the first shows the
 * member count, and the others are sub-departments. Tapping a sub-department row starts this same
 * screen for d11 or d12. Tapping the first row starts the member list with the department id and
 * the count.
 */
package com.neusoft.snap.activities.department;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A department of the organisation tree lists its members row and sub-departments, and each row opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class OrganizationListActivityTest {

    @Test
    public void departmentRowsOpenMembersAndSubDepartments() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationListActivity.class);
        intent.putExtra("deptId", "d1");
        OrganizationListActivity activity = Robolectric.buildActivity(OrganizationListActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.organization_list);
        // The rows load asynchronously, so the test waits up to ten seconds for the adapter to
        // hold rows before asserting on them.
        Host.waitFor(() -> list.getAdapter().getCount() > 0, 10000);

        assertEquals(3, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.organization_members, 1), list.getAdapter().getItem(0));
        // Row 1 is a sub-department row. The check below accepts either d11 or d12, so the order
        // in which the two sub-departments arrive does not matter.
        list.performItemClick(null, 1, 1);
        Intent sub = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrganizationListActivity.class.getName(), sub.getComponent().getClassName());
        assertTrue("d11".equals(sub.getStringExtra("deptId")) || "d12".equals(sub.getStringExtra("deptId")));
        // Row 0 is the members row, whose text was built from the string resource with the count
        // 1. The same count must reach the member screen as memberCount.
        list.performItemClick(null, 0, 0);
        Intent members = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewOrgMemberListActivity.class.getName(), members.getComponent().getClassName());
        assertEquals("d1", members.getStringExtra("deptId"));
        assertEquals(1, members.getIntExtra("memberCount", 0));
    }
}
