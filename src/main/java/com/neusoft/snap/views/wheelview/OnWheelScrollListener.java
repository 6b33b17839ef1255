package com.neusoft.snap.views.wheelview;

/**
 * Told when a {@link WheelView} starts moving and when it has come to rest on its new item.
 */
public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
