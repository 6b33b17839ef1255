/*
 * Tests session upkeep for the platform login. One test backdates the stored login time on the
 * application object and then opens a screen, expecting the time to be renewed. The other renames
 * the manager's service group through RenameGroupActivity and checks the result on the server.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.RenameGroupActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The PingAn platform session renewed when a screen resumes after it aged, and the service group renamed there too. */
@RunWith(RobolectricTestRunner.class)
public class PingAnSessionTest {

    @Test
    public void agedSessionIsRenewedOnTheNextScreen() {
        Activity main = Host.login("lisi", "ls123456");
        com.neusoft.nmaf.base.NMafApplication app = SnapApplication.getApplication();
        // A value of 1 means the platform login succeeded during Host.login.
        assertEquals(1, app.getPingAnLogin());
        // The stamp is set 2000 units before now. A renewal must then stamp a time more than 1000
        // units after the backdated one, which only a fresh stamp passes.
        long aged = PingAnUtils.getTimeStamp() - 2000;
        app.setPingAnLoginTime(aged);
        main.findViewById(R.id.btn_work).performClick();
        Host.waitFor(() -> main.findViewById(R.id.task_product) != null, 3000);
        main.findViewById(R.id.task_product).performClick();
        // Opening the product screen is what must trigger the renewal check on resume.
        Host.next(main, 3000);
        assertTrue(Host.waitFor(() -> app.getPingAnLogin() == 1 && app.getPingAnLoginTime() > aged + 1000, 5000));
    }

    @Test
    public void managerRenamesTheServiceGroupOnBothServers() {
        Activity expert = Host.login("zhangsan", "zs123456");
        String groupId = expert.getIntent().getStringExtra("GroupId");
        Intent intent = new Intent(expert, RenameGroupActivity.class).putExtra("groupId", groupId)
                .putExtra("groupName", expert.getIntent().getStringExtra("GroupName"));
        // The rename screen is built with the group id and current name taken from the questions
        // screen's intent.
        Activity rename = Robolectric.buildActivity(RenameGroupActivity.class, intent).setup().get();
        ((EditText) rename.findViewById(R.id.groupname)).setText("示例科技服务群");
        rename.findViewById(R.id.finishbtn).performClick();
        Map<String, Object> group = Host.server().store.talkGroups.get(groupId);
        // The group's name on the server changes only after the rename request completes, so the
        // test polls for it.
        assertTrue(Host.waitFor(() -> "示例科技服务群".equals(group.get("name")), 5000));
        // The rename keeps the same group, so org o1 still points at the same group id.
        assertEquals(groupId, Host.server().store.orgs.get("o1").get("groupId"));
    }
}
