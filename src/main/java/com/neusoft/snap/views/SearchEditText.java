package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * Search field of the contact and department lists: a search icon at its left, and the clear
 * button of {@link EditTextWithDel} at its right.
 */
public class SearchEditText extends EditTextWithDel {

    public SearchEditText(Context context) {
        super(context);
        setSearchIcon();
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSearchIcon();
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSearchIcon();
    }

    private void setSearchIcon() {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables[0] == null) {
            Drawable search = getResources().getDrawable(android.R.drawable.ic_menu_search);
            int size = (int) (getTextSize() * 1.2f);
            search.setBounds(0, 0, size, size);
            setCompoundDrawables(search, drawables[1], drawables[2], drawables[3]);
        }
    }
}
