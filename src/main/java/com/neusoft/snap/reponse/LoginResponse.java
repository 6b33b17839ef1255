/*
 * Reads a login reply's code and msg into the base response fields, storing the code as the error
 * code; if code is absent, msg is not read.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 返回结果处理类
 *
 */
public class LoginResponse extends Response {

	private static final long serialVersionUID = 1L;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		try {
			// 获取载入Code
			setErrorcode(obj.getString("code"));
			// 获取载入的Msg
			setMsg(obj.getString("msg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
