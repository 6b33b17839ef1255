package com.neusoft.snap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * ListView whose first header is a frame ({@link #getHeaderLayout()}) that stretches when the list
 * is pulled down from its top. While pulling, the screen is told {@link ToRefresh#morePull()}
 * until the stretch reaches the refresh distance and {@link ToRefresh#toRefresh()} beyond it.
 * Released beyond it, {@link Refresh#doRefresh()} runs; released short of it,
 * {@link ToRefresh#notRefresh()}. The frame springs back to its height either way, and a new pull
 * refreshes only after {@link #freshOk()}.
 */
public class PullToZoomListView extends ListView {

    public interface Refresh {
        void doRefresh();
    }

    public interface ToRefresh {
        void toRefresh();

        void notRefresh();

        void morePull();
    }

    /** Stretch, in dp, that a release must pass to refresh. */
    private static final int REFRESH_DISTANCE_DP = 60;

    private final FrameLayout headerLayout;
    private final int refreshDistance;
    private Refresh refresh;
    private ToRefresh tr;
    private int headerHeight = -1;
    private float startY = -1;
    private int stretch;
    private boolean refreshing;

    public PullToZoomListView(Context context) {
        this(context, null);
    }

    public PullToZoomListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public PullToZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        refreshDistance = (int) (REFRESH_DISTANCE_DP * getResources().getDisplayMetrics().density);
        headerLayout = new FrameLayout(context);
        headerLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        addHeaderView(headerLayout);
    }

    public FrameLayout getHeaderLayout() {
        return headerLayout;
    }

    public void setRefresh(Refresh refresh) {
        this.refresh = refresh;
    }

    public void setTr(ToRefresh tr) {
        this.tr = tr;
    }

    /** The refresh has ended: the next pull may refresh again. */
    public void freshOk() {
        refreshing = false;
    }

    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = isAtTop() ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startY < 0 && isAtTop()) {
                    startY = ev.getY();
                }
                if (startY >= 0) {
                    int pulled = (int) ((ev.getY() - startY) / 2);
                    if (pulled > 0) {
                        if (headerHeight < 0) {
                            headerHeight = headerLayout.getHeight();
                        }
                        setStretch(pulled);
                        if (tr != null && !refreshing) {
                            if (pulled >= refreshDistance) {
                                tr.toRefresh();
                            } else {
                                tr.morePull();
                            }
                        }
                        return true;
                    } else if (stretch > 0) {
                        setStretch(0);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (stretch > 0) {
                    boolean release = stretch >= refreshDistance && !refreshing;
                    setStretch(0);
                    startY = -1;
                    if (release) {
                        refreshing = true;
                        if (refresh != null) {
                            refresh.doRefresh();
                        }
                    } else if (tr != null && !refreshing) {
                        tr.notRefresh();
                    }
                    return true;
                }
                startY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void setStretch(int value) {
        stretch = value;
        if (headerHeight <= 0) {
            return;
        }
        AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerLayout.getLayoutParams();
        lp.height = value > 0 ? headerHeight + value : AbsListView.LayoutParams.WRAP_CONTENT;
        headerLayout.setLayoutParams(lp);
    }
}
