package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.SnapService;
import com.neusoft.snap.utils.CheckNetUtil;

/**
 * 亮屏、解锁时检查IM连接，断开则让 SnapService 重连<br>
 * Registered by SnapApplication for SCREEN_ON, SCREEN_OFF and USER_PRESENT. Screen off needs
 * nothing here: IMActivityListener.onStop closes IM when the screen goes off.
 */
public class ScreenOnOffReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.i("snap_im", "ScreenOnOffReceiver.onReceive() action=" + action);
        if (Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
            if (ImHelper.isImLogined() && CheckNetUtil.isNetworkAvailable() && !ImHelper.isImConnected()) {
                Intent srvIntent = new Intent(context, SnapService.class);
                srvIntent.putExtra("CMD", "RESET");
                context.startService(srvIntent);
            }
        }
    }
}
