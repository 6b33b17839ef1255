/*
 * Inflates activity_feed_list and places one FeedListFragment in its container, leaving all list
 * behaviour to that fragment.
 */
package com.neusoft.snap.activities.feed;

import android.os.Bundle;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.FeedListFragment;

/**
 * Single-screen host of the feed list: one FeedListFragment in feed_list_content.
 */
public class FeedListActivity extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_list);
        // On recreation the fragment manager restores the earlier fragment itself, so adding only
        // on first creation avoids two stacked lists.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.feed_list_content, new FeedListFragment()).commit();
        }
    }
}
