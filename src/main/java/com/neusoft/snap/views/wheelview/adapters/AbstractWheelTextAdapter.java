/*
 * Turns indexed texts from a subclass into wheel rows: subclasses supply getItemText and
 * geturrentItem, and this class answers both the string lookup and the row view from getItemText.
 * WheelView asks for a view for each visible row and adds the returned view itself.
 */
package com.neusoft.snap.views.wheelview.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.neusoft.snap.views.wheelview.WheelAdapter;

/**
 * Text items of a wheel: each item is the given layout with its text view set to the item's text.
 */
public abstract class AbstractWheelTextAdapter implements WheelAdapter {

    private final Context context;
    private final int itemResource;
    private final int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        this.itemResource = itemResource;
        this.itemTextResource = itemTextResource;
    }

    protected abstract CharSequence getItemText(int index);

    protected abstract int geturrentItem(int index);

    @Override
    public String getItem(int index) {
        CharSequence text = getItemText(index);
        return text == null ? null : text.toString();
    }

    @Override
    public int getMaximumLength() {
        // Gives the longest item text in characters, scanning every index below getItemsCount;
        // null texts are skipped and an empty adapter gives 0.
        int max = 0;
        for (int i = 0; i < getItemsCount(); i++) {
            CharSequence text = getItemText(i);
            if (text != null) {
                max = Math.max(max, text.length());
            }
        }
        return max;
    }

    /** The view of one item, reusing convertView when given. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // The row is inflated against parent for its layout params but not attached, since the
        // wheel adds the row itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(itemResource, parent, false);
        // With itemTextResource 0 the whole row layout must be a TextView; otherwise the id must
        // name a TextView inside it, or the cast fails.
        TextView textView = (TextView) (itemTextResource == 0 ? view : view.findViewById(itemTextResource));
        textView.setText(getItemText(index));
        return view;
    }
}
