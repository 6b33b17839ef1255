/*
 * Nothing is recycled: each rebuild removes all children and asks the adapter for a fresh view per
 * position with a null convert view. The observer registered in setAdapter triggers that rebuild
 * on any change or invalidation, and each child gets a click listener that forwards its position
 * and id to the item click listener.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * Horizontal row that shows every item of its adapter at once (it sits in a HorizontalScrollView),
 * rebuilt whenever the adapter's data changes.
 */
public class StretchedListView extends LinearLayout {

    public interface OnItemClickListener {
        void onItemClick(StretchedListView parent, View view, int position, long id);
    }

    private BaseAdapter adapter;
    private OnItemClickListener onItemClickListener;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            bindViews();
        }

        @Override
        public void onInvalidated() {
            bindViews();
        }
    };

    public StretchedListView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public StretchedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setAdapter(BaseAdapter adapter) {
        // Unregistering the old adapter stops its later changes from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        bindViews();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    private void bindViews() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each child captures its own position; since every data change rebuilds all children,
            // the captured positions stay in step with the adapter.
            final int position = i;
            final View child = adapter.getView(i, null, this);
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still receives
                    // clicks on existing children.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(StretchedListView.this, child, position,
                                adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }
}
