/*
 * Caches child-view lookups for each row in the row's tag, so each id is searched with
 * findViewById only once per row.
 */
package com.neusoft.snap.adapters;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表行的控件缓存：第一次按id查找后保存在行的tag中<br>
 */
public class ViewHolder {

    /**
     * 取行中id对应的控件，没有则返回null
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        // The row's tag must be unused or hold this SparseArray, or else this cast fails.
        SparseArray<View> viewHolder = (SparseArray<View>) view.getTag();
        if (viewHolder == null) {
            viewHolder = new SparseArray<View>();
            view.setTag(viewHolder);
        }
        View childView = viewHolder.get(id);
        if (childView == null) {
            childView = view.findViewById(id);
            viewHolder.put(id, childView);
        }
        return (T) childView;
    }
}
