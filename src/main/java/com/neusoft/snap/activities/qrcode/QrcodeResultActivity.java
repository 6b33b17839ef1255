package com.neusoft.snap.activities.qrcode;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

/**
 * Shows the text of a scanned code that is neither a web login nor a link ("qrCodeStr"). "Scan
 * again" returns cmd 1, which makes the caller start a new scan.
 */
public class QrcodeResultActivity extends NmafFragmentActivity {

    public static final int CMD_RESCAN = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_result);
        SnapTitleBar titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(getString(R.string.qrcode_result_title));
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.qrcode_result_text)).setText(getIntent().getStringExtra("qrCodeStr"));
        findViewById(R.id.qrcode_result_rescan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra("cmd", CMD_RESCAN);
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
