/*
 * Keeps the right compound drawable in step with focus and text. A text watcher and the focus
 * callback both call updateDeleteButton, which puts the clear icon in the right slot or removes it
 * and keeps the other three slots. A release over the right strip while the icon shows clears the
 * field.
 */
package com.neusoft.snap.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Text field with a clear button at its right end, shown while it holds text and has focus; a
 * tap on the button empties the field.
 */
public class EditTextWithDel extends EditText {

    private Drawable deleteDrawable;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        deleteDrawable = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
        // The icon is 1.2 times the text size in pixels; setCompoundDrawables needs these bounds
        // set beforehand.
        int size = (int) (getTextSize() * 1.2f);
        deleteDrawable.setBounds(0, 0, size, size);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDeleteButton();
            }
        });
        // The initial call sets the starting state; the new field has no focus, so the icon starts
        // removed.
        updateDeleteButton();
    }

    private void updateDeleteButton() {
        Drawable[] drawables = getCompoundDrawables();
        Drawable right = isFocused() && length() > 0 ? deleteDrawable : null;
        // Any right drawable from the layout is overwritten here.
        setCompoundDrawables(drawables[0], drawables[1], right, drawables[3]);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        updateDeleteButton();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            int x = (int) event.getX();
            // The hit area runs from the icon's left edge to the view's right edge: a 300 px field
            // with 10 px right padding and a 24 px icon clears for x >= 266. setText("") fires the
            // watcher, which hides the icon.
            if (x >= getWidth() - getPaddingRight() - deleteDrawable.getBounds().width()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
