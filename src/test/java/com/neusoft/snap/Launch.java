package com.neusoft.snap;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.snap.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The README's launch command: the host starts the app (HostApplication starts the stand-in
 * server), then the launcher activity, then each screen the app opens in turn, printing each screen
 * and its visible texts. With -Duser=… -Dpassword=… it types them into the login form and presses
 * its button, as a person would. Its name keeps it out of the test run; -Dtest=Launch runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() {
        String user = System.getProperty("user");
        String password = System.getProperty("password");
        if (System.getProperty("log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        print(screen);
        for (int step = 0; step < 8; step++) {
            Activity next = Host.next(screen);
            if (next == null) {
                break;
            }
            screen = next;
            print(screen);
            View enter = screen.findViewById(R.id.start_page_enter);
            if (enter != null && enter.isShown()) {
                System.out.println("    (pressed " + ((TextView) enter).getText() + ")");
                enter.performClick();
            }
            EditText name = (EditText) screen.findViewById(R.id.loginusername);
            if (name != null && name.isShown() && user != null && password != null) {
                System.out.println("    (typed user and password, pressed 登录)");
                Host.pressLogin(screen, user, password);
                final Activity login = screen;
                Host.waitFor(() -> ShadowToast.getLatestToast() != null || login.isFinishing(), 15000);
                if (ShadowToast.getTextOfLatestToast() != null) {
                    System.out.println("    toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        System.out.println("    " + String.join(" | ", Host.visibleTexts(screen)).replace('\n', ' '));
    }
}
