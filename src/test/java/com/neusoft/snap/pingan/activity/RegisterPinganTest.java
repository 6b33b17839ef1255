/*
 * Registers from the login screen against the StubServer. Tapping for an SMS code makes the server
 * store a code under the phone number, and the test reads that code back from the store to type it
 * in. The known company's code number puts the new user into org o1 with role "4", while a new
 * company creates an org and gives role "3". A phone already on a user record gets no code.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Registering a company member from the login screen with an SMS code. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPinganTest {

    /**
     * All three tests use this number, both as the SMS key and as the key of the new platform user
     * record.
     */
    private static final String PHONE = "13800001234";

    @Test
    public void memberRegistersWithTheTextedCodeIntoTheKnownCompany() {
        Activity login = Host.loginScreen();
        login.findViewById(R.id.register).performClick();
        Activity form = Host.next(login, 3000);
        assertTrue(form instanceof RegisterPinganActivity);
        type(form, R.id.pingan_act_register_company_name, "示例科技有限公司");
        type(form, R.id.pingan_act_register_company_num, "12345678-9");
        type(form, R.id.pingan_act_register_phone, PHONE);
        form.findViewById(R.id.pingan_act_register_get_phone_test).performClick();
        // The code exists only in the server's store once the request lands, so the test waits
        // before reading it.
        assertTrue(Host.waitFor(() -> Host.server().store.smsCodes.containsKey(PHONE), 5000));
        String code = Host.server().store.smsCodes.get(PHONE);
        type(form, R.id.pingan_act_register_password, "abc12345");
        type(form, R.id.pingan_act_register_re_password, "abc12345");

        type(form, R.id.pingan_act_register_phone_test, code);
        form.findViewById(R.id.pingan_act_register_commit).performClick();
        // Without the agreement box ticked, commit stops at the agreement toast before the code is
        // checked.
        assertEquals("请阅读平安银行服务协议", ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.pingan_act_register_check_box).performClick();

        // The wrong code is chosen so it always differs from the real one: "111111" if the server
        // sent "000000", otherwise "000000".
        type(form, R.id.pingan_act_register_phone_test, code.equals("000000") ? "111111" : "000000");
        form.findViewById(R.id.pingan_act_register_commit).performClick();
        assertTrue(Host.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A refused code must leave no user created under the phone number.
        assertFalse(Host.server().store.users.containsKey(PHONE));

        type(form, R.id.pingan_act_register_phone_test, code);
        form.findViewById(R.id.pingan_act_register_commit).performClick();
        assertTrue(Host.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(form.isFinishing());
        // Company number 12345678-9 belongs to org o1, so the new user joins o1 as role "4".
        assertEquals("4", Host.server().store.pinganUsers.get(PHONE).get("role"));
        assertEquals("o1", Host.server().store.pinganUsers.get(PHONE).get("orgId"));
    }

    @Test
    public void aNewCompanyIsAddedBesideTheKnownOne() {
        Activity login = Host.loginScreen();
        login.findViewById(R.id.register).performClick();
        Activity form = Host.next(login, 3000);
        type(form, R.id.pingan_act_register_company_name, "新创贸易有限公司");
        type(form, R.id.pingan_act_register_company_num, "98765432-1");
        type(form, R.id.pingan_act_register_phone, PHONE);
        form.findViewById(R.id.pingan_act_register_get_phone_test).performClick();
        assertTrue(Host.waitFor(() -> Host.server().store.smsCodes.containsKey(PHONE), 5000));
        type(form, R.id.pingan_act_register_phone_test, Host.server().store.smsCodes.get(PHONE));
        type(form, R.id.pingan_act_register_password, "abc12345");
        type(form, R.id.pingan_act_register_re_password, "abc12345");
        form.findViewById(R.id.pingan_act_register_check_box).performClick();
        form.findViewById(R.id.pingan_act_register_commit).performClick();
        assertTrue(Host.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast()), 5000));

        Map<String, Object> mine = Host.server().store.pinganUsers.get(PHONE);
        // An unknown company gets a new org named after it with the user as role "3", while o1
        // keeps its own name.
        assertEquals("3", mine.get("role"));
        assertEquals("新创贸易有限公司", Host.server().store.orgs.get(mine.get("orgId")).get("orgName"));
        assertEquals("示例科技有限公司", Host.server().store.orgs.get("o1").get("orgName"));
    }

    @Test
    public void aRegisteredPhoneGetsNoCode() {
        // Giving u1003 this phone number makes it count as registered before the code is
        // requested.
        Host.server().store.users.get("u1003").put("mobilephone", PHONE);
        Activity login = Host.loginScreen();
        login.findViewById(R.id.register).performClick();
        Activity form = Host.next(login, 3000);
        type(form, R.id.pingan_act_register_phone, PHONE);
        form.findViewById(R.id.pingan_act_register_get_phone_test).performClick();
        assertTrue(Host.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The refusal comes before any code is issued, so smsCodes has no entry for the phone.
        assertFalse(Host.server().store.smsCodes.containsKey(PHONE));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }
}
