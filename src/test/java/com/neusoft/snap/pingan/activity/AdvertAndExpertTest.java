package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** After login: the advert routes each PingAn role; one-touch Q&A sends the first question. */
@RunWith(RobolectricTestRunner.class)
public class AdvertAndExpertTest {

    @Test
    public void managerAsksTheServiceGroupMadeAtFirstLogin() {
        Activity expert = Host.login("zhangsan", "zs123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        String groupId = (String) Host.server().store.orgs.get("o1").get("groupId");
        assertFalse(groupId.isEmpty());
        assertEquals(groupId, expert.getIntent().getStringExtra("GroupId"));

        assertTrue(Host.waitFor(() -> ImHelper.isImConnected()
                && Host.server().im.isSubscribed("u1001", "/topic/group-message/" + groupId), 5000));
        ((EditText) expert.findViewById(R.id.edit_user_comment)).setText("贷款利率是多少？");
        expert.findViewById(R.id.btn_chat_send).performClick();
        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof TalkGroupChatActivity);
        assertTrue(sent(groupId, "贷款利率是多少？"));
    }

    @Test
    public void customerAsksTheCustomerManagerAndCannotSendNothing() {
        Activity expert = Host.login("wangwu", "ww123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        expert.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());

        ((EditText) expert.findViewById(R.id.edit_user_comment)).setText("你好");
        assertTrue(Host.waitFor(() -> ImHelper.isImConnected() && Host.server().im.isOnline("u1003"), 5000));
        expert.findViewById(R.id.btn_chat_send).performClick();
        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        assertEquals("u1002", chat.getIntent().getStringExtra("userId"));
        assertTrue(sent("u1002", "你好"));
    }

    @Test
    public void productCardOpensItsProducts() {
        Activity expert = Host.login("wangwu", "ww123456");
        expert.findViewById(R.id.expert_one).performClick();
        Activity products = Host.next(expert, 3000);
        assertTrue(products instanceof ProductListSecondActivity);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(products).contains("小微企业贷"), 3000));
    }

    @Test
    public void firstLoginCompletesTheDetailsBeforeTheQuestions() {
        Host.server().store.pinganUsers.get("u1004").put("firstLogin", "1");
        Activity perfect = Host.login("zhaoliu", "zl123456");
        assertTrue(String.valueOf(perfect), perfect instanceof PerfectInfActivity);
        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_pos)).setText("财务");
        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_email)).setText("not-an-email");
        perfect.findViewById(R.id.pingan_act_perfect_inf_commit).performClick();
        assertEquals(perfect.getString(R.string.perfect_inf_email_wrong), ShadowToast.getTextOfLatestToast());

        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_email)).setText("zl@corp.example");
        perfect.findViewById(R.id.pingan_act_perfect_inf_commit).performClick();
        Activity expert = Host.next(perfect, 5000);
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        Map<String, Object> me = Host.server().store.users.get("u1004");
        assertEquals("zl@corp.example", me.get("email"));
    }

    @Test
    public void memberWhoseCompanyHasNoGroupYetLandsOnTheMainTabs() {
        Activity expert = Host.login("zhaoliu", "zl123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        assertEquals("对不起，您的客户经理群为空", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.next(expert, 3000) instanceof MainTabActivity);
    }

    private static boolean sent(String to, String text) {
        return Host.waitFor(() -> {
            synchronized (Host.server().store) {
                for (Map<String, Object> m : Host.server().store.messages) {
                    if (String.valueOf(m).contains(text) && String.valueOf(m).contains(to)) {
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
    }
}
