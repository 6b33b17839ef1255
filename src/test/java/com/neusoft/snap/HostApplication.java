package com.neusoft.snap;

/**
 * What the host does before it creates the app: the stand-in server runs and the app's server
 * setting points at it. Robolectric creates this in place of the manifest's SnapApplication
 * (robolectric.properties), then everything is SnapApplication's own code.
 */
public class HostApplication extends SnapApplication {

    @Override
    public void onCreate() {
        Host.start();
        super.onCreate();
    }
}
