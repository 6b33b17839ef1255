/*
 * Reacts to connectivity changes, boot completion and the service-destroy action. A connectivity
 * change is first broadcast as a NetworkStatusChanged UI event. Unless IM is both logged out and
 * without registered handlers, SnapService is then started with CMD=RESET on boot, on the destroy
 * action, or on a connectivity change that leaves the network up while IM is disconnected.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.SnapService;
import com.neusoft.snap.utils.CheckNetUtil;

public class SnapReceiver extends BroadcastReceiver {

    private String DESTORY = "com.neusoft.SnapService.Destory";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The UI event is sent before the login check, so screens learn the network state even
        // when no reconnect follows.
        if (intent.getAction().equals(
                ConnectivityManager.CONNECTIVITY_ACTION)) {

            boolean connected = CheckNetUtil.isNetworkAvailable();
            UIEvent event = new UIEvent(UIEventType.NetworkStatusChanged);
            event.putData("connected", connected);
            UIEventManager.getInstance().broadcast(event);

        }

        Intent srvIntent = new Intent(context, SnapService.class);
        Log.i("snap_im",
                "SnapReceiver.onReceive() action=" + intent.getAction() + CheckNetUtil.isNetworkAvailable());

        //ImLogined =false && Im已经 reset了。那么就不需要执行任何重连操作了
        if (!ImHelper.isImLogined() && !ImProvider.getInstance().isRegisteredHandlers()) {
            Log.i("snap_im", "SnapReceiver.onReceive() ImLogined==false or ImProvider No register handlers,then no need handle the reconnect im!");
            return;
        }

        // Every start below sends the same RESET command; only the condition that triggers it
        // differs.
        srvIntent.putExtra("CMD", "RESET");

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            if (CheckNetUtil.isNetworkAvailable() && !ImHelper.isImConnected()) {
                //有网络，则重连
                context.startService(srvIntent);
            }

        } else if("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())){
            // 开机启动服务
            context.startService(srvIntent);
        } else if (DESTORY.equals(intent.getAction())) {
            context.startService(srvIntent);
        }
    }
}
