/*
 * Checks that the group member picker, opened for group t1 in select-member mode, leaves out the
 * signed-in user and hands one tapped member back. The test sets u1001 as the current profile and
 * opens the IM websocket with a session cookie for that user. It then registers a
 * SelectMembersListener and builds TalkGroupMemActivity from an intent. Once the member list
 * fills, it checks the row count and what one click delivers. The @After closes the shared
 * ImProvider so later tests do not inherit an open connection.
 */
package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.SelectBaseVO;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The @ picker lists the talk group's members but the user, and hands the tapped one to the chat's listener. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupMemActivityTest {

    @After
    public void stop() {
        ImProvider.getInstance().close();
    }

    @Test
    public void picksAMemberForTheChat() {
        UserProfileManager.getInstance().updateCurrentUserInfo("{\"userId\":\"u1001\",\"userName\":\"zhangsan\"}");
        // The cookie carries a server session issued for u1001, so the socket authenticates as the
        // same user whose profile was set just above.
        BasicClientCookie cookie = new BasicClientCookie("IMSID", Host.server().newSession("u1001"));
        // The cookie only goes with requests under /snap-app-im, by standard cookie path rules.
        cookie.setPath("/snap-app-im");
        ImProvider provider = ImProvider.getInstance();
        provider.init(Collections.<Cookie>singletonList(cookie));
        provider.openconnection();
        // The boolean result is ignored here, so a connection timeout does not fail at this point;
        // the list wait and the count below catch it instead.
        Host.waitFor(() -> ImProvider.getInstance().isWebSocketConnected(), 10000);

        final List<SelectBaseVO> picked = new ArrayList<SelectBaseVO>();
        // Registered before the activity is built, so the listener is in place when a row is
        // tapped.
        SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener() {
            @Override
            public void onSaveDatas(List<SelectBaseVO> listDatas, List<NmafFragmentActivity> activitys) {
                picked.addAll(listDatas);
            }
        });
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TalkGroupMemActivity.class);
        intent.putExtra("groupId", "t1");
        intent.putExtra("groupName", "项目组");
        SelectMembersUtils.setSelectMemberMode(intent);
        // Excluding u1001 leaves only the other members, which the assertions below expect to be
        // u1002 and u1003.
        intent.putStringArrayListExtra("myExcludeUserIds", new ArrayList<String>(Collections.singletonList("u1001")));
        TalkGroupMemActivity activity = Robolectric.buildActivity(TalkGroupMemActivity.class, intent).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.talk_group_mem_list);
        Host.waitFor(() -> list.getAdapter().getCount() > 0, 10000);

        assertEquals(2, list.getAdapter().getCount());
        // Clicks position 0 with a null view and id 0. Row order is not fixed, so the check below
        // accepts either remaining member.
        list.performItemClick(null, 0, 0);
        assertEquals(1, picked.size());
        String userId = ((ContactsInfoVO) picked.get(0)).getUserId();
        assertTrue("u1002".equals(userId) || "u1003".equals(userId));
    }
}
