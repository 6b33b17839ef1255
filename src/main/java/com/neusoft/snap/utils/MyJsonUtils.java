package com.neusoft.snap.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.neusoft.nmaf.utils.NMafStringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyJsonUtils {

	public static String getString(JSONObject jo, String key) {
		return getString(jo, key, "");
	}
	
	public static JSONArray getJSONArray(JSONObject jo, String key) {
		if (jo.has(key) && !jo.isNull(key)) {
			try {
				return jo.getJSONArray(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * 将一个字符串的JSONArray的列表转成一个List<String>的列表
	 * @param ary
	 * @return List<String>
	 */
	public static List<String> toStringList(JSONArray ary) {
		List<String> list = new ArrayList<String>();
		if (ary != null) {
			for (int i = 0; i < ary.length(); i++) {
				try {
					list.add(ary.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return list;
	}
	
	
	public static JSONObject getJSONObject(JSONObject jo, String key) {
		if (jo.has(key)) {
			try {
				return jo.getJSONObject(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static JSONObject getJSONObjectOfArray(JSONArray ary,int idx){
		if (idx >= 0 && idx < ary.length()) {
			try {
				return ary.getJSONObject(idx);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static String getString(JSONObject jo, String key, String defaultStr) {
		String rtn = defaultStr;
		if (jo != null) {
			if (jo.has(key)) {
				try {		
					if(jo.isNull(key)){
						rtn = null;
					}else{
						rtn = jo.get(key).toString();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// add a msg to user that the key is not find,something was
				// wrong about the key!
				System.err.println(jo+"key : “" + key + " is not find!”");
			}
		}
		return rtn;
	}

	public static boolean getBoolean(JSONObject jo, String key, boolean b) {
		boolean rtn = b;

		if (jo != null) {
			if (jo.has(key)) {

				try {
					rtn = NMafStringUtils.equalsInnoreCase("true", jo.get(key)
							+ "");
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// add a msg to user that the key is not find,something was
				// wrong about the key!
				System.err.println(jo+"key : “" + key + "is not find!”");
			}
		}
		return rtn;
	}

	public static int getInt(JSONObject jo, String key, int b) {

		int rtn = b;

		if (jo != null) {
			if (jo.has(key)) {

				try {
					rtn = jo.getInt(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// add a msg to user that the key is not find,something was
				// wrong about the key!
				System.err.println(jo+"key : “" + key + "is not find!”");
			}
		}
		return rtn;
	}

	public static long getLong(JSONObject jo, String key, long b) {

		long rtn = b;

		if (jo != null) {
			if (jo.has(key)) {

				try {
					rtn = jo.getLong(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// add a msg to user that the key is not find,something was
				// wrong about the key!
				System.err.println(jo+"key : “" + key + "is not find!”");
			}
		}
		return rtn;
	}

	public static Long getLong(JSONObject jo, String key) {

		Long rtn = null;

		if (jo != null) {
			if (jo.has(key)) {

				try {
					rtn = jo.getLong(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				// add a msg to user that the key is not find,something was
				// wrong about the key!
				System.err.println(jo+"key : “" + key + "is not find!”");
			}
		}
		return rtn;
	}
	
	/**
	 * 插入一个元素到JSONArray里面。
	 * @param i
	 * @param obj
	 * @param jsonForms
	 * @return JSONArray
	 * @throws JSONException
	 */
	public static JSONArray insert(int i,Object obj,JSONArray jsonForms) throws JSONException{
		JSONArray rtn = null;
		if(jsonForms != null){
			rtn = new JSONArray();
			if(i >= 0 && i <= jsonForms.length()){
				for(int x=0;x<i;x++){
					rtn.put(x, jsonForms.get(x));
				}
				rtn.put(i, obj);
				for(int x=i;x<jsonForms.length();x++){
					rtn.put(x + 1, jsonForms.get(x));
				}
			}else{
				rtn = jsonForms;
			}
		}
		return rtn;
	}
	

	/**
	 * 根据指定的Json字符串创建指定的类型
	 * @param json
	 * @param clazz
	 * @return T
	 */
	public static <T> T fromJson(String json, Class<T> clazz){
		T o = null;
		Gson gson;
		try {
			gson = new GsonBuilder().create();
			o = gson.fromJson(json, clazz);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return o;
	}
	
	/**
	 * 转换Json列表到JavaBean列表
	 * @param json
	 * @param clazz
	 * @return List<T>
	 */
	public static <T> List<T> fromJsonArray(String json,Class<T> clazz){
		List<T> list = null;
		try {
			JSONArray jsonArray = new JSONArray(json);
			list = new ArrayList<T>(jsonArray.length());
			for(int i=0;i<jsonArray.length();i++){
				list.add(MyJsonUtils.fromJson(jsonArray.get(i).toString(), clazz));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}
	

	/**
	 * 将对象转化成json字符串
	 * @param obj
	 * @return String
	 */
	public static String toJsonStr(Object obj) {
		String def = "{}";
		Gson gson;
		if (obj != null) {
			try {
				gson = new GsonBuilder().create();
				String prettyJsonStr = gson.toJson(obj);
				def = prettyJsonStr;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return def;
	}
}
