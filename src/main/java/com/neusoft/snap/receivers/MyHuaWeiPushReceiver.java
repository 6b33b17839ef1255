/*
 * Callbacks from the Huawei push agent. Most forward to the base receiver, and the message and
 * state callbacks also show a toast. When a token arrives through the two-argument onToken, it
 * initialises the cloud push SDK with that token and the configured push URL, uploads the token
 * synchronously, and then vibrates and plays a tone.
 */
package com.neusoft.snap.receivers;

import android.content.Context;
import android.os.Bundle;

import com.huawei.android.pushagent.PushReceiver;
import com.huawei.android.pushagent.api.PushEventReceiver;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;

public class MyHuaWeiPushReceiver extends PushEventReceiver {

    @Override
    public void onEvent(Context context, PushReceiver.Event event, Bundle extras) {
        super.onEvent(context, event, extras);
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle extras) {
        SnapToast.showToast(context,"huawei_push_onPushMsg:");
        return super.onPushMsg(context, msg, extras);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        // The payload bytes are decoded with the platform default charset to build the toast text.
        SnapToast.showToast(context,"huawei_push_onPushMsg:" + new String(msg));
        super.onPushMsg(context, msg, token);

    }

    @Override
    public void onPushState(Context context, boolean pushState) {
        super.onPushState(context, pushState);
        SnapToast.showToast(context,"huawei_push_onPushState:" + pushState);
    }

    @Override
    public void onToken(Context context, String token, Bundle extras) {
        super.onToken(context, token, extras);

    }

    @Override
    public void onToken(Context context, String token) {
        super.onToken(context, token);
        // The application context is used instead of the receiver's context, so the SDK is not
        // tied to this short-lived callback.
        SacaCloudPush.init(SnapApplication.context, token, UrlConstant.getCloudPushUrl(), false);
        SnapSdkMain.uploadDeviceTokenSync(token);
        SnapUtils.viberateAndPlayTone();
    }
}
