/*
 * Turns a group object into display rows: for each of five property names it reads the value
 * through its reflected getter and pairs it with a Chinese label. The rows come back as
 * single-entry maps in the order of items, with the publicity code replaced by readable group-type
 * text. Reflection errors are printed, not thrown.
 */
package com.neusoft.snap.utils;

import com.neusoft.snap.vo.GroupVO;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @ClassName: GroupVOToList
 * @Description: TODO(群信息转换)
 * 
 */
public class GroupVOToList {
	public static final String GET = "get";
	public static final String SET = "set";
	public static final String longitem = "birthday";
	/**
	 * items and itemschinese are parallel arrays: the label at index i belongs to the property at
	 * index i, so both must change together.
	 */
	public static final String[] items = { "name", "description", "publicity",
			"ownerName", "announcement" };
	public static final String[] itemschinese = { "群名称", "群介绍", "群属性", "创建者",
			"群公告" };

	public static List<Map<String, String>> personalInfoVOToList(
			GroupVO personalInfoVO) {
		List<Map<String, String>> maplist = new ArrayList<Map<String, String>>();
		Map<String, String> maptemp;
		for (int i = 0; i < items.length; i++) {
			maptemp = new HashMap<String, String>();
			// Index 2 is publicity, whose raw code such as private is shown through getTxt as a
			// group-type label.
			if (2 == i) {
				maptemp.put(itemschinese[i],
						getTxt(getValue(items[i], personalInfoVO)));
			} else {
				maptemp.put(itemschinese[i],
						getValue(items[i], personalInfoVO));

			}
			maplist.add(maptemp);
		}
		return maplist;
	}

	/**
	 * 通过反射的方式获取字段名称对应的值，假设每个字段均有getter、setter
	 * 
	 * @param item
	 * @param personalInfoVO
	 * @return
	 */
	public static String getValue(String item, GroupVO personalInfoVO) {
		Class<? extends GroupVO> clazz = personalInfoVO.getClass();
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself, so a
			// getter inherited from a superclass raises NoSuchMethodException and null is
			// returned.
			Method method = clazz.getDeclaredMethod(getMethodName(item,
					GroupVOToList.GET));
			if (item.equals(longitem)) {
				// For birthday, the getter's string is parsed as epoch milliseconds and formatted
				// as yyyy-MM-dd in the default time zone.
				return longToString(Long.parseLong((String) method
						.invoke(personalInfoVO)));
			} else {
				return (String) method.invoke(personalInfoVO);
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 通过反射的方式设置字段名称对应的值，假设每个字段均有getter、setter
	 * 
	 * @param item
	 * @param value
	 * @param personalInfoVO
	 */
	public static void setValue(String item, String value,
			GroupVO personalInfoVO) {
		Class<? extends GroupVO> clazz = personalInfoVO.getClass();
		try {
			Method method = clazz.getDeclaredMethod(
					getMethodName(item, GroupVOToList.SET), String.class);
			method.invoke(personalInfoVO, value);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 生成方法名
	 * 
	 * @param fieldName
	 * @param method
	 * @return
	 */
	public static String getMethodName(String fieldName, String method) {
		char[] chars = fieldName.toCharArray();
		// Subtracting 32 turns a lowercase ASCII first letter into uppercase, so "name" with GET
		// becomes getName. The field name must start with such a letter.
		chars[0] -= 32;
		return method + String.valueOf(chars);
	}

	public static String longToString(long time) {
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		return dateformat.format(new Date(time));
	}

	public static String getTxt(String type) {
		String typeTxt = "";
		if ("public".equals(type)) {
			typeTxt = "公开群";
		} else if ("private".equals(type)) {
			typeTxt = "私有群";
		} else if ("private_customer".equals(type)) {
			typeTxt = "客户私有群";
		}
		// Any other type, including null, gives an empty string.
		return typeTxt;
	}
}
