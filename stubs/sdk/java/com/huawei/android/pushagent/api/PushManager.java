// Stand-in for the Huawei push agent's manager. The agent on a Huawei device answers a token request by
// broadcasting the device's push token to the app (action com.huawei.android.push.intent.REGISTRATION,
// extra "device_token" as UTF-8 bytes); here the token is made once per install and kept.
package com.huawei.android.pushagent.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.android.pushagent.PushReceiver;

import java.util.UUID;

public class PushManager {

    public static void requestToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("huawei_push_agent", Context.MODE_PRIVATE);
        String token = sp.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            sp.edit().putString("token", token).commit();
        }
        Intent intent = new Intent(PushReceiver.ACTION_REGISTRATION);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushReceiver.EXTRA_TOKEN, token.getBytes(java.nio.charset.Charset.forName("UTF-8")));
        context.sendBroadcast(intent);
    }
}
