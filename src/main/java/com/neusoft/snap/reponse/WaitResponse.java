/*
 * Parses result.tasks into WaitToVO objects for the to-do list. parseJson copies code and msg
 * itself instead of calling the base parser, and parseWaitVO builds the list.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.WaitToVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaitResponse extends Response {
	
	private static final long serialVersionUID = -7639637375120989631L;
	private ArrayList<WaitToVO> waitList;
	/**
	 * Starts with an empty list so getWaitList is non-null before any parse.
	 */
	public WaitResponse(){
		waitList = new ArrayList<WaitToVO>();
	}
	
	@Override
	public void parseJson(JSONObject obj) {
		
		try {
			setResult(obj.getString("code"));
			setMsg(obj.getString("msg"));			
			// Replaces waitList with what parseWaitVO returns, which is null for an empty tasks
			// array. On a JSONException the old list is kept.
			setWaitList(parseWaitVO(obj.getJSONObject("result").getJSONArray("tasks")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds one WaitToVO per element in order, reading no state field, unlike
	 * WaitRecTaskResponse. Any missing key throws back to parseJson.
	 */
	private ArrayList<WaitToVO> parseWaitVO(JSONArray jsonArray) throws JSONException {
		ArrayList<WaitToVO> list = null;
		WaitToVO mVO;
		if(jsonArray != null && jsonArray.length() > 0){
			list = new ArrayList<WaitToVO>();
			int length = jsonArray.length();
			for(int i = 0;i < length ;i++){
				mVO = new WaitToVO();
				JSONObject mObj = jsonArray.getJSONObject(i);
				mVO.setTaskId(mObj.getString("taskId"));
				mVO.setTaskName(mObj.getString("taskName"));
				mVO.setCreatorId(mObj.getString("creatorId"));
				mVO.setPrincipalId(mObj.getString("principalId"));
				mVO.setPrincipalName(mObj.getString("principalName"));
				mVO.setPlanFinishTime(mObj.getString("planFinishTime"));
				mVO.setCreatorName(mObj.getString("creatorName"));
				
				list.add(mVO);
			}
		}
		return list;
	}

	public ArrayList<WaitToVO> getWaitList() {
		return waitList;
	}

	public void setWaitList(ArrayList<WaitToVO> waitList) {
		this.waitList = waitList;
	}

}
