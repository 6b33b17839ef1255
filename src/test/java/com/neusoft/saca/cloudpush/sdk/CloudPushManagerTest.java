package com.neusoft.saca.cloudpush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * SacaCloudPush starts the push service, which registers the device with the push server it was given
 * and hands the pushed message on by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPushManagerTest {

    private HttpServer server;
    private final List<String> registeredUids = new ArrayList<String>();
    private final List<Intent> received = new ArrayList<Intent>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void registersAndHandsOnPushedMessage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/CloudPushANC/";
        server.createContext("/CloudPushANC/device/register", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    registeredUids.add(new JSONObject(read(exchange.getRequestBody())).getString("UID"));
                } catch (Exception e) {
                    throw new IOException(e);
                }
                reply(exchange, "{\"code\":0,\"deviceToken\":\"tok-1\",\"accessNodeURL\":\"" + base + "node\"}");
            }
        });
        server.createContext("/CloudPushANC/node", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean fresh = exchange.getRequestURI().getQuery().equals("token=tok-1&after=0");
                reply(exchange, fresh ? "[{\"msgId\":7,\"type\":\"notification\","
                        + "\"content\":\"{\\\"CNTT\\\":\\\"会议提醒\\\"}\"}]" : "[]");
            }
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SacaCloudPush.ACTION_REGISTER_ID);
        filter.addAction(SacaCloudPush.ACTION_NOTIFICATION_RECEIVED);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);

        SacaCloudPush.initDebug(app, base, false);
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent start = started.get(started.size() - 1);
        ServiceController<CloudPushManager> service =
                Robolectric.buildService(CloudPushManager.class, start).create().startCommand(0, 1);
        long deadline = System.currentTimeMillis() + 10000;
        while (received.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        service.destroy();

        assertEquals(2, received.size());
        assertEquals("[" + SacaCloudPush.getUdid(app) + "]", registeredUids.toString());
        Intent registration = received.get(0);
        assertEquals(SacaCloudPush.ACTION_REGISTER_ID, registration.getAction());
        assertEquals("snap-pingan-android", registration.getStringExtra("APPKEY"));
        assertEquals("tok-1", registration.getStringExtra("DEVICE_TOKEN"));
        assertTrue(registration.getStringExtra("EXTRA_MESSAGE").contains("accessNodeURL"));
        assertEquals("tok-1", SacaCloudPush.getDeviceToken(app));
        Intent notification = received.get(1);
        assertEquals(SacaCloudPush.ACTION_NOTIFICATION_RECEIVED, notification.getAction());
        assertEquals("{\"CNTT\":\"会议提醒\"}", notification.getStringExtra("EXTRA_MESSAGE"));
        assertEquals(7L, notification.getLongExtra("EXTRA_NOTIFICATION_ID", 0));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
