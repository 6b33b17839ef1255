/*
 * Callbacks that a PtrFrameLayout sends to a header view: reset, refresh prepare, refresh begin,
 * refresh complete, and position changes while pulling.
 */
package com.neusoft.snap.views.ptr;

public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, int lastPos, int currentPos, float oldPercent, float currentPercent);
}
