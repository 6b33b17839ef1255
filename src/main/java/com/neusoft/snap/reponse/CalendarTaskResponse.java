/*
 * Turns a server reply into calendar task objects plus a matching list of due dates. After the
 * base class parses, parseJson walks result.tasks and builds one CalendarTaskVO per entry, plus a
 * Date from the same planFinishTime, so getList and getDates stay index-aligned.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.CalendarTaskVO;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalendarTaskResponse extends Response {

	private static final long serialVersionUID = 1L;
	/**
	 * Scratch holder reused on every loop pass; it only carries the Date from creation to the add
	 * and is cleared afterwards.
	 */
	Date date;
	 
	private ArrayList<Date> dates;
	private ArrayList<CalendarTaskVO> list;
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);
		list=new ArrayList<CalendarTaskVO>();
		dates = new ArrayList<Date>();
		// A missing key or wrong type stops the loop at that task; entries parsed before it stay
		// in both lists, and the error is only printed.
		try {
			JSONArray tasks=obj.getJSONObject("result").getJSONArray("tasks");
			int len=tasks.length();
			for(int i=0;i<len;i++){
				CalendarTaskVO vo=new CalendarTaskVO();
				JSONObject temp=tasks.getJSONObject(i);
				vo.setTaskId(temp.getString("taskId"));
				vo.setTaskName(temp.getString("taskName"));
				vo.setState(temp.getInt("state"));
				vo.setPrincipalName(temp.getString("principalName"));
				vo.setPrincipalId(temp.getString("principalId"));
				vo.setCreatorId(temp.getString("creatorId"));
				vo.setCreatorName(temp.getString("creatorName"));
				vo.setPlanFinishTime(temp.getLong("planFinishTime"));
				list.add(vo);
				date = new Date(temp.getLong("planFinishTime"));
				
				dates.add(date);
				date=null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
	}
	public ArrayList<CalendarTaskVO> getList() {
		return list;
	}
	
	public ArrayList<Date> getDates() {
		return dates;
	}
	
	
}
