package com.neusoft.snap.views;

/**
 * {@link SwipeLayout.SwipeListener} that does nothing, for listeners that want only some calls.
 */
public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onStartOpen(SwipeLayout layout) {
    }

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
