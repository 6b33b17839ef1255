package com.neusoft.snap.activities.task;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** The other side of the task jobs: a colleague assigns a task through the stand-in server; screen hand-offs. */
final class Tasks {

    private Tasks() {
    }

    /** Has the creator assign a task due in the given hours (on a 5-minute slot, as the app's wheels give) to the principal; returns the task id. */
    static String assign(String creator, String principal, String name, double hoursFromNow, String... participants) throws Exception {
        long due = System.currentTimeMillis() + (long) (hoursFromNow * 3600000);
        due -= due % 300000;
        String body = "{\"taskName\":\"" + name + "\",\"principalId\":\"" + principal + "\",\"participantIdList\":"
                + new com.google.gson.Gson().toJson(participants) + ",\"description\":\"\",\"planFinishTime\":" + due
                + ",\"creatorRemindPoint\":\"01\"}";
        return post(creator, "task/new", body).getAsJsonObject("result").get("taskId").getAsString();
    }

    /** A colleague's own request to the task server (accept, reject, complete...); returns the answer. */
    static com.google.gson.JsonObject post(String user, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + "/co/mobile/" + path).openConnection();
        c.setRequestProperty("Cookie", "SNAPSID=" + Host.server().newSession(user));
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return com.google.gson.JsonParser.parseString(reply).getAsJsonObject();
    }

    static Map<String, Object> task(String id) {
        return Host.server().store.tasks.get(id);
    }

    /** Lets the main looper's clock run on, for what the screens post with a delay. */
    static void later(long millis) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** Builds the screen the activity started for a result. */
    static Activity forResult(Activity from) {
        ShadowActivity.IntentForResult request = shadowOf(from).peekNextStartedActivityForResult();
        if (request == null) {
            return null;
        }
        shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(request.intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, request.intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the finished screen's result back to the screen that asked for it. */
    static void hand(Activity from, Activity done) {
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        shadowOf(from).receiveResult(request.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Presses OK on the latest confirm dialog once it shows the given text. */
    static void confirm(String content) {
        Host.waitFor(() -> Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(content), 5000);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.okBtn).performClick();
    }
}
