/*
 * Exercises Reflection's conversion of org.json objects into VO classes. getVOFromJSONObject fills
 * fields by key, including nested objects, lists of objects and lists of strings, and turns
 * numbers and string flags into the types the getters return. getVOListFromJSONArray converts each
 * array element the same way and leaves out those that fail. Each test builds its JSON inline,
 * converts it once and checks the getters.
 */
package com.neusoft.snap.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.vo.DepartmentVO;
import com.neusoft.snap.vo.DeptListVO;
import com.neusoft.snap.vo.PersonalInfoVO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReflectionTest {

    /** A department profile (dept/home) fills nested departments, the supervisor list and its flags. */
    @Test
    public void fillsNestedObjectsAndLists() throws Exception {
        // The JSON mixes a number for a string field, a real boolean, a string boolean, an unknown
        // key that must not stop the conversion, and a JSON null, so each conversion path is hit
        // once.
        JSONObject result = new JSONObject("{\"deptId\":\"d2\",\"name\":\"研发部\",\"memberAmount\":12,"
                + "\"followState\":true,\"memberState\":\"false\",\"unknownKey\":1,\"announcement\":null,"
                + "\"superiorDept\":{\"deptId\":\"d1\",\"name\":\"总部\"},"
                + "\"subordinateDepts\":[{\"deptId\":\"d3\"},{\"deptId\":\"d4\"}],"
                + "\"superviosrList\":[{\"userId\":\"u1\",\"userName\":\"张伟\",\"pos\":\"经理\"}]}");
        DepartmentVO vo = (DepartmentVO) Reflection.getVOFromJSONObject(result, DepartmentVO.class);
        assertEquals("研发部", vo.getName());
        // memberAmount arrives as the number 12 and reads back as the string "12".
        assertEquals("12", vo.getMemberAmount());
        assertTrue(vo.getFollowState());
        // memberState arrives as the string "false" yet reads back as boolean false.
        assertFalse(vo.getMemberState());
        // The JSON null for announcement leaves the field null rather than the text "null".
        assertNull(vo.getAnnouncement());
        assertEquals("总部", vo.getSuperiorDept().getName());
        assertEquals("d4", vo.getSubordinateDepts().get(1).getDeptId());
        assertEquals("经理", vo.getSuperviosrList().get(0).getPos());
    }

    /** A profile's string lists and nested department entries come through as typed lists. */
    @Test
    public void fillsListsOfStringsAndInnerClasses() throws Exception {
        JSONObject result = new JSONObject("{\"userId\":\"u1\",\"type\":0,\"hide\":\"1\","
                + "\"avatars\":[\"s.png\",\"l.png\"],"
                + "\"deptInfos\":[{\"parentDept\":\"总部\",\"dept\":\"研发部\",\"position\":\"工程师\"}]}");
        PersonalInfoVO vo = (PersonalInfoVO) Reflection.getVOFromJSONObject(result, PersonalInfoVO.class);
        // hide arrives as the string "1" and comes back as the int 1.
        assertEquals(1, vo.getHide());
        assertEquals("l.png", vo.getAvatars().get(1));
        assertEquals("研发部", vo.getDeptInfos().get(0).dept);
    }

    /** An entry that cannot be converted comes back null, and a list leaves it out. */
    @Test
    public void unconvertibleEntryIsNull() throws Exception {
        // "maybe" is neither true nor false, so the boolean memberState cannot be set and the
        // whole object comes back null.
        JSONObject bad = new JSONObject("{\"deptId\":\"d9\",\"memberState\":\"maybe\"}");
        assertNull(Reflection.getVOFromJSONObject(bad, DeptListVO.class));
        JSONArray array = new JSONArray("[{\"deptId\":\"d1\",\"memberState\":true}," + bad + "]");
        // Of the two elements only the first converts, so the list holds one entry and its flag is
        // the real boolean true.
        List<Object> list = Reflection.getVOListFromJSONArray(array, DeptListVO.class);
        assertEquals(1, list.size());
        assertTrue(((DeptListVO) list.get(0)).getMemberState());
    }
}
