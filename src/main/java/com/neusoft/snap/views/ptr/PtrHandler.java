package com.neusoft.snap.views.ptr;

import android.view.View;

/**
 * What the screen using a {@link PtrFrameLayout} decides: whether its content may be pulled down
 * now, and what a refresh does.
 */
public interface PtrHandler {

    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
