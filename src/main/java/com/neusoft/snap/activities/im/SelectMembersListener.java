/*
 * Base for callbacks that receive the chosen members together with the stack of selection screens,
 * with helpers to read the top screen or close them all.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.snap.vo.SelectBaseVO;

import java.util.List;

/**
 * 选择成员时的监听：监听select请求的数据消息选择动作
 */
public abstract class SelectMembersListener {

    protected void finishAllActivity(List<NmafFragmentActivity> activitys) {
        if (activitys != null) {
            // Finishes from the last-added screen down, then empties the list so it holds no
            // finished activities.
            for (int i = activitys.size() - 1; i >= 0; i--) {
                Activity acy = (Activity) activitys.get(i);
                acy.finish();
            }
            activitys.clear();
        }
    }

    protected NmafFragmentActivity getTopActivity(List<NmafFragmentActivity> activitys) {
        if (activitys != null && activitys.size() > 0) {
            return activitys.get(activitys.size() - 1);
        }
        return null;
    }

    public abstract void onSaveDatas(List<SelectBaseVO> listData, List<NmafFragmentActivity> activitys);
}
