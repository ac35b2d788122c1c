package com.t4f.aics;

import aicsserver.SupportServer;

import com.t4f.aics.utils.ConstantUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** The support server's replacement on loopback for a test, and an agent's HTTP calls to it. */
public class ChatServer {
    public final SupportServer server;
    public final String url;

    public ChatServer() throws Exception {
        server = new SupportServer(0);
        server.start(5000, true);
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

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }
}
