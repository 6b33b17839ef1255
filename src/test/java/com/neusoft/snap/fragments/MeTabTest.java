package com.neusoft.snap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.neusoft.libuicustom.SnapSwitchButton;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.CommonFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The "me" tab and the settings it leads to, as lisi reaches them from the main tabs. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {

    private static Activity meTab() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_setting).performClick();
        Host.waitFor(() -> main.findViewById(R.id.setting) != null && main.findViewById(R.id.setting).isShown(), 3000);
        return main;
    }

    private static Activity open(Activity from, int row) {
        from.findViewById(row).performClick();
        return Host.next(from, 3000);
    }

    private static boolean on(SnapSwitchButton b) {
        return b.findViewById(com.neusoft.libuicustom.R.id.iv_switch_open).getVisibility() == View.VISIBLE;
    }

    @Test
    public void notificationSwitchesAreKeptByTheServer() {
        Activity settings = open(meTab(), R.id.setting);
        Activity notify = open(settings, R.id.row_msgNotify);
        assertTrue(notify instanceof CommonFragmentActivity);
        SnapSwitchButton sound = (SnapSwitchButton) notify.findViewById(R.id.switchAcceptNewMsgSound);
        assertTrue(Host.waitFor(() -> on(sound), 5000));
        Map<String, String> kept = Host.server().store.msgSettings.get("u1002");

        notify.findViewById(R.id.row_acceptNewMsgSound).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("sound")) && !on(sound), 5000));
        notify.findViewById(R.id.switchAcceptNewMsgVibrate).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("vibration")), 5000));
        notify.findViewById(R.id.row_msgNotify).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("notificationStatus")), 5000));
    }

    @Test
    public void hidingMyDetailsAlsoHidesMyPhoneAndLocksIt() {
        Activity settings = open(meTab(), R.id.setting);
        Activity privacy = open(settings, R.id.row_privacy_setting);
        CheckBox personal = (CheckBox) privacy.findViewById(R.id.privacy_hide_personal_info_chk);
        CheckBox tele = (CheckBox) privacy.findViewById(R.id.privacy_hide_tele_chk);
        Host.waitFor(() -> false, 500);
        assertFalse(personal.isChecked());
        Map<String, Object> me = Host.server().store.users.get("u1002");

        privacy.findViewById(R.id.privacy_hide_personal_info).performClick();
        assertTrue(Host.waitFor(() -> personal.isChecked() && tele.isChecked(), 5000));
        assertEquals("1", String.valueOf(me.get("hide")));
        assertEquals("1", String.valueOf(me.get("hideMobile")));

        privacy.findViewById(R.id.privacy_hide_tele).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertTrue(tele.isChecked());
        assertEquals("1", String.valueOf(me.get("hideMobile")));
    }
}
