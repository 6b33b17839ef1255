/*
 * A pull-to-refresh header with a progress bar, a tip line and a last-updated line, updated as
 * PtrFrameLayout reports each refresh stage. Prepare shows the pull hint, begin shows the spinner
 * and the refreshing text, and complete shows the finished text and hides the last-updated line.
 * While the user drags, onUIPositionChange switches the tip between the pull and release labels
 * when the position crosses the frame's refresh offset.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.neusoft.snap.R;

public class PullToRefreshHeader extends FrameLayout implements PtrUIHandler {

    private ProgressBar progressBar;
    private TextView tipsTextview;
    private TextView lastUpdatedTextView;
    public View header;

    public PullToRefreshHeader(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        // With this as the root, inflate attaches the layout and returns this frame, so header is
        // this view, and the lookups below search the attached tree.
        header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_head, this);
        progressBar = (ProgressBar) header.findViewById(R.id.head_progressBar);
        tipsTextview = (TextView) header.findViewById(R.id.head_tipsTextView);
        lastUpdatedTextView = (TextView) header.findViewById(R.id.head_lastUpdatedTextView);
    }

    private void resetView() {
        progressBar.setVisibility(INVISIBLE);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        tipsTextview.setVisibility(View.VISIBLE);
        lastUpdatedTextView.setVisibility(View.VISIBLE);
        tipsTextview.setText(R.string.pull_to_refresh_pull_label);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
        tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
        lastUpdatedTextView.setVisibility(VISIBLE);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
        tipsTextview.setText(R.string.pull_to_refresh_finish);
        lastUpdatedTextView.setVisibility(GONE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, int lastPos, int currentPosition, float oldPercent, float currentPercent) {
        final int mOffsetToRefresh = frame.getOffsetToRefresh();
        // status 2: the frame is being pulled, before refreshing starts
        if (currentPosition < mOffsetToRefresh && lastPos >= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                // The pull label is set here only when the frame is not in pull-to-refresh mode.
                if (!frame.isPullToRefresh()) {
                    tipsTextview.setVisibility(View.VISIBLE);
                    tipsTextview.setText(getResources().getString(R.string.pull_to_refresh_pull_label));
                }
            }
        } else if (currentPosition > mOffsetToRefresh && lastPos <= mOffsetToRefresh) {
            if (isUnderTouch && status == 2) {
                if (!frame.isPullToRefresh()) {
                    tipsTextview.setVisibility(View.VISIBLE);
                    tipsTextview.setText(R.string.pull_to_refresh_release_label);
                }
            }
        }
    }
}
