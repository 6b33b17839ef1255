package com.neusoft.snap.utils;

import com.neusoft.snap.vo.PersonalInfoVO;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a personal profile: items are the profile fields, itemschinese their labels in the
 * same order. The last three (introduce, speciality, hobbies, from index 9) are the ones the
 * user edits. Values are read and written through the String getters and setters of
 * PersonalInfoVO; birthday holds epoch milliseconds and is shown as a date.
 */
public class PersonalInfoVOToList {
    public static final String GET = "get";
    public static final String SET = "set";
    public static final String longitem = "birthday";
    public static final String[] items = { "userName", "gender", "birthday", "hometown", "mobilephone",
            "email", "dept", "pos", "userId", "introduce", "speciality", "hobbies" };
    public static final String[] itemschinese = { "姓名", "性别", "生日", "家乡", "手机", "邮箱", "部门", "职位",
            "账号", "自我介绍", "业务特长", "兴趣爱好" };

    /**
     * One single-entry map (label to value) per item, in the order of items.
     */
    public static List<Map<String, String>> personalInfoVOToList(PersonalInfoVO personalInfoVO) {
        List<Map<String, String>> maplist = new ArrayList<Map<String, String>>();
        for (int i = 0; i < items.length; i++) {
            Map<String, String> maptemp = new HashMap<String, String>();
            maptemp.put(itemschinese[i], getValue(items[i], personalInfoVO));
            maplist.add(maptemp);
        }
        return maplist;
    }

    /**
     * The value of the item, or null when it is not set or cannot be read.
     */
    public static String getValue(String item, PersonalInfoVO personalInfoVO) {
        try {
            Method method = PersonalInfoVO.class.getDeclaredMethod(getMethodName(item, GET));
            String value = (String) method.invoke(personalInfoVO);
            if (item.equals(longitem) && value != null && value.matches("-?\\d+")) {
                return longToString(Long.parseLong(value));
            }
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setValue(String item, String value, PersonalInfoVO personalInfoVO) {
        try {
            Method method = PersonalInfoVO.class.getDeclaredMethod(getMethodName(item, SET), String.class);
            method.invoke(personalInfoVO, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getMethodName(String fieldName, String method) {
        return method + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
    }

    public static String longToString(long time) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}
