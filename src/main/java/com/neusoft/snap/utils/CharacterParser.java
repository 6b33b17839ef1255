package com.neusoft.snap.utils;

/**
 * Turns Chinese text into pinyin for sorting and searching; see ChineseToPinyin.
 */
public class CharacterParser {

    private static final CharacterParser INSTANCE = new CharacterParser();

    public static CharacterParser getInstance() {
        return INSTANCE;
    }

    /**
     * Full pinyin of the text in lower case, other characters kept; null gives "".
     */
    public String getSelling(String text) {
        return ChineseToPinyin.getPingYin(text);
    }
}
