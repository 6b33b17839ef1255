package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.os.Looper;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.fragments.AssignTaskFragment;
import com.neusoft.snap.fragments.CalendarFragment;
import com.neusoft.snap.fragments.CompeletedFagment;
import com.neusoft.snap.fragments.NotificationFragment;
import com.neusoft.snap.fragments.WaitToDoFragement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;

/** The task home screens (started from their manifest entries, as nothing in the app starts them). */
@RunWith(RobolectricTestRunner.class)
public class TaskHomeTest {

    @Test
    public void taskMainShowsTheTabItIsOpenedOn() {
        Host.login("lisi", "ls123456");
        Class<?>[] tabs = {WaitToDoFragement.class, CompeletedFagment.class, AssignTaskFragment.class, CalendarFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            Intent intent = new Intent().putExtra("fragementIndex", i);
            FragmentActivity home = Robolectric.buildActivity(TaskMainActivity.class, intent).setup().get();
            Host.waitFor(() -> shown(home) != null, 2000);
            assertTrue(String.valueOf(shown(home)), tabs[i].isInstance(shown(home)));
            assertTrue(shown(home).isVisible());
        }
    }

    @Test
    public void taskHomeTilesSwitchTabs() {
        Host.login("lisi", "ls123456");
        FragmentActivity home = Robolectric.buildActivity(TaskActivity.class).setup().get();
        assertTrue(shown(home) instanceof AssignTaskFragment);
        int[] tiles = {R.id.feedLayout, R.id.notificationLayout, R.id.contactLayout, R.id.groupLout};
        Class<?>[] tabs = {NotificationFragment.class, WaitToDoFragement.class, CompeletedFagment.class, AssignTaskFragment.class};
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
            assertTrue(String.valueOf(shown(home)), tabs[i].isInstance(shown(home)));
        }
        assertTrue(Host.visibleTexts(home).containsAll(java.util.Arrays.asList("技术部", "经理", "lisi")));
    }

    static Fragment shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
    }
}
