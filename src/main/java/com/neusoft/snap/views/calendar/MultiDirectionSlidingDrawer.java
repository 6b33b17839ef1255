/*
 * Shows and hides one child view on demand: after inflation it finds the content child (by id,
 * else the last child) and wires the handle child's clicks to toggle it. open and close set the
 * content's visibility and then call the matching listener, whether or not the state changed.
 * Closing uses GONE, so the layout gives up the space the content took.
 */
package com.neusoft.snap.views.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.neusoft.snap.R;

/**
 * Drawer of the calendar screens: a vertical layout whose child with id "content" opens (shows)
 * and closes (hides); a tap on the child with id "handle", if there is one, toggles it. Each
 * open and close is told to its listeners.
 */
public class MultiDirectionSlidingDrawer extends LinearLayout {

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    private View content;
    private OnDrawerOpenListener openListener;
    private OnDrawerCloseListener closeListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = findViewById(R.id.content);
        // With no child of that id the last child is used; with no children content stays null and
        // open and close only notify listeners.
        if (content == null && getChildCount() > 0) {
            content = getChildAt(getChildCount() - 1);
        }
        View handle = findViewById(R.id.handle);
        if (handle != null) {
            handle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Visibility is the drawer's only state: visible means open, and anything
                    // else, null content included, opens.
                    if (content != null && content.getVisibility() == VISIBLE) {
                        close();
                    } else {
                        open();
                    }
                }
            });
        }
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        openListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        closeListener = listener;
    }

    public void open() {
        if (content != null) {
            content.setVisibility(VISIBLE);
        }
        if (openListener != null) {
            openListener.onDrawerOpened();
        }
    }

    public void close() {
        if (content != null) {
            content.setVisibility(GONE);
        }
        if (closeListener != null) {
            closeListener.onDrawerClosed();
        }
    }
}
