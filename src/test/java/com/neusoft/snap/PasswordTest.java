/*
 * These tests drive two password flows against the server's store: recovering a forgotten password
 * with an SMS code, and changing it from the settings. Each step types into fields, presses a
 * button and then reads the latest toast, whether the screen is finishing, or the stored user.
 * Checks the screen makes itself are asserted at once, because no request is involved. Answers
 * from the server are waited for with a time limit.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.activity.AdvertActivity;
import com.neusoft.snap.pingan.activity.ChangePsdActivity;
import com.neusoft.snap.pingan.activity.FindPsdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Recovering a forgotten password by phone code, changing it from the settings, logging in with the new one. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    @Test
    public void forgottenPasswordIsResetByPhoneCodeAndTheNewOneLogsIn() {
        Activity login = Host.loginScreen();
        login.findViewById(R.id.change_pwd).performClick();
        Activity find = Host.next(login, 3000);
        assertTrue(find instanceof FindPsdActivity);

        type(find, R.id.pingan_act_find_psd_phone, "13800000002");
        find.findViewById(R.id.pingan_act_find_psd_get_phone_test).performClick();
        // The code is only readable after the server has stored it under this phone number.
        assertTrue(Host.waitFor(() -> Host.server().store.smsCodes.containsKey("13800000002"), 5000));
        // This types a code that is sure to be wrong: if the stored code is "000000" it types
        // "000001", and for any other code, say "482913", it types "000000".
        type(find, R.id.pingan_act_find_psd_phone_test, "000000".equals(code()) ? "000001" : "000000");
        type(find, R.id.pingan_act_find_psd_new_psd, "abc12345");
        // The two new passwords differ, so the screen refuses them itself and the toast is already
        // there.
        type(find, R.id.pingan_act_find_psd__re_new_psd, "abc12346");
        find.findViewById(R.id.pingan_act_find_psd_commit).performClick();
        assertEquals("两次输入的密码不相同,请重新输入", ShadowToast.getTextOfLatestToast());

        type(find, R.id.pingan_act_find_psd__re_new_psd, "abc12345");
        find.findViewById(R.id.pingan_act_find_psd_commit).performClick();
        assertTrue(Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A wrong code keeps the screen open so the user can correct it.
        assertFalse(find.isFinishing());

        type(find, R.id.pingan_act_find_psd_phone_test, code());
        find.findViewById(R.id.pingan_act_find_psd_commit).performClick();
        assertTrue(Host.waitFor(() -> "重置密码成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(find.isFinishing());

        // The login screen is still beneath, and the new password must take it through to
        // AdvertActivity.
        Host.pressLogin(login, "lisi", "abc12345");
        assertTrue(Host.next(login, 15000) instanceof AdvertActivity);
    }

    @Test
    public void passwordChangedFromTheSettingsIsTheOneForTheNextLogin() {
        Activity tabs = Host.login("lisi", "ls123456");
        assertTrue(tabs instanceof MainTabActivity);
        Activity settings = SessionTest.openSettings(tabs);
        settings.findViewById(R.id.row_changepsd).performClick();
        Activity change = Host.next(settings, 3000);
        assertTrue(change instanceof ChangePsdActivity);

        // An empty old password is refused on the screen, before any request is sent.
        type(change, R.id.pingan_act_change_psd_old, "");
        type(change, R.id.pingan_act_change_psd_new, "xyz98765");
        type(change, R.id.pingan_act_change_psd_re_new, "xyz98765");
        change.findViewById(R.id.pingan_act_change_psd_commit).performClick();
        assertEquals("原密码不能为空", ShadowToast.getTextOfLatestToast());
        type(change, R.id.pingan_act_change_psd_old, "wrong0000");
        change.findViewById(R.id.pingan_act_change_psd_commit).performClick();
        assertTrue(Host.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));

        type(change, R.id.pingan_act_change_psd_old, "ls123456");
        change.findViewById(R.id.pingan_act_change_psd_commit).performClick();
        assertTrue(Host.waitFor(() -> "修改密码成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(change.isFinishing());
        // The server's stored password for u1002 has changed, so only the new one will log in next
        // time.
        assertEquals("xyz98765", Host.server().store.users.get("u1002").get("password"));
    }

    /**
     * This is null until the server has sent a code to this phone.
     */
    private static String code() {
        return Host.server().store.smsCodes.get("13800000002");
    }

    /**
     * The id must belong to an EditText; its current text is replaced, not added to.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }
}
