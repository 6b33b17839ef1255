// Stand-in for the Huawei push agent's manager. Only the Huawei push service on a Huawei device
// hands out a token; it is absent here, so requestToken hands none and no onToken follows.
package com.huawei.android.pushagent.api;

import android.content.Context;

public class PushManager {

    public static void requestToken(Context context) {
    }
}
