/*
 * Parses result.tasks into WaitRecTaskVO objects, one per task, with ids, names, state and planned
 * finish time.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.WaitRecTaskVO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我派发的待办，以及我收到的待办，返回集合
 * 
 * 
 */
public class WaitRecTaskResponse extends Response {
	
	private static final long serialVersionUID = 1L;
	/**
	 * Null only until the first parseJson call, which always replaces it.
	 */
	private List<WaitRecTaskVO> mWaitRecTaskVOs = null;
	
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		// A new list on each parse. On a JSONException it holds the tasks read before the failing
		// one.
		mWaitRecTaskVOs = new ArrayList<WaitRecTaskVO>();		
		try {
			JSONObject result = obj.getJSONObject("result");
			//<tasks>
			JSONArray mJsonArray = result.getJSONArray("tasks");
			int j = mJsonArray.length();
			for (int i = 0; i < j; i ++) {
				WaitRecTaskVO mWaitRecTaskVO = new WaitRecTaskVO();
				//<task>
				JSONObject mObject = (JSONObject)mJsonArray.get(i);	
				mWaitRecTaskVO.setTaskId(mObject.getString("taskId"));
				mWaitRecTaskVO.setPrincipalName(mObject.getString("principalName"));
				mWaitRecTaskVO.setCreatorName(mObject.getString("creatorName"));
				mWaitRecTaskVO.setPrincipalId(mObject.getString("principalId"));
				mWaitRecTaskVO.setState(mObject.getString("state"));
				mWaitRecTaskVO.setPlanFinishTime(mObject.getString("planFinishTime"));
				mWaitRecTaskVO.setCreatorId(mObject.getString("creatorId"));
				mWaitRecTaskVO.setTaskName(mObject.getString("taskName"));
				
				mWaitRecTaskVOs.add(mWaitRecTaskVO);			
			}		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Returns the internal list itself, not a copy; null only before any parse.
	 */
	public List<WaitRecTaskVO> getmWaitRecTaskVOs(){
		if (mWaitRecTaskVOs != null) {
			return mWaitRecTaskVOs;
		}
		return null;
	}
}
