/*
 * A pull-to-refresh header that inflates a loading layout into itself and shows its progress bar
 * only while a refresh is running. PtrFrameLayout drives it through the PtrUIHandler callbacks:
 * reset, prepare and complete hide the bar, and begin shows it.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.neusoft.snap.R;

public class ImChatHeader extends FrameLayout implements PtrUIHandler {

    public View header;
    private ProgressBar progressBar;

    public ImChatHeader(Context context) {
        super(context);
        initViews(context);
    }

    protected void initViews(Context context) {
        // Passing this as the root attaches the inflated layout to the frame, and inflate then
        // returns the root, so header refers to this view, not to the inflated child.
        header = LayoutInflater.from(getContext()).inflate(R.layout.chat_history_loding_layout, this);
        progressBar = (ProgressBar) header.findViewById(R.id.progress);
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        progressBar.setVisibility(VISIBLE);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, int lastPos, int currentPos, float oldPercent, float currentPercent) {
        // Position changes do not alter the bar; the redraw only keeps the header current while it
        // is being pulled.
        invalidate();
    }
}
