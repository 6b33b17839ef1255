/*
 * Static helpers for profile data: jsonToPersonalInfo copies result fields into a caller-supplied
 * PersonalInfoVO, and getCompletion scores how many profile items are filled. The class itself
 * keeps no state.
 */
package com.neusoft.snap.reponse;

import com.neusoft.snap.utils.PersonalInfoVOToList;
import com.neusoft.snap.vo.PersonalInfoVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonalInfoResponse {
	/**
	 * Fills personalInfo in place. If a key is missing, the setters already called keep their
	 * values and the remaining fields stay untouched.
	 */
	public static void jsonToPersonalInfo(JSONObject jsonObject,PersonalInfoVO personalInfo){		
		try {
			JSONObject resultJsonObject = jsonObject.getJSONObject("result");
			personalInfo.setAvatars(jsonArrayToArrayList(resultJsonObject.getJSONArray("avatars")));
			personalInfo.setBirthday(resultJsonObject.getString("birthday"));
			personalInfo.setDept(resultJsonObject.getString("dept"));
			personalInfo.setEmail(resultJsonObject.getString("email"));
			personalInfo.setEmailValidated(resultJsonObject.getString("emailValidated"));
			personalInfo.setGender(resultJsonObject.getString("gender"));
			personalInfo.setHobbies(resultJsonObject.getString("hobbies"));
			personalInfo.setHometown(resultJsonObject.getString("hometown"));
			personalInfo.setIntroduce(resultJsonObject.getString("introduce"));
			personalInfo.setMobilephone(resultJsonObject.getString("mobilephone"));
			personalInfo.setPos(resultJsonObject.getString("pos"));
			personalInfo.setSpeciality(resultJsonObject.getString("speciality"));
			personalInfo.setUserId(resultJsonObject.getString("userId"));
			personalInfo.setUserName(resultJsonObject.getString("userName"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies each element as a string; on a JSONException the elements read so far are returned.
	 */
	public static List<String> jsonArrayToArrayList(JSONArray jsonArray){
		List<String> list = new ArrayList<String>();
		try {
			for (int i = 0; i < jsonArray.length(); i++) {			
				list.add(jsonArray.getString(i));				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Counts the items whose value from PersonalInfoVOToList is non-null and non-empty, then
	 * divides by a fixed 12. For example, 9 filled items give 0.75.
	 */
	public static float getCompletion(PersonalInfoVO personalInfo){
		//完成度比例=完整的数量/完整度总数量(12分之)
		float has = 0.0f;
		float all = 12.0f;		
		String temp;
		for (String str : PersonalInfoVOToList.items){
			temp = PersonalInfoVOToList.getValue(str, personalInfo);
			if (temp != null && !"".equals(temp)){
				has ++;
			} 
		}
		return has/all;
	}
	
}
