package com.neusoft.snap.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of recent conversations on the message tab. It is a plain ListView; its rows are
 * {@link SwipeLayout}s that handle their own horizontal drag.
 */
public class ImListView extends ListView {

    public ImListView(Context context) {
        super(context);
    }

    public ImListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
