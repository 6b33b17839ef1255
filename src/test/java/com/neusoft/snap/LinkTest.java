/*
 * These tests check how the IM link recovers. Each one logs in as lisi (u1002), breaks the link,
 * then does Android's part by hand: it hands broadcasts to the receiver the manifest declares,
 * takes the queued start of SnapService and runs the service with it. It then waits for the server
 * to report u1002 online or offline. Robolectric's shadow application records every service start
 * and broadcast. nextServiceStart removes those starts one at a time, so each test must read them
 * in the order the app issued them.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.receivers.SnapReceiver;
import com.neusoft.snap.receivers.SnapTickAlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Keeping the IM link: the keep-alive service, its receivers and alarm, the screen and the foreground. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    @Test
    public void linkDownComesBackThroughTheReceiverTheServiceAndItsAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        Host.login("lisi", "ls123456");
        // The link must be seen as down on the server first, or the later online check could pass
        // on the old session.
        ImHelper.closeImConnection();
        assertTrue(Host.waitFor(() -> !Host.server().im.isOnline("u1002"), 3000));

        // A connectivity change reaches SnapReceiver, which is expected to queue a SnapService
        // start with CMD RESET; runStartedService reads that start and runs the service.
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        deliver(app, connectivity, new SnapReceiver());
        ServiceController<SnapService> service = runStartedService(app, "RESET");
        assertTrue(Host.waitFor(() -> Host.server().im.isOnline("u1002") && ImHelper.isImConnected(), 5000));

        // The running service has scheduled an alarm. Its saved intent must name
        // SnapTickAlarmReceiver, and that intent drives the second recovery path below.
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent tick = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(SnapTickAlarmReceiver.class.getName(), tick.getComponent().getClassName());
        ImHelper.closeImConnection();
        assertTrue(Host.waitFor(() -> !Host.server().im.isOnline("u1002"), 3000));
        // This is the tick path. The alarm's receiver queues a TICK start, and running it brings
        // u1002 back online.
        new SnapTickAlarmReceiver().onReceive(app, tick);
        ServiceController<SnapService> ticked = runStartedService(app, "TICK");
        assertTrue(Host.waitFor(() -> Host.server().im.isOnline("u1002"), 5000));

        // Destroying both service instances must leave no alarm scheduled.
        ticked.destroy();
        service.destroy();
        assertEquals(null, shadowOf(alarms).getNextScheduledAlarm());
        // The last broadcast the app sent must be the service's destroy action. SnapReceiver
        // answers it with a fresh RESET start, so the service comes back.
        Intent destroyed = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(SnapService.ACTION_DESTORY, destroyed.getAction());
        deliver(app, destroyed, new SnapReceiver());
        assertEquals("RESET", nextServiceStart(app).getStringExtra("CMD"));
    }

    @Test
    public void refusedReconnectsStopAfterTheTriesTheCodeAllows() {
        Application app = RuntimeEnvironment.getApplication();
        Host.login("lisi", "ls123456");
        // Once the retries run out, the try count is zero or below, nothing is connecting and the
        // retry flag is off.
        Host.server().reset(); // the server restarts: the link drops and the old session is refused
        assertTrue(Host.waitFor(() -> ImHelper.getCurrentTryCount() <= 0 && !ImHelper.isImConnecting(), 9000));
        assertFalse(ImHelper.isImConnected());
        assertFalse(ImHelper.isDoRetryConn());

        // A tick that arrives after the app has given up must neither start connecting nor bring
        // u1002 online.
        new SnapTickAlarmReceiver().onReceive(app, new Intent(app, SnapTickAlarmReceiver.class));
        runStartedService(app, "TICK");
        assertFalse(ImHelper.isImConnecting());
        assertFalse(Host.server().im.isOnline("u1002"));
    }

    @Test
    public void screenOffClosesTheLinkAndBackInFrontItReopensAndOffersTheUpdate() {
        Application app = RuntimeEnvironment.getApplication();
        Host.login("lisi", "ls123456");
        ActivityController<MainTabActivity> tabs = Robolectric.buildActivity(MainTabActivity.class).setup();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // The screen turns non-interactive and the tabs stop, and together these close the link.
        shadowOf(power).setIsInteractive(false);
        tabs.pause().stop();
        assertTrue(Host.waitFor(() -> !Host.server().im.isOnline("u1002"), 3000));

        // The server now offers a newer release. Its description text is how the update dialog is
        // found later.
        Host.server().store.release.put("versionNo", "2.2.0.2");
        Host.server().store.release.put("desc", "修正推送");
        shadowOf(power).setIsInteractive(true);
        // Screen-on must queue a RESET start before the tabs come back to the front.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.waitFor(() -> true, 0);
        assertEquals("RESET", nextServiceStart(app).getStringExtra("CMD"));
        tabs.restart().resume();
        assertTrue(Host.waitFor(() -> Host.server().im.isOnline("u1002"), 5000));
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("修正推送"), 5000));
    }

    /** The manifest's receiver for the intent, run as Android runs it. */
    private static void deliver(Application app, Intent intent, BroadcastReceiver receiver) {
        // The receiver is only called after the manifest is shown to route this intent to its
        // class first; it is then run directly on the test thread.
        assertEquals(receiver.getClass().getName(),
                app.getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name);
        receiver.onReceive(app, intent);
    }

    /** The next start of the keep-alive service (the push service's start at launch is passed over). */
    private static Intent nextServiceStart(Application app) {
        // This loop drops starts for other services, such as the push service. Each read removes
        // the start, so no start can be taken twice.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (start != null && !SnapService.class.getName().equals(start.getComponent().getClassName()));
        // Null means the queue ran out before any SnapService start was found.
        assertNotNull(start);
        return start;
    }

    private static ServiceController<SnapService> runStartedService(Application app, String cmd) {
        Intent start = nextServiceStart(app);
        assertEquals(cmd, start.getStringExtra("CMD"));
        // The service is built with the same intent it was started with, then runs onCreate and
        // onStartCommand with flags 0 and startId 1.
        return Robolectric.buildService(SnapService.class, start).create().startCommand(0, 1);
    }
}
