package com.neusoft.snap.views.slidingmenu;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Side menu layout: the first child is the menu, the last the main view on top of it. Opening
 * slides the main view right by 60% of the width to show the menu; dragging the main view
 * horizontally opens or closes it, and a tap on the open main view closes it.
 */
public class DragLayout extends FrameLayout {

    private static final float RANGE = 0.6f;

    private final ViewDragHelper dragHelper;
    private int mainLeft;
    private float downX;

    public DragLayout(Context context) {
        this(context, null);
    }

    public DragLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DragLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        dragHelper = ViewDragHelper.create(this, new ViewDragHelper.Callback() {
            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                return child == getMainView();
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                return getRange();
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                return Math.max(0, Math.min(getRange(), left));
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                mainLeft = left;
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                slideTo(mainLeft > getRange() / 2 ? getRange() : 0);
            }
        });
    }

    private View getMainView() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private int getRange() {
        return (int) (getWidth() * RANGE);
    }

    public void open() {
        slideTo(getRange());
    }

    private void slideTo(int left) {
        View main = getMainView();
        if (main == null) {
            return;
        }
        if (dragHelper.smoothSlideViewTo(main, left, main.getTop())) {
            ViewCompat.postInvalidateOnAnimation(this);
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
        super.onLayout(changed, left, top, right, bottom);
        View main = getMainView();
        if (main != null && mainLeft != 0) {
            main.offsetLeftAndRight(mainLeft - main.getLeft());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View main = getMainView();
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
        }
        // While open, every touch on the main view belongs to this layout: a tap closes it.
        if (mainLeft > 0 && main != null && ev.getX() >= main.getLeft()) {
            return true;
        }
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        dragHelper.processTouchEvent(ev);
        // A tap, not a drag that ended open, closes it.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && mainLeft > 0
                && Math.abs(ev.getX() - downX) < dragHelper.getTouchSlop()
                && dragHelper.getViewDragState() == ViewDragHelper.STATE_IDLE) {
            slideTo(0);
        }
        return true;
    }
}
