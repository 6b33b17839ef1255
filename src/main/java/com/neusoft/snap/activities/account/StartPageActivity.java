package com.neusoft.snap.activities.account;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.R;

/**
 * First-launch introduction. Leaving it records in "neusoft-start"/"start" that it has been seen,
 * so SplashActivity goes straight on next time, and opens the login screen.
 */
public class StartPageActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_page);
        findViewById(R.id.start_page_enter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enter();
            }
        });
    }

    private void enter() {
        SharedPreferences.Editor editor = getSharedPreferences("neusoft-start", MODE_PRIVATE).edit();
        editor.putBoolean("start", false);
        editor.commit();
        // Type 1 is what SplashActivity passes when there is no saved login.
        ContactUtils.goToLoginPage(this, 1);
        finish();
    }
}
