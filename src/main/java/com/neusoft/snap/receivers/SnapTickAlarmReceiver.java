/*
 * Handles a periodic alarm. When the network is available but IM is disconnected, it starts
 * SnapService with CMD=TICK; otherwise it only logs.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.SnapService;
import com.neusoft.snap.utils.CheckNetUtil;

public class SnapTickAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (CheckNetUtil.isNetworkAvailable() && !ImHelper.isImConnected()) {
            Log.i("snap_im", "SnapTickAlarmReceiver.onReceive() tick tick!");
            Intent srvIntent = new Intent(context, SnapService.class);
            srvIntent.putExtra("CMD", "TICK");
            context.startService(srvIntent);
        } else {
            Log.i("snap_im", "SnapTickAlarmReceiver.onReceive() no need tick");
        }
    }

}
