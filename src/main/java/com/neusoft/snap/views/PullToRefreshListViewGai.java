package com.neusoft.snap.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The pull-to-refresh list of the task, feed and file screens; it works as
 * {@link PullToRefreshListView} and has its own listener type.
 */
public class PullToRefreshListViewGai extends PullToRefreshListView {

    public interface OnRefreshListener extends PullToRefreshListView.OnRefreshListener {
    }

    public PullToRefreshListViewGai(Context context) {
        super(context);
    }

    public PullToRefreshListViewGai(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshListViewGai(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
