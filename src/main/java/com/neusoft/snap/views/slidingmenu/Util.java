package com.neusoft.snap.views.slidingmenu;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Helper of the task and "more" screens.
 */
public class Util {

    /**
     * Makes sure the image loader can be used. The application normally sets it up at start with
     * its own configuration, which is then kept; otherwise the loader gets the default one.
     */
    public static void initImageLoader(Context context) {
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
        }
    }
}
