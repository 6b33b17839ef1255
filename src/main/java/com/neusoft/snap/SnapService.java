package com.neusoft.snap;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.receivers.SnapTickAlarmReceiver;

/**
 * IM 保活服务<br>
 * Started with CMD=RESET by SnapReceiver and CMD=TICK by SnapTickAlarmReceiver; either command
 * allows a retry and reconnects IM. While it runs, an alarm ticks SnapTickAlarmReceiver. Stopped by
 * ImHelper.setImLogined(false); on destroy it broadcasts com.neusoft.SnapService.Destory, which
 * SnapReceiver answers by starting it again while IM is logged in.
 */
public class SnapService extends Service {

    public static final String CMD = "CMD";
    public static final String CMD_RESET = "RESET";
    public static final String CMD_TICK = "TICK";
    public static final String ACTION_DESTORY = "com.neusoft.SnapService.Destory";

    /** 心跳间隔 */
    private static final long TICK_INTERVAL = 60 * 1000;

    @Override
    public void onCreate() {
        super.onCreate();
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + TICK_INTERVAL, TICK_INTERVAL, tickIntent());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String cmd = intent == null ? null : intent.getStringExtra(CMD);
        Log.i("snap_im", "SnapService.onStartCommand() CMD=" + cmd);
        if (CMD_RESET.equals(cmd) || CMD_TICK.equals(cmd)) {
            ImHelper.setDoRetryConn(true);
            ImHelper.connectToIm(true);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(tickIntent());
        sendBroadcast(new Intent(ACTION_DESTORY).setPackage(getPackageName()));
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PendingIntent tickIntent() {
        Intent intent = new Intent(this, SnapTickAlarmReceiver.class);
        return PendingIntent.getBroadcast(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
