/*
 * Turns a result array into a list of small maps, either groups (groupId, name) or departments
 * (deptId, name). The positiontype argument is both the key of the array and the selector of the
 * map layout.
 */
package com.neusoft.snap.reponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PositionResponse {
	/**
	 * These two constants equal the only positiontype values getList handles.
	 */
	public static final String bumen = "departments";
	public static final String qun = "groups";
	
	public static List<Map<String, String>> getList(JSONObject response,String positiontype){
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Map<String, String> map ;
		try {
			JSONObject result = response.getJSONObject("result");
			// Read before the type check, so the array must exist even for an unhandled type, and
			// other types give an empty list. Any JSONException is swallowed and the list built so
			// far is returned, never null.
			JSONArray items = result.getJSONArray(positiontype);
			JSONObject temp;
			int length = items.length();
			if ("groups".equals(positiontype)) {//群组信息
				for (int i = 0; i < length; i++) {
					map = new HashMap<String, String>();
					temp = items.getJSONObject(i);
					map.put("groupId", temp.getString("groupId"));
					map.put("name", temp.getString("name"));
					list.add(map);
				}
			}else if ("departments".equals(positiontype)) {//部门信息
				for (int i = 0; i < length; i++) {
					map = new HashMap<String, String>();
					temp = items.getJSONObject(i);					
					map.put("deptId", temp.getString("deptId"));
					map.put("name", temp.getString("name"));
					list.add(map);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
}
