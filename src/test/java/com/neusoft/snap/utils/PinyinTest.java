package com.neusoft.snap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.vo.ContactsInfoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinyinTest {

    /** Contact lists file each name under the first letter of its pinyin, as the member lists do. */
    private static ContactsInfoVO contact(String name) {
        ContactsInfoVO vo = new ContactsInfoVO();
        vo.setUserName(name);
        String sort = CharacterParser.getInstance().getSelling(name).substring(0, 1).toUpperCase();
        vo.setSortLetters(sort.matches("[A-Z]") ? sort : "#");
        return vo;
    }

    /** Chinese names sort by pinyin among Latin ones; names without a letter go last. */
    @Test
    public void contactsSortByPinyin() {
        List<ContactsInfoVO> list = new ArrayList<ContactsInfoVO>();
        for (String name : new String[] {"张伟", "123", "王芳", "Bob", "李娜", "陈静"}) {
            list.add(contact(name));
        }
        Collections.sort(list, new PinyinComparator());
        StringBuilder order = new StringBuilder();
        for (ContactsInfoVO vo : list) {
            order.append(vo.getSortLetters());
        }
        assertEquals("BCLWZ#", order.toString());
        assertEquals("123", list.get(5).getUserName());
    }

    /** Searches match the full pinyin or its initials, as the group and member searches type them. */
    @Test
    public void searchByPinyinAndInitials() {
        assertEquals("zhangwei", ChineseToPinyin.getPingYin("张伟"));
        assertEquals("lvxiaoming", ChineseToPinyin.getPingYin("吕小明"));
        assertEquals("zw", ChineseToPinyin.getPinYinHeadChar("张伟"));
        assertTrue(ChineseToPinyin.getPingYin("研发部A组").startsWith("yanfa"));
        assertEquals("yfbAz", ChineseToPinyin.getPinYinHeadChar("研发部A组"));
    }
}
