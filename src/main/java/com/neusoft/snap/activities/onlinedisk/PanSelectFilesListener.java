/*
 * Base for callbacks that receive the selected files with the stack of opened activities, plus
 * helpers to finish that stack and to read its top.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Activity;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.vo.FileVO;

import java.util.List;

public abstract class PanSelectFilesListener {
	public abstract void onSaveDatas(List<FileVO> mSelectFiles,List<NmafFragmentActivity> activities);
	
	protected void finishAllActivity(List<NmafFragmentActivity> activitys){
		if(null!=activitys){
			// Finishes from the last entry down, then empties the list.
			for(int i=activitys.size()-1;i>=0;i--){
				Activity acy = activitys.get(i);
				acy.finish();
			}
			activitys.clear();
		}
	}
	

	protected NmafFragmentActivity getTopActivity(List<NmafFragmentActivity> activitys){
		if(null!=activitys && activitys.size()>0){
			return activitys.get(activitys.size()-1);
		}else{
			return null;
		}
	}
}
