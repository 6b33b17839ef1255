/*
 * Tracks a pull offset, mCurrentPos, and a status that normally goes INIT, PREPARE, LOADING,
 * COMPLETE and back to INIT. dispatchTouchEvent turns vertical finger moves into movePos calls
 * once the handler allows a pull, cancelling the children's touch when a drag starts; on release,
 * onRelease may start the refresh and animates the header back with ScrollTo. movePos is where the
 * offset changes: it updates the status, requests a layout (onLayout places header and content by
 * the offset) and reports each move to the UI handlers. refreshComplete, called after
 * onRefreshBegin, closes the header and returns to INIT.
 */
package com.neusoft.snap.views.ptr;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh frame around one content view (its child in the layout) with a header set by
 * code. Pulling the content down, when the {@link PtrHandler} allows it, moves header and content
 * by the finger's distance divided by the resistance. Releasing at or past the refresh offset
 * (header height times the ratio) starts a refresh; in pull-to-refresh mode the refresh starts as
 * soon as the offset is crossed. {@link #refreshComplete()} closes the header again. Each stage
 * and every move is reported to the {@link PtrUIHandler}s.
 */
public class PtrFrameLayout extends ViewGroup {

    /**
     * INIT is idle, PREPARE pulled but not refreshing, LOADING refreshing until refreshComplete,
     * COMPLETE finished while the header may still be open.
     */
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    private static final int FRAME_DELAY = 16;

    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<PtrUIHandler>();

    /**
     * Finger distance is divided by this, so with 1.7 a 170-pixel drag moves the header 100
     * pixels.
     */
    private float mResistance = 1.7f;
    /**
     * Scales header height into the refresh offset: with a 100-pixel header the pull must reach
     * 120 pixels.
     */
    private float mRatioOfHeaderHeightToRefresh = 1.2f;
    private int mDurationToClose = 200;
    private int mDurationToCloseHeader = 1000;
    private boolean mPullToRefresh = false;
    private boolean mKeepHeaderWhenRefresh = false;

    private byte mStatus = PTR_STATUS_INIT;
    private int mHeaderHeight;
    private float mCurrentPos;
    private float mLastY;
    private boolean mUnderTouch;
    private boolean mMoving;
    private ScrollTo mScroll;

    public PtrFrameLayout(Context context) {
        super(context);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            mContent = getChildAt(getChildCount() - 1);
        }
    }

    public void setHeaderView(View header) {
        if (mHeaderView != null) {
            removeView(mHeaderView);
        }
        mHeaderView = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public void setResistance(float resistance) {
        mResistance = resistance;
    }

    public void setRatioOfHeaderHeightToRefresh(float ratio) {
        mRatioOfHeaderHeightToRefresh = ratio;
    }

    public void setDurationToClose(int duration) {
        mDurationToClose = duration;
    }

    public void setDurationToCloseHeader(int duration) {
        mDurationToCloseHeader = duration;
    }

    public void setPullToRefresh(boolean pullToRefresh) {
        mPullToRefresh = pullToRefresh;
    }

    public boolean isPullToRefresh() {
        return mPullToRefresh;
    }

    public void setKeepHeaderWhenRefresh(boolean keep) {
        mKeepHeaderWhenRefresh = keep;
    }

    public int getOffsetToRefresh() {
        return (int) (mHeaderHeight * mRatioOfHeaderHeightToRefresh);
    }

    /** Ends the refresh: the header closes and the frame is ready for the next pull. */
    public void refreshComplete() {
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshComplete(this);
        }
        // Already closed: straight back to INIT. While the finger is still down nothing moves;
        // onRelease then closes it over mDurationToCloseHeader because the status is COMPLETE.
        if (mCurrentPos == 0) {
            reset();
        } else if (!mUnderTouch) {
            moveTo(0, mDurationToCloseHeader);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
        if (mContent != null) {
            mContent.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children shift down by the pull offset; the header sits just above the content,
        // above the top edge at offset 0.
        int offset = (int) mCurrentPos;
        int left = getPaddingLeft();
        int top = getPaddingTop();
        if (mHeaderView != null) {
            mHeaderView.layout(left, top + offset - mHeaderHeight, left + mHeaderView.getMeasuredWidth(), top + offset);
        }
        if (mContent != null) {
            mContent.layout(left, top + offset, left + mContent.getMeasuredWidth(), top + offset + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || mContent == null || mHeaderView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = e.getY();
                mUnderTouch = true;
                mMoving = false;
                stopScroll();
                // The down still reaches the children so taps and their own scrolling work;
                // returning true keeps this frame receiving the rest of the gesture.
                super.dispatchTouchEvent(e);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Divided by resistance, and mLastY is updated on every move, so each event gives
                // only the step since the previous one.
                float offset = (e.getY() - mLastY) / mResistance;
                mLastY = e.getY();
                boolean moveDown = offset > 0;
                // At rest, a downward move becomes a pull only when the PtrHandler allows it (no
                // handler means never); otherwise the content scrolls normally.
                if (mCurrentPos == 0 && moveDown && (mPtrHandler == null
                        || !mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView))) {
                    return super.dispatchTouchEvent(e);
                }
                if (moveDown || mCurrentPos > 0) {
                    if (!mMoving) {
                        mMoving = true;
                        // Cancel once per drag so the children drop pressed states and their own
                        // gesture handling.
                        sendCancelToChildren(e);
                    }
                    movePos(offset);
                    return true;
                }
                return super.dispatchTouchEvent(e);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mUnderTouch = false;
                if (mCurrentPos > 0) {
                    onRelease();
                }
                if (mMoving) {
                    mMoving = false;
                    return true;
                }
                return super.dispatchTouchEvent(e);
            default:
                return super.dispatchTouchEvent(e);
        }
    }

    private void sendCancelToChildren(MotionEvent e) {
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    private void onRelease() {
        // Release-to-refresh starts only if the pull reached the offset; in pull-to-refresh mode
        // movePos has already set LOADING, so this is skipped.
        if (mStatus == PTR_STATUS_PREPARE && mCurrentPos >= getOffsetToRefresh()) {
            performRefresh();
        }
        // With keep-header on, a running refresh settles at exactly the header height, and only
        // when pulled past it; otherwise the header closes fully, on the longer duration once the
        // refresh has completed.
        if (mStatus == PTR_STATUS_LOADING && mKeepHeaderWhenRefresh) {
            if (mCurrentPos > mHeaderHeight) {
                moveTo(mHeaderHeight, mDurationToClose);
            }
        } else {
            moveTo(0, mStatus == PTR_STATUS_COMPLETE ? mDurationToCloseHeader : mDurationToClose);
        }
    }

    private void performRefresh() {
        mStatus = PTR_STATUS_LOADING;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIRefreshBegin(this);
        }
        if (mPtrHandler != null) {
            mPtrHandler.onRefreshBegin(this);
        }
    }

    private void reset() {
        mStatus = PTR_STATUS_INIT;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIReset(this);
        }
    }

    private void movePos(float delta) {
        // Clamped at 0 so the content never moves above its resting place; a step that changes
        // nothing returns before any callback.
        float to = Math.max(0, mCurrentPos + delta);
        if (to == mCurrentPos) {
            return;
        }
        int lastPos = (int) mCurrentPos;
        if (lastPos == 0 && to > 0 && mStatus == PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler h : mUIHandlers) {
                h.onUIRefreshPrepare(this);
            }
        }
        mCurrentPos = to;
        int currentPos = (int) to;
        // Pull-to-refresh mode starts the refresh as soon as the finger crosses the offset, e.g.
        // 120 pixels for a 100-pixel header at ratio 1.2.
        if (mPullToRefresh && mUnderTouch && mStatus == PTR_STATUS_PREPARE && currentPos >= getOffsetToRefresh()) {
            performRefresh();
        }
        requestLayout();
        // Position as a fraction of header height, 0 while the header height is 0 to avoid
        // dividing by zero; e.g. 150 over 100 is 1.5.
        float oldPercent = mHeaderHeight == 0 ? 0 : lastPos * 1f / mHeaderHeight;
        float currentPercent = mHeaderHeight == 0 ? 0 : currentPos * 1f / mHeaderHeight;
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIPositionChange(this, mUnderTouch, mStatus, lastPos, currentPos, oldPercent, currentPercent);
        }
        // Reaching 0 after a completed refresh or an abandoned pull returns to INIT; a pull during
        // LOADING that comes back to 0 stays LOADING.
        if (currentPos == 0
                && (mStatus == PTR_STATUS_COMPLETE || mStatus == PTR_STATUS_PREPARE)) {
            reset();
        }
    }

    private void stopScroll() {
        if (mScroll != null) {
            removeCallbacks(mScroll);
            mScroll = null;
        }
    }

    private void moveTo(int to, int duration) {
        stopScroll();
        mScroll = new ScrollTo(mCurrentPos, to, duration);
        mScroll.run();
    }

    /** Moves the frame linearly to a position over a duration, one step every frame. */
    private class ScrollTo implements Runnable {
        private final float from;
        private final int to;
        private final int duration;
        private final long start = SystemClock.uptimeMillis();

        ScrollTo(float from, int to, int duration) {
            this.from = from;
            this.to = to;
            this.duration = duration;
        }

        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - start;
            // Linear by elapsed time: moving from 200 to 0 over 200 ms, at 50 ms the target is 200
            // + (0 - 200) × 50 / 200 = 150; from the duration on it is exactly the end value.
            float target = elapsed >= duration ? to : from + (to - from) * elapsed / duration;
            movePos(target - mCurrentPos);
            // A ScrollTo that stopScroll has replaced no longer reposts, so one animation at a
            // time drives the frame.
            if (mScroll == this && target != to) {
                postDelayed(this, FRAME_DELAY);
            } else if (mScroll == this) {
                mScroll = null;
            }
        }
    }
}
