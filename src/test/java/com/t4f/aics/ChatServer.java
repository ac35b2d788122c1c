package com.t4f.aics;

import aicsserver.SupportServer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.websocket.WebSocketService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The support server's replacement on loopback for a test, and an agent's HTTP calls to it. */
public class ChatServer {
    public final SupportServer server;
    public final String url;

    public ChatServer() throws Exception {
        server = new SupportServer(0);
        server.start(0, false);
        url = "http://127.0.0.1:" + server.getListeningPort();
    }

    /** Points the SDK at this server, as the game's start would. */
    public void initParams(String udid) {
        ConstantUtil.InitParams.aicsUrl = url;
        ConstantUtil.InitParams.gameId = "42";
        ConstantUtil.InitParams.udid = udid;
        ConstantUtil.InitParams.playerId = "p1";
        ConstantUtil.InitParams.gameLanguage = "en";
    }

    /**
     * The game opens the chat through the SDK's start, with the host's part that Robolectric leaves
     * out: it creates, starts and binds the service the start asks for, or starts the running one
     * again. Returns the chat's intent.
     */
    public static Intent openChat(String url, Activity game, String udid, String customParams, String logFilePath,
                                  boolean ratingPage) {
        Application app = RuntimeEnvironment.getApplication();
        WebSocketService running = ConstantUtil.webSocketService;
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class);
        if (running == null) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class),
                    service.get().onBind(null));
        }
        AicsSdk.openChat(game, url, "42", udid, "p1", "en", customParams, logFilePath, ratingPage);
        Intent started = shadowOf(app).getNextStartedService();
        if (running == null) {
            service.withIntent(started).create().startCommand(0, 1);
            shadowOf(app).clearStartedServices();
        } else if (started != null) {
            running.onStartCommand(started, 0, 2);
        }
        return shadowOf(game).getNextStartedActivity();
    }

    public String agent(String action, String query, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/agent/" + action + "?" + query).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
        c.getOutputStream().write(body.getBytes("UTF-8"));
        return read(c.getInputStream());
    }

    public static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Runs the main looper's due tasks, a bounded number: a list's smooth scroll that a data change
     * stops short posts itself again every frame, and each frame moves the clock on.
     */
    public static void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5000 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
    }

    /** Moves the clock on, then runs what has come due. */
    public static void later(long ms) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        settle();
    }

    /** Runs the main looper until the condition holds, as the app's threads answer. */
    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, () -> {
            settle();
            return condition.getAsBoolean();
        });
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, 15000, condition);
    }

    public static void await(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
