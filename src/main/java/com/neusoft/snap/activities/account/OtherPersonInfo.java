/*
 * Shows a title and a content text, taken from the "title" and "content" intent extras, on one
 * screen that the exit method closes.
 */
package com.neusoft.snap.activities.account;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.R;

public class OtherPersonInfo extends NmafFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otherdetailedinfo);
        init();

    }

    public void init() {
        TextView TitleTextView = (TextView) findViewById(R.id.otherinfotitle);
        TitleTextView.setText(getIntent().getStringExtra("title"));
        TextView ContentTextView = (TextView) findViewById(R.id.otherinfocontent);
        ContentTextView.setText(getIntent().getStringExtra("content"));

    }

    /**
     * Takes a View and only finishes the activity, returning to the previous screen.
     */
    public void exit(View view) {
        finish();
    }
}
