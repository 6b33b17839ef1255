package com.neusoft.snap.activities;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.neusoft.snap.Host;

/** Finds a shown text on a screen and taps it as a person would: the list row that holds it, else the view. */
public final class Rows {

    private Rows() {
    }

    public static boolean shows(Activity a, String text) {
        return Host.visibleTexts(a).contains(text);
    }

    /** Waits until the text shows, then taps its row; false if it never showed. */
    public static boolean tap(Activity a, String text) {
        if (!Host.waitFor(() -> shows(a, text), 8000)) {
            return false;
        }
        TextView tv = find(a.getWindow().getDecorView(), text);
        View v = row(tv);
        if (!(v.getParent() instanceof AdapterView) || v.hasOnClickListeners()) {
            return (v.getParent() instanceof AdapterView ? v : tv).performClick();
        }
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        int pos = list.getPositionForView(v);
        return list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
    }

    /** The list row that shows the text, once it shows. */
    public static View row(Activity a, String text) {
        return Host.waitFor(() -> shows(a, text), 8000) ? row(find(a.getWindow().getDecorView(), text)) : null;
    }

    private static View row(View v) {
        while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static TextView find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
