package com.neusoft.snap.utils;

import android.content.Context;
import android.text.SpannableString;

/**
 * Prepares a chat text for its message view. The emoji in the text are drawn by the
 * EmojiconTextView that shows it, so the text is handed on as it is.
 */
public class FaceTextUtils {

    public static SpannableString toSpannableString(Context context, String text) {
        return new SpannableString(text == null ? "" : text);
    }
}
