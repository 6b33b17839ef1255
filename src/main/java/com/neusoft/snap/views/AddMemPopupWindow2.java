/*
 * Builds a dark popup with one clickable item whose clicks go to the caller's listener, sized in
 * dp and closable by back or a touch outside.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.neusoft.snap.R;

/**
 * Group owner's menu with no applications waiting: only add members (tv_addmem2). A tap outside
 * closes it.
 */
public class AddMemPopupWindow2 extends PopupWindow {

    public AddMemPopupWindow2(Context context, View.OnClickListener itemsOnClick) {
        super(context);
        View popView = LayoutInflater.from(context).inflate(R.layout.views_addmem_pop2, null);
        popView.findViewById(R.id.tv_addmem2).setOnClickListener(itemsOnClick);
        setContentView(popView);
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding: at density 2.0, 120 dp gives (int) 240.5 = 240 px
        // wide and 45 dp gives 90 px high.
        setWidth((int) (120 * density + 0.5f));
        setHeight((int) (45 * density + 0.5f));
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0xFF444444));
    }
}
