/*
 * A Screen subclass overrides BaseScreen's OfflineMsg handler and inherits its
 * NetworkStatusChanged handler. The test wraps it in a UIEventDispatcher, registers that
 * dispatcher for its event types and broadcasts from a worker thread. Nothing runs until the main
 * looper idles. Then each handled type runs once, on the main thread, in broadcast order, and
 * nothing arrives after unregister.
 */
package com.neusoft.nmaf.im.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Events broadcast from a worker thread reach the annotated handlers of a registered object on the main thread. */
@RunWith(RobolectricTestRunner.class)
public class UIEventManagerTest {

    public static class BaseScreen {
        final List<String> calls = new ArrayList<String>();
        final List<Thread> threads = new ArrayList<Thread>();

        /**
         * Screen overrides this method; the expected calls hold only "offline", so the subclass
         * method runs instead of this one.
         */
        @UIEventHandler(UIEventType.OfflineMsg)
        public void handleOfflineMsg(UIEvent event) {
            calls.add("base-offline");
        }

        @UIEventHandler(UIEventType.NetworkStatusChanged)
        public void onNetwork(UIEvent event) {
            // The broadcast event sets no "connected" value, and the expected text shows that
            // getBoolean then returns false.
            calls.add("network:" + event.getBoolean("connected"));
            threads.add(Thread.currentThread());
        }
    }

    public static class Screen extends BaseScreen {
        @Override
        @UIEventHandler(UIEventType.OfflineMsg)
        public void handleOfflineMsg(UIEvent event) {
            calls.add("offline");
        }
    }

    @Test
    public void deliversOnMainThreadToRegisteredHandlersOnly() throws Exception {
        UIEventManager manager = UIEventManager.getInstance();
        Screen screen = new Screen();
        assertTrue(manager.canHandleUIEvent(Screen.class));
        assertFalse(manager.canHandleUIEvent(Object.class));
        UIEventDispatcher dispatcher = new UIEventDispatcher(screen);
        manager.register(dispatcher.getEventTypes(), dispatcher);

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                UIEventManager.getInstance().broadcast(new UIEvent(UIEventType.NetworkStatusChanged));
                UIEventManager.getInstance().broadcast(new UIEvent(UIEventType.OfflineMsg));
                // Screen has no ClearChatLog handler, so this broadcast adds nothing to calls.
                UIEventManager.getInstance().broadcast(new UIEvent(UIEventType.ClearChatLog));
            }
        });
        worker.start();
        // join ensures all three broadcasts have returned before the empty check.
        worker.join();
        assertTrue("nothing runs before the main looper does", screen.calls.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[network:false, offline]", screen.calls.toString());
        assertSame(Looper.getMainLooper().getThread(), screen.threads.get(0));

        manager.unregister(dispatcher);
        manager.broadcast(new UIEvent(UIEventType.OfflineMsg));
        shadowOf(Looper.getMainLooper()).idle();
        // Still two calls: the OfflineMsg sent after unregister reaches no handler.
        assertEquals(2, screen.calls.size());
    }
}
