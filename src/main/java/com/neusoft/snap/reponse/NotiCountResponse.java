/*
 * Parses a server reply: the base Response reads the common fields first, then the unread count is
 * taken from result.amount as a string.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;

import org.json.JSONObject;

/**
 * The count of unread task notifications (notification/countTip.ajax): result.amount.
 */
public class NotiCountResponse extends Response {

	private static final long serialVersionUID = 1L;

	private String amount;

	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		JSONObject result = obj.optJSONObject("result");
		// Without result or amount the field keeps its earlier value, initially null, so callers
		// must handle null.
		if (result != null && result.has("amount")) {
			amount = result.optString("amount");
		}
	}

	public String getAmount() {
		return amount;
	}
}
