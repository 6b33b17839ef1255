/*
 * Reads the single relation string from result after the base class parses the reply.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看好友关系
 */
public class PersonalRelationResponse extends Response {
	private String relation;
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);		
		try {
			JSONObject result = obj.getJSONObject("result");
			relation = result.getString("relation");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    //返回好友关系
	public String returnRelation(){
		if (relation != null) {
			return relation;
		}
		return null;
	}
}
