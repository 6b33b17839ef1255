package com.neusoft.snap.views.ptr;

import android.view.View;
import android.widget.AbsListView;

/**
 * Default rule for {@link PtrHandler#checkCanDoRefresh}: the content can be pulled down only when
 * it is scrolled to its very top.
 */
public abstract class PtrDefaultHandler implements PtrHandler {

    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        if (content instanceof AbsListView) {
            AbsListView list = (AbsListView) content;
            return list.getChildCount() == 0
                    || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
        }
        return !content.canScrollVertically(-1);
    }
}
