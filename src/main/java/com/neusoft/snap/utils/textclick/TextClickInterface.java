package com.neusoft.snap.utils.textclick;

/**
 * Told when a topic or a mention of a text shown by TextClick is tapped.
 */
public interface TextClickInterface {

    void topicClick(StringItem si);

    void nameClick(StringItem si);
}
