// Stand-in for Crasheye crash reporting: it records and sends nothing.
package com.xsj.crasheye;

import android.content.Context;

public class Crasheye {

    public static void initWithNativeHandle(Context context, String appKey) {
    }
}
