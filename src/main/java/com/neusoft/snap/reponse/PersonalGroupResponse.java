/*
 * Builds the group list from result.groups, one PersonalGroupVO per element, and getGroupVO
 * returns it.
 */
package com.neusoft.snap.reponse;

import com.neusoft.nmaf.network.http.Response;
import com.neusoft.snap.vo.PersonalGroupVO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组信息响应
 */
public class PersonalGroupResponse extends Response {
	private static final long serialVersionUID = 1L;
	private ArrayList<PersonalGroupVO> list;
	
	@Override
	public void parseJson(JSONObject obj) {
		super.parseJson(obj);	
		// Replaced on every parse, so the getter is non-null afterward. On a JSONException it
		// holds only the groups read before the bad entry.
		list = new ArrayList<PersonalGroupVO>();
		try {
			JSONObject result = obj.getJSONObject("result");				
			JSONArray groups = result.getJSONArray("groups");
			int len = groups.length();
			for(int i=0;i<len;i++){
				PersonalGroupVO mPersonalGroupVO = new PersonalGroupVO();
				JSONObject temp = (JSONObject) groups.get(i);				
				// The same result.amount total is copied into each group.
				mPersonalGroupVO.setAmount(result.getString("amount"));				
				mPersonalGroupVO.setAdminState(temp.getString("adminState"));
				mPersonalGroupVO.setDescription(temp.getString("description"));
				mPersonalGroupVO.setFollowState(temp.getString("followState"));
				mPersonalGroupVO.setGroupId(temp.getString("groupId"));
				mPersonalGroupVO.setName(temp.getString("name"));
				mPersonalGroupVO.setGroupSmallLogo(temp.getString("groupSmallLogo"));
				mPersonalGroupVO.setOwner(temp.getString("owner"));
				mPersonalGroupVO.setPublicity(temp.getString("publicity"));
				// memberState is read with getBoolean, unlike the string fields above, so it must
				// be a boolean or the string "true" or "false".
				mPersonalGroupVO.setMemberState(temp.getBoolean("memberState"));
				list.add(mPersonalGroupVO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}			
	}	
	//返回群组列表
	public ArrayList<PersonalGroupVO> getGroupVO(){
		return list;
	}
}
