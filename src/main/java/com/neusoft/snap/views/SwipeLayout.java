/*
 * ViewDragHelper drags the surface, with its left edge clamped between minus the bottom view's
 * width and 0 and kept in surfaceOffset, which onLayout reuses so a relayout keeps the row where
 * it is. The open state changes only in settled, called when the drag helper goes idle or after an
 * instant move; listeners get onStartOpen when a closed row starts moving, and onOpen or onClose
 * on settling when notifying is on. onTouchEvent tracks whether a gesture is a horizontal drag;
 * one that is not turns the release into closing an open row or a click of the row.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * List row that slides open to the left. Its first child is the bottom view (the actions, e.g. a
 * delete button), laid at the right edge; its last child is the surface, which a horizontal drag
 * moves left by up to the bottom view's width. Released past half that width it opens, else it
 * closes. A tap that is no drag stays a click of the row.
 */
public class SwipeLayout extends FrameLayout {

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onClose(SwipeLayout layout);
    }

    public interface OnLayout {
        void onLayout(SwipeLayout v);
    }

    private final ViewDragHelper dragHelper;
    private final List<SwipeListener> swipeListeners = new ArrayList<SwipeListener>();
    private final List<OnLayout> onLayoutListeners = new ArrayList<OnLayout>();
    private final int touchSlop;
    private boolean swipeEnabled = true;
    private boolean opened;
    /**
     * Left edge of the surface, from minus the drag distance (fully open) to 0 (closed).
     */
    private int surfaceOffset;
    private float downX;
    private float downY;
    /**
     * Set once a gesture moves sideways beyond the slop and more than it moves vertically; a
     * gesture that never sets it is a tap.
     */
    private boolean dragged;
    /**
     * Whether the settle that ends the current animation notifies listeners; moveSurface sets it
     * for smooth moves, and it goes back to true after every idle.
     */
    private boolean settleNotify = true;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                // Only the surface is captured; the bottom view never moves.
                return child == getSurfaceView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A nonzero range lets the helper start horizontal drags; with no bottom view the
                // range is 0.
                return getDragDistance();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                // With a drag distance of 200, a left of -250 is clamped to -200 and a left of 30
                // to 0.
                return Math.max(-getDragDistance(), Math.min(0, left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // A closed row that starts to move is starting to open.
                if (!opened && surfaceOffset == 0 && left != 0) {
                    for (SwipeListener l : swipeListeners) {
                        l.onStartOpen(SwipeLayout.this);
                    }
                }
                surfaceOffset = left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                // With a distance of 200, an offset of -120 is past -100 and settles open at -200,
                // while -80 settles closed at 0.
                boolean open = surfaceOffset < -getDragDistance() / 2;
                settleNotify = true;
                dragHelper.settleCapturedViewAt(open ? -getDragDistance() : 0, 0);
                // The settle animation advances through computeScroll, which this invalidation
                // triggers.
                ViewCompat.postInvalidateOnAnimation(SwipeLayout.this);
            }

            @Override
            public void onViewDragStateChanged(int state) {
                if (state == ViewDragHelper.STATE_IDLE) {
                    settled(settleNotify);
                    settleNotify = true;
                }
            }
        });
    }

    private View getSurfaceView() {
        // The surface is the last child, and a bottom view exists only with two or more children;
        // a single child cannot be dragged.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getBottomView() {
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getDragDistance() {
        View bottom = getBottomView();
        // Uses the measured width, so the distance is 0 until the bottom view has been measured.
        return bottom == null ? 0 : bottom.getMeasuredWidth();
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener l) {
        swipeListeners.add(l);
    }

    public void addOnLayoutListener(OnLayout l) {
        onLayoutListeners.add(l);
    }

    public void open(boolean smooth, boolean notify) {
        moveSurface(-getDragDistance(), smooth, notify);
    }

    public void close(boolean smooth, boolean notify) {
        moveSurface(0, smooth, notify);
    }

    public void close() {
        close(true, true);
    }

    private void moveSurface(int offset, boolean smooth, boolean notify) {
        View surface = getSurfaceView();
        if (surface == null) {
            return;
        }
        // When the helper reports no animation to run, the move falls through to the instant
        // placement below.
        if (smooth && dragHelper.smoothSlideViewTo(surface, offset, 0)) {
            settleNotify = notify;
            ViewCompat.postInvalidateOnAnimation(this);
            return;
        }
        surfaceOffset = offset;
        // offsetLeftAndRight moves by a difference, so the target offset is turned into a shift
        // from the current left edge.
        surface.offsetLeftAndRight(offset - surface.getLeft());
        settled(notify);
    }

    /** Records the open state the surface has come to rest in, telling the listeners of a change. */
    private void settled(boolean notify) {
        // Any nonzero offset counts as open; this is only called once the surface is at rest.
        boolean nowOpen = surfaceOffset != 0;
        // No change means no callback, so closing a row that is already closed stays silent.
        if (nowOpen == opened) {
            return;
        }
        opened = nowOpen;
        if (notify) {
            for (SwipeListener l : swipeListeners) {
                if (opened) {
                    l.onOpen(this);
                } else {
                    l.onClose(this);
                }
            }
        }
    }

    @Override
    public void computeScroll() {
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View surface = getSurfaceView();
        View bottomView = getBottomView();
        int width = right - left;
        if (bottomView != null) {
            // The bottom view is pinned to the right edge, where the surface covers it while the
            // offset is 0.
            bottomView.layout(width - bottomView.getMeasuredWidth(), 0, width, bottomView.getMeasuredHeight());
        }
        if (surface != null) {
            surface.layout(surfaceOffset, 0, surfaceOffset + width, surface.getMeasuredHeight());
        }
        // Listeners run after every layout pass, whether or not anything changed.
        for (OnLayout l : onLayoutListeners) {
            l.onLayout(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onInterceptTouchEvent(ev);
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragged = false;
        }
        // The down position is recorded here too, since once the helper intercepts, onTouchEvent
        // may never see the ACTION_DOWN.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!swipeEnabled) {
            return super.onTouchEvent(ev);
        }
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragged = false;
        }
        // With a slop of 16, a move of 20 sideways and 5 down is a drag, but 20 sideways and 30
        // down is not; a drag stops the parent list from taking the gesture for scrolling.
        if (Math.abs(ev.getX() - downX) > touchSlop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            dragged = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        dragHelper.processTouchEvent(ev);
        // A release without a drag is a tap: it closes an open row, otherwise it clicks the row.
        if (action == MotionEvent.ACTION_UP && !dragged) {
            if (opened) {
                close();
            } else {
                performRowClick();
            }
        }
        // All events are consumed so the rest of the gesture keeps coming here.
        return true;
    }

    /** A tap on the closed row clicks the row: this view, a clickable ancestor or the list item. */
    private void performRowClick() {
        if (isClickable()) {
            performClick();
            return;
        }
        View child = this;
        ViewParent parent = getParent();
        while (parent instanceof View) {
            // Inside an adapter view, the tap becomes an item click for the position of the child
            // directly inside the list.
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                if (position != AdapterView.INVALID_POSITION) {
                    list.performItemClick(child, position, list.getItemIdAtPosition(position));
                }
                return;
            }
            // Otherwise the nearest clickable ancestor below any list takes the click.
            if (((View) parent).isClickable()) {
                ((View) parent).performClick();
                return;
            }
            child = (View) parent;
            parent = parent.getParent();
        }
    }
}
