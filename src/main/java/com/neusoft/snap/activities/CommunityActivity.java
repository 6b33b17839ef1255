/*
 * Shows the community screen: onCreate inflates activity_community and adds a new
 * CommunityFragment to its main_fragment_content container in one committed fragment transaction.
 */
package com.neusoft.snap.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.CommunityFragment;

public class CommunityActivity extends NmafFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_community);
        CommunityFragment fragment = new CommunityFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_fragment_content, fragment);
        transaction.commit();
    }
}
