package com.neusoft.snap.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.ImFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * QR codes from the conversation tab. Nothing on screen starts the first scan (ImFragment's menu
 * holds only "start group chat"), so the scan screen starts from its manifest entry and its result
 * goes to the conversation tab, as Android delivers it there. There is no camera here: the scan
 * screen takes the code's text.
 */
@RunWith(RobolectricTestRunner.class)
public class QrcodeJobsTest {

    private static ImFragment conversations(FragmentActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImFragment) {
                return (ImFragment) f;
            }
        }
        throw new AssertionError("no conversation tab");
    }

    /** Scans a code and hands the scan's result to the conversation tab; returns the screen it opens. */
    private static Activity scan(FragmentActivity main, String code) {
        QrcodeCaptureActivity capture = Robolectric.buildActivity(QrcodeCaptureActivity.class,
                new Intent(main, QrcodeCaptureActivity.class)).setup().get();
        ((EditText) capture.findViewById(R.id.qrcode_capture_text)).setText(code);
        capture.findViewById(R.id.qrcode_capture_ok).performClick();
        conversations(main).onActivityResult(ImFragment.ACTIVITY_REQ_CODE_QRCODE,
                shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return Host.next(main, 3000);
    }

    @Test
    public void confirmingAWebLoginAuthorisesItOnceOnly() {
        FragmentActivity main = (FragmentActivity) Host.login("lisi", "ls123456");
        Activity confirm = scan(main, "WEBIM,web-77");
        assertTrue(confirm instanceof QrcodeLoginResultActivity);
        confirm.findViewById(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(confirm::isFinishing, 5000));
        assertEquals(confirm.getString(R.string.qrcode_login_success), ShadowToast.getTextOfLatestToast());
        assertEquals("u1002", Host.server().store.qrLogins.get("web-77"));
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());

        Activity again = scan(main, "WEBIM,web-77");
        again.findViewById(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(() -> "二维码已使用".equals(ShadowToast.getTextOfLatestToast()), 5000));
        again.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }

    @Test
    public void plainTextIsShownAndRescanOpensTheScanner() {
        FragmentActivity main = (FragmentActivity) Host.login("lisi", "ls123456");
        Activity result = scan(main, "meeting-42");
        assertTrue(result instanceof QrcodeResultActivity);
        assertEquals("meeting-42", ((TextView) result.findViewById(R.id.qrcode_result_text)).getText().toString());
        result.findViewById(R.id.qrcode_result_rescan).performClick();
        conversations(main).onActivityResult(ImFragment.ACTIVITY_REQ_CODE_QRCODE_RESULT,
                shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(Host.next(main, 3000) instanceof QrcodeCaptureActivity);
    }
}
