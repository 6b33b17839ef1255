package com.neusoft.snap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.reponse.DeptMemberResponse;
import com.neusoft.snap.vo.ContactsInfoVO;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinyinTest {

    /**
     * A department's member list files each name under the first letter of its pinyin and sorts
     * by it: Chinese names among Latin ones, names without a letter last.
     */
    @Test
    public void departmentMembersSortByPinyin() throws Exception {
        JSONArray members = new JSONArray();
        for (String name : new String[] {"张伟", "123", "王芳", "Bob", "李娜", "陈静"}) {
            members.put(new JSONObject().put("userId", "id-" + name).put("userName", name).put("relation", "0")
                    .put("pos", "").put("mobilephone", "").put("gender", "").put("email", "")
                    .put("deptInfos", "").put("adminState", false));
        }
        DeptMemberResponse response = new DeptMemberResponse();
        response.parseJson(new JSONObject().put("code", "0").put("result", new JSONObject().put("members", members)));
        List<ContactsInfoVO> list = response.getDeptMembers();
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
