package com.neusoft.snap.utils.textclick;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Keeps an input within a number of characters: typing past the limit is cut off, and the
 * counter view (if any) shows how many characters are left.
 */
public class TextInputListener implements TextWatcher {

    private final EditText editText;
    private final int maxLength;
    private final TextView counter;

    public TextInputListener(EditText editText, int maxLength, TextView counter) {
        this.editText = editText;
        this.maxLength = maxLength;
        this.counter = counter;
        showLeft(editText.length());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > maxLength) {
            s.delete(maxLength, s.length());
            editText.setSelection(s.length());
        }
        showLeft(s.length());
    }

    private void showLeft(int length) {
        if (counter != null) {
            counter.setText(String.valueOf(maxLength - length));
        }
    }
}
