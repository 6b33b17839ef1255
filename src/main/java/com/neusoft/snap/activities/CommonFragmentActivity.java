package com.neusoft.snap.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

/**
 * Host for a single fragment opened through ContactUtils.openFragment: it creates the fragment
 * named by the extra "fragmentClassFullName" and hands it the intent's extras as its arguments.
 */
public class CommonFragmentActivity extends NmafFragmentActivity {

    public static final String EXTRA_FRAGMENT_CLASS = "fragmentClassFullName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_fragment);
        // On a re-creation the fragment manager has already restored the fragment.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
            Fragment fragment = Fragment.instantiate(this, fragmentName, getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.common_fragment_content, fragment).commit();
        }
    }
}
