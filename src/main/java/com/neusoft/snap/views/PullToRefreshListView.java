/*
 * Adds a header hidden by a negative top padding equal to its measured height, and reveals it by
 * raising that padding as the finger drags down from the first row. onTouchEvent turns the drag
 * distance into a state. setState maps each state to label text, spinner visibility and, for
 * REFRESHING and DONE, the header padding. Pulls are handled only while a refresh listener is set
 * and no refresh is running; REFRESHING lasts until onRefreshComplete. The list is registered as
 * its own scroll listener.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.snap.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down header: pulling the list down from its top past the header's height
 * and releasing starts a refresh, which shows until {@link #onRefreshComplete()}. Callers that set
 * their own scroll listener hand the scroll calls on to this list.
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * DONE hides the header, the two pull states follow the finger, and REFRESHING holds the
     * header fully open.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;
    /** The header follows the finger at half its speed. */
    private static final int RATIO = 2;

    private View headView;
    private TextView tipsTextView;
    private TextView lastUpdatedTextView;
    private ProgressBar progressBar;
    private int headContentHeight;
    private int state = DONE;
    /**
     * -1 means no pull is being tracked; otherwise it is the Y where tracking began during this
     * gesture.
     */
    private float startY = -1;
    private OnRefreshListener refreshListener;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        headView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this, false);
        tipsTextView = (TextView) headView.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) headView.findViewById(R.id.head_lastUpdatedTextView);
        progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
        // Measured without constraints because the header has no parent yet; this height is both
        // the hiding offset and the pull distance that arms a refresh.
        headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headContentHeight = headView.getMeasuredHeight();
        headView.setPadding(0, -headContentHeight, 0, 0);
        // Added as not selectable, so the header takes no clicks; it is list position 0, ahead of
        // the adapter rows.
        addHeaderView(headView, null, false);
        setOnScrollListener(this);
    }

    public void setOnRefreshListener(OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /** Ends the refresh: the header hides again and shows the time of this update next time. */
    public void onRefreshComplete() {
        // Stamps the end of the refresh, formatted in the device locale, for the header to show on
        // the next pull.
        lastUpdatedTextView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date()));
        setState(DONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The pull is tracked from getFirstVisiblePosition(), so nothing is kept here.
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Same: nothing to keep.
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While refreshing, touches go straight to super, so the open header stays put.
        if (refreshListener != null && state != REFRESHING) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Tracking starts only if the header row is the first visible one.
                    startY = getFirstVisiblePosition() == 0 ? event.getY() : -1;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A drag that began lower in the list starts tracking once the top scrolls
                    // into view, so the list scrolls normally until then.
                    if (startY < 0 && getFirstVisiblePosition() == 0) {
                        startY = event.getY();
                    }
                    if (startY >= 0) {
                        // The header follows half the finger's distance: a 300 px drag reveals 150
                        // px, which arms the refresh when the header is 120 px tall.
                        int pulled = (int) ((event.getY() - startY) / RATIO);
                        if (pulled > 0) {
                            setState(pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
                            // The padding rises from -height to 0 at the threshold and turns
                            // positive beyond it, so the header slides into view and then gains
                            // blank space above it.
                            headView.setPadding(0, pulled - headContentHeight, 0, 0);
                            // setSelection(0) keeps the top row in place while the header grows;
                            // returning true keeps super from scrolling on this move.
                            setSelection(0);
                            return true;
                        } else if (state != DONE) {
                            setState(DONE);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                // Up and cancel end the gesture alike, so tracking resets on both.
                case MotionEvent.ACTION_CANCEL:
                    startY = -1;
                    if (state == RELEASE_TO_REFRESH) {
                        setState(REFRESHING);
                        refreshListener.onRefresh();
                    } else if (state == PULL_TO_REFRESH) {
                        // A release short of the threshold just hides the header.
                        setState(DONE);
                    }
                    break;
            }
        }
        // super gets every event except the moves used for the pull.
        return super.onTouchEvent(event);
    }

    private void setState(int newState) {
        // No check against the current state, so each pulling move sets the label again.
        state = newState;
        switch (newState) {
            case PULL_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText(R.string.pull_to_refresh_pull_label);
                break;
            case RELEASE_TO_REFRESH:
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText(R.string.pull_to_refresh_release_label);
                break;
            case REFRESHING:
                // Zero padding shows the header at exactly its measured height while the refresh
                // runs.
                headView.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.VISIBLE);
                tipsTextView.setText(R.string.pull_to_refresh_refreshing_label);
                break;
            default:
                headView.setPadding(0, -headContentHeight, 0, 0);
                progressBar.setVisibility(View.GONE);
                tipsTextView.setText(R.string.pull_to_refresh_pull_label);
                break;
        }
    }
}
