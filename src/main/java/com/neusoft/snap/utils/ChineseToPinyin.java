package com.neusoft.snap.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of Chinese text, for sorting and searching names: each Chinese character becomes its
 * (first) pinyin reading in lower case without tones, any other character stays as it is. For
 * example "张三a" gives "zhangsana" and its head chars "zsa".
 */
public class ChineseToPinyin {

    private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

    static {
        FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
    }

    /**
     * Full pinyin of the text; null gives "".
     */
    public static String getPingYin(String text) {
        return convert(text, false);
    }

    /**
     * First letter of the pinyin of each Chinese character; other characters are kept.
     */
    public static String getPinYinHeadChar(String text) {
        return convert(text, true);
    }

    private static String convert(String text, boolean headOnly) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            String pinyin = toPinyin(c);
            if (pinyin == null) {
                sb.append(c);
            } else if (headOnly) {
                sb.append(pinyin.charAt(0));
            } else {
                sb.append(pinyin);
            }
        }
        return sb.toString();
    }

    private static String toPinyin(char c) {
        if (c < 0x80) {
            return null;
        }
        try {
            String[] readings = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
            if (readings != null && readings.length > 0 && readings[0].length() > 0) {
                return readings[0];
            }
        } catch (BadHanyuPinyinOutputFormatCombination e) {
            e.printStackTrace();
        }
        return null;
    }
}
