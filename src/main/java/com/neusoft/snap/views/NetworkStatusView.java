package com.neusoft.snap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.neusoft.snap.R;

/**
 * Bar at the top of a tab that tells the network is unavailable; the fragment shows it while
 * there is no connection and hides it otherwise.
 */
public class NetworkStatusView extends TextView {

    public NetworkStatusView(Context context) {
        super(context);
        init();
    }

    public NetworkStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getText().length() == 0) {
            setText(R.string.views_network_unavailable);
        }
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFE0E0);
        setTextColor(0xFFCC3333);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
    }
}
