package com.neusoft.snap.utils.textclick;

/**
 * A topic ("#topic#") or mention ("@name") found in a text, with the text it covers.
 */
public class StringItem {

    private final String text;

    public StringItem(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
