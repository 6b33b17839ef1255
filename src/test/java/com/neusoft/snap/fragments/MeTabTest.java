/*
 * Logs in as lisi and walks the "me" tab and the settings screens behind it, checking both the
 * views and what the server stores for the account u1002. meTab taps the settings tab button and
 * waits for the settings row to show, and open taps a row and returns the activity it started. A
 * switch's state is read from which image inside the SnapSwitchButton is visible.
 */
package com.neusoft.snap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.neusoft.snap.activities.account.DetailedInfo;
import com.neusoft.snap.activities.im.AsSnapActivity;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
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

    /**
     * A switch counts as on exactly when its open-state image is VISIBLE.
     */
    private static boolean on(SnapSwitchButton b) {
        return b.findViewById(com.neusoft.libuicustom.R.id.iv_switch_open).getVisibility() == View.VISIBLE;
    }

    @Test
    public void myAccountCardLeadsToMyProfileAndAbout() {
        Activity main = meTab();
        List<String> texts = Host.visibleTexts(main);
        // The account card shows the user name and the app version string, and the text list is
        // passed as the failure message so a miss shows what was on screen.
        assertTrue(texts.toString(), texts.contains("lisi") && texts.contains("2.2.0.1"));
        assertTrue(open(main, R.id.acount_manage) instanceof DetailedInfo);
        assertTrue(open(main, R.id.as_snap) instanceof AsSnapActivity);
    }

    @Test
    public void clearingTheCacheEmptiesItAndAnEmptyCacheIsSaidSo() throws Exception {
        // Writes 4096 bytes into the app cache directory before login, so the cache size is
        // non-zero and shown in KB.
        File junk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[4096]);
        }
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_setting).performClick();
        TextView size = (TextView) main.findViewById(R.id.cache_size);
        assertTrue(Host.waitFor(() -> size.getText().toString().endsWith("KB"), 3000));

        main.findViewById(R.id.clear_cache).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        // The size label reads 0B as soon as OK is pressed, with no wait, while the file's
        // deletion is awaited separately.
        assertEquals("0B", size.getText().toString());
        assertTrue(Host.waitFor(() -> !junk.exists(), 3000));

        // With the cache already empty, a second tap shows the cache_null toast and no confirm
        // dialog.
        main.findViewById(R.id.clear_cache).performClick();
        assertEquals(main.getString(R.string.cache_null), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingTheAppGoesBySmsForThereIsNoWeChat() {
        Activity main = meTab();
        main.findViewById(R.id.more_share).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null, 2000);
        // The WeChat option only shows a toast because no WeChat app is installed on the test
        // device. The SMS option then starts a view intent of the SMS type with a non-empty body.
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.share_dialog_wechat).performClick();
        assertEquals("没有安装微信", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.more_share).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog().isShowing(), 2000);
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.share_dialog_message).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertFalse(sms.getStringExtra("sms_body").isEmpty());
    }

    @Test
    public void notificationSwitchesAreKeptByTheServer() {
        Activity settings = open(meTab(), R.id.setting);
        Activity notify = open(settings, R.id.row_msgNotify);
        assertTrue(notify instanceof CommonFragmentActivity);
        SnapSwitchButton sound = (SnapSwitchButton) notify.findViewById(R.id.switchAcceptNewMsgSound);
        assertTrue(Host.waitFor(() -> on(sound), 5000));
        // The store's settings map for u1002 is fetched once, so the waits below depend on the
        // server updating this same map in place.
        Map<String, String> kept = Host.server().store.msgSettings.get("u1002");

        // Tapping the row toggles sound just as tapping a switch toggles vibration, and each
        // change is stored as "0" for off.
        notify.findViewById(R.id.row_acceptNewMsgSound).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("sound")) && !on(sound), 5000));
        notify.findViewById(R.id.switchAcceptNewMsgVibrate).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("vibration")), 5000));
        // This row id also exists on the notify screen, where it toggles the notificationStatus
        // setting.
        notify.findViewById(R.id.row_msgNotify).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(kept.get("notificationStatus")), 5000));
    }

    @Test
    public void hidingMyDetailsAlsoHidesMyPhoneAndLocksIt() {
        Activity settings = open(meTab(), R.id.setting);
        Activity privacy = open(settings, R.id.row_privacy_setting);
        CheckBox personal = (CheckBox) privacy.findViewById(R.id.privacy_hide_personal_info_chk);
        CheckBox tele = (CheckBox) privacy.findViewById(R.id.privacy_hide_tele_chk);
        // The condition never holds, so this only waits up to 500 ms for the privacy screen to
        // load before the first checkbox state is read.
        Host.waitFor(() -> false, 500);
        assertFalse(personal.isChecked());
        Map<String, Object> me = Host.server().store.users.get("u1002");

        // Hiding personal details checks the phone box too and stores both flags as 1.
        // String.valueOf lets the compare work whether they are stored as numbers or strings.
        privacy.findViewById(R.id.privacy_hide_personal_info).performClick();
        assertTrue(Host.waitFor(() -> personal.isChecked() && tele.isChecked(), 5000));
        assertEquals("1", String.valueOf(me.get("hide")));
        assertEquals("1", String.valueOf(me.get("hideMobile")));

        // While details are hidden, the phone box is locked: tapping it only shows a toast, and
        // the stored flag stays 1.
        privacy.findViewById(R.id.privacy_hide_tele).performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 3000));
        assertTrue(tele.isChecked());
        assertEquals("1", String.valueOf(me.get("hideMobile")));
    }
}
