/*
 * Relaunches the app's splash screen when a package-replaced broadcast names this app's own
 * package. Other packages and the my-package-replaced action are only logged.
 */
package com.neusoft.snap.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.activities.SplashActivity;

public class OpenAppReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // For package broadcasts the data is a package: URI, so its scheme-specific part is the
        // package name. When the intent has no data, the name stays null.
        String openedPackagedName = intent.getData() == null ? null : intent.getData().getSchemeSpecificPart();
        System.out.println("--packageName-->" + openedPackagedName);
        String myPackageName = context.getPackageName();
        String action = intent.getAction();
        Log.d("snap_im", "openedPackagedName:" + openedPackagedName);
        Log.d("snap_im", "myPackagedName:" + myPackageName);
        Log.d("snap_im", "action:" + action);
        if (NMafStringUtils.equals(action, Intent.ACTION_PACKAGE_REPLACED)) {

            if (NMafStringUtils.equals(myPackageName, openedPackagedName)) {
                Intent intentAct = new Intent(context, SplashActivity.class);
                intentAct.setAction("android.intent.action.MAIN");
                intentAct.addCategory("android.intent.category.LAUNCHER");
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                intentAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intentAct);
            }

        } else if (NMafStringUtils.equals(action, Intent.ACTION_MY_PACKAGE_REPLACED)) {
            Log.d("snap_im","action:"+action);
        }

    }
}
