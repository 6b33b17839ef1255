package com.neusoft.snap.utils.textclick;

import android.text.Editable;
import android.widget.EditText;

/**
 * Inserts a mention or a topic at the cursor of a text being written: kind 0 inserts
 * "@name " for the given name, kind 1 inserts "##" with the cursor between the two marks so the
 * topic can be typed.
 */
public class AddNAndT {

    public static final int NAME = 0;
    public static final int TOPIC = 1;

    public static void addString(EditText editText, int kind, String name) {
        Editable text = editText.getText();
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        int from = Math.min(start, end);
        int to = Math.max(start, end);
        if (kind == NAME) {
            String mention = "@" + (name == null ? "" : name) + " ";
            text.replace(from, to, mention);
            editText.setSelection(from + mention.length());
        } else if (kind == TOPIC) {
            text.replace(from, to, "##");
            editText.setSelection(from + 1);
        }
    }
}
