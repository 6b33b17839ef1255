/*
 * Drives the QR capture and result screens on their own, with no conversation tab, login or
 * server. The capture screen is started bare; the typed code is read back from the result it sets.
 * The result screen is started with the code in its "qrCodeStr" extra; its rescan answer is read
 * back the same way. Each test checks only what the screen hands back through setResult.
 */
package com.neusoft.snap.activities.qrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.snap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The scan hands its text back as "result"; the result screen asks for a new scan with cmd 1. */
@RunWith(RobolectricTestRunner.class)
public class QrcodeScreensTest {

    @Test
    public void captureReturnsTheCodeText() {
        // setupActivity runs create, start and resume, so the input and button ids exist before
        // the code is typed.
        QrcodeCaptureActivity activity = Robolectric.setupActivity(QrcodeCaptureActivity.class);
        ((EditText) activity.findViewById(R.id.qrcode_capture_text)).setText(" meeting-42 ");
        activity.findViewById(R.id.qrcode_capture_ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The input is padded with spaces on both sides, yet the bare code is expected back, so
        // the capture screen must trim before returning.
        assertEquals("meeting-42", shadow.getResultIntent().getStringExtra("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultShowsTextAndAsksForRescan() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrcodeResultActivity.class);
        intent.putExtra("qrCodeStr", "meeting-42");
        QrcodeResultActivity activity = Robolectric.buildActivity(QrcodeResultActivity.class, intent).setup().get();
        assertEquals("meeting-42",
                ((TextView) activity.findViewById(R.id.qrcode_result_text)).getText().toString());
        activity.findViewById(R.id.qrcode_result_rescan).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The default of -1 means a result intent without "cmd" fails this check instead of
        // passing as 0.
        assertEquals(1, shadow.getResultIntent().getIntExtra("cmd", -1));
    }
}
