/*
 * Turns a feed text into a SpannableString with a ClickableSpan over each topic and each mention.
 * Each span calls the listener back with a StringItem holding the matched text, and
 * LinkMovementMethod lets taps reach the spans.
 */
package com.neusoft.snap.utils.textclick;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows a feed text with its topics ("#topic#") and mentions ("@name", up to a space) tappable.
 */
public class TextClick {

    /**
     * A topic runs from one # to the next with at least one character between them, so "see #news#
     * now" yields "#news#", and a lone # matches nothing.
     */
    private static final Pattern TOPIC = Pattern.compile("#[^#]+#");
    private static final Pattern NAME = Pattern.compile("@[^\\s@#]+");

    public static void showOnTextView(TextView textView, String content, final TextClickInterface listener) {
        if (content == null) {
            content = "";
        }
        SpannableString text = new SpannableString(content);
        Matcher topic = TOPIC.matcher(content);
        while (topic.find()) {
            final StringItem item = new StringItem(topic.group());
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.topicClick(item);
                }
            }, topic.start(), topic.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Matcher name = NAME.matcher(content);
        while (name.find()) {
            final StringItem item = new StringItem(name.group());
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.nameClick(item);
                }
            }, name.start(), name.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(text);
        // Without this movement method the spans are drawn, but taps never reach them.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
