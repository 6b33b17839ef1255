/*
 * Measures the inflated header once, adds it as the first child and hides it above the view with a
 * negative top margin equal to its height, so the held list (the second child) fills the layout. A
 * pull starts only when a listener is set, no refresh is running, the finger has moved down past
 * the touch slop and the list is at its top; onTouchEvent then moves the header's margin.
 * Releasing with the margin at zero or above enters the refreshing state and calls onPreRefresh
 * then onRefresh. The refreshing flag blocks new pulls until the caller calls finishRefreshing.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.snap.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Vertical layout that puts a pull-down header above the list it holds. When the list is at its
 * top, pulling down reveals the header; released once the header is fully shown, it refreshes
 * until {@link #finishRefreshing()}. The time of the last refresh is kept per listener id.
 */
public class RefreshableView extends LinearLayout {

    public interface PullToRefreshListener {
        void onRefresh();

        void onPreRefresh();

        void onPostRefresh();
    }

    private static final String PREFS = "refreshable_view";
    private static final String UPDATED_AT = "updated_at";

    private final View header;
    private final ProgressBar progressBar;
    private final TextView tipsTextView;
    private final TextView updateAtTextView;
    private final int touchSlop;
    /**
     * Measured once in the constructor with unspecified specs; its negative is the margin that
     * keeps the header fully hidden.
     */
    private int headerHeight;
    private PullToRefreshListener listener;
    /**
     * Appended to the preference key, so views given different ids keep separate times; id 3 reads
     * and writes "updated_at3".
     */
    private int listenerId;
    private boolean refreshing;
    private float downY;

    public RefreshableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
        progressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
        tipsTextView = (TextView) header.findViewById(R.id.head_tipsTextView);
        updateAtTextView = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);
        header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = header.getMeasuredHeight();
        addView(header, 0);
        setHeaderTop(-headerHeight);
    }

    /**
     * Pulling stays disabled until this is called; it also shows the stored time for the new id at
     * once.
     */
    public void setOnRefreshListener(PullToRefreshListener listener, int id) {
        this.listener = listener;
        this.listenerId = id;
        showUpdatedAt();
    }

    /** Ends the refresh, records its time and hides the header. */
    public void finishRefreshing() {
        // Only a running refresh stores a time and calls onPostRefresh; a call without one still
        // resets and hides the header.
        if (refreshing) {
            refreshing = false;
            getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(UPDATED_AT + listenerId, System.currentTimeMillis()).apply();
            if (listener != null) {
                listener.onPostRefresh();
            }
        }
        progressBar.setVisibility(GONE);
        tipsTextView.setText(R.string.pull_to_refresh_pull_label);
        showUpdatedAt();
        setHeaderTop(-headerHeight);
    }

    private void showUpdatedAt() {
        SharedPreferences prefs = getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The default of -1 marks an id that has never finished a refresh, which shows an empty
        // time.
        long time = prefs.getLong(UPDATED_AT + listenerId, -1);
        updateAtTextView.setText(time < 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(time)));
    }

    private void setHeaderTop(int top) {
        // The cast holds because the header was added to this LinearLayout and so carries its
        // layout params.
        LayoutParams lp = (LayoutParams) header.getLayoutParams();
        lp.topMargin = top;
        header.setLayoutParams(lp);
    }

    private boolean isListAtTop() {
        // Index 0 is the header, so the list is the child at index 1; with no such child the view
        // counts as at its top.
        View list = getChildCount() > 1 ? getChildAt(1) : null;
        if (list instanceof AbsListView) {
            AbsListView lv = (AbsListView) list;
            // An empty list, or a first item whose top is not above the list's top padding, is at
            // the top.
            return lv.getChildCount() == 0
                    || (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
        }
        // For any other child, being unable to scroll further up means it is at the top.
        return list == null || !list.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Without a listener or during a refresh, every touch goes on to the children untouched.
        if (listener == null || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a downward move beyond the slop is taken from the list; upward moves and
                // small jitters stay with it.
                return ev.getY() - downY > touchSlop && isListAtTop();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener == null || refreshing) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The header follows the finger at half its speed.
                int top = Math.max(-headerHeight, (int) ((ev.getY() - downY) / 2) - headerHeight);
                setHeaderTop(top);
                tipsTextView.setText(top >= 0 ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The header's current margin, not the finger position, decides whether the
                // release starts a refresh.
                if (((LayoutParams) header.getLayoutParams()).topMargin >= 0) {
                    refreshing = true;
                    setHeaderTop(0);
                    progressBar.setVisibility(VISIBLE);
                    tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
                    // onPreRefresh always runs before onRefresh, with the header already pinned
                    // fully open.
                    listener.onPreRefresh();
                    listener.onRefresh();
                } else {
                    setHeaderTop(-headerHeight);
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
