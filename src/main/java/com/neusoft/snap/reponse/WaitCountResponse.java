/*
 * Reads the open to-do amount from result.amount, and sets result and message from code and msg
 * directly.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待办提醒计数接口的响应
 * 
 */
public class WaitCountResponse extends Response {

	private static final long serialVersionUID = -2736367381785869768L;
	private String openAmount;
	
	@Override
	public void parseJson(JSONObject obj) {
		try {
			setResult(obj.getString("code"));
			setMsg(obj.getString("msg"));	
			JSONObject result = obj.getJSONObject("result");
			setOpenAmount(result.getString("amount"));
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	public String getOpenAmount() {
		return openAmount;
	}

	public void setOpenAmount(String openAmount) {
		this.openAmount = openAmount;
	}

}
