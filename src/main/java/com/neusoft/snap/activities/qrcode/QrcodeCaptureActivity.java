package com.neusoft.snap.activities.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

/**
 * The QR code scan. No camera decoder ships with the app, so the code's text is entered here; it
 * goes back to the caller as the extra "result", as a scan's would.
 */
public class QrcodeCaptureActivity extends NmafFragmentActivity {

    private EditText etCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.qrcode_capture_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        etCode = (EditText) findViewById(R.id.qrcode_capture_text);
        findViewById(R.id.qrcode_capture_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = etCode.getText().toString().trim();
                if (!TextUtils.isEmpty(code)) {
                    Intent data = new Intent();
                    data.putExtra("result", code);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }
}
