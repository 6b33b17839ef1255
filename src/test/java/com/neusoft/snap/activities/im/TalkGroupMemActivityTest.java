package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.common.ConfigInfo;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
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

import stubserver.StubServer;

/** The @ picker lists the talk group's members but the user, and hands the tapped one to the chat's listener. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupMemActivityTest {

    private StubServer server;

    @After
    public void stop() {
        ImProvider.getInstance().close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void picksAMemberForTheChat() throws Exception {
        server = new StubServer().start();
        ConfigInfo.getUrlAssemble().setImHandShakeUrls(server.wsBase() + "/snap-app-im/chatdemo/chat/");
        UserProfileManager.getInstance().updateCurrentUserInfo("{\"userId\":\"u1001\",\"userName\":\"zhangsan\"}");
        BasicClientCookie cookie = new BasicClientCookie("IMSID", server.newSession("u1001"));
        cookie.setPath("/snap-app-im");
        ImProvider provider = ImProvider.getInstance();
        provider.init(Collections.<Cookie>singletonList(cookie));
        provider.openconnection();
        long deadline = System.currentTimeMillis() + 10000;
        while (!provider.isWebSocketConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        final List<SelectBaseVO> picked = new ArrayList<SelectBaseVO>();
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
        intent.putStringArrayListExtra("myExcludeUserIds", new ArrayList<String>(Collections.singletonList("u1001")));
        TalkGroupMemActivity activity = Robolectric.buildActivity(TalkGroupMemActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.talk_group_mem_list);
        deadline = System.currentTimeMillis() + 10000;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals(1, picked.size());
        String userId = ((ContactsInfoVO) picked.get(0)).getUserId();
        assertTrue("u1002".equals(userId) || "u1003".equals(userId));
    }
}
