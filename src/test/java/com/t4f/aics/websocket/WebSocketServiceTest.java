/*
 * Robolectric tests that run WebSocketService against a chat server started through ChatServer,
 * and check what the service reports through ConstantUtil's static fields and its message
 * listener. connect() runs before each test. It sets the device parameters, routes every delivered
 * Message into a queue, starts the service so its client connects, and consumes the IP upload
 * receipt. close() removes the listener and stops both the service and the server. Tests read the
 * queue with next() in arrival order, so each next() call depends on which messages earlier steps
 * left unread. Traffic comes from the test's own sendMsg calls or from the server's agent actions.
 */
package com.t4f.aics.websocket;

import static com.t4f.aics.ChatServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.t4f.aics.ChatServer;
import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.UploadResultBean;
import com.t4f.aics.http.HttpPostMultipart;
import com.t4f.aics.utils.ConstantUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketServiceTest {
    private ChatServer chat;
    private ServiceController<WebSocketService> controller;
    private WebSocketService service;
    /**
     * The listener adds to this queue and next() blocks on it, so a test can wait for a message
     * instead of polling shared state.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @Before
    public void connect() throws Exception {
        chat = new ChatServer();
        chat.initParams("device-1");
        // Cleared before the service starts, so the await below succeeds only after this run's
        // connect result has set the game name again.
        ConstantUtil.gameNameFromServer = "";
        // The listener is installed before the service starts, so the IP upload receipt read below
        // cannot arrive unseen.
        ConstantUtil.getMessageListener = received::add;
        controller = Robolectric.buildService(WebSocketService.class).create().startCommand(0, 1);
        service = controller.get();
        ConstantUtil.webSocketService = service;
        await("connect result", () -> "Minelor Support".equals(ConstantUtil.gameNameFromServer));
        // The first queued message must be the receipt of the IP upload the client sends after
        // connecting. Consuming it here lets each test's own next() calls start with its own
        // traffic.
        Message ipUpload = next();
        assertEquals(Message.MessageType.IP_UPLOAD, ipUpload.getMessageType());
        assertTrue(ipUpload.getMessageReceiptBean().isSuccess());
    }

    @After
    public void close() {
        // Cleared first, so messages that arrive while the service and server shut down go
        // nowhere.
        ConstantUtil.getMessageListener = null;
        controller.destroy();
        chat.server.stop();
    }

    private Message next() throws InterruptedException {
        // poll returns null once 15 s pass with nothing queued, and the assert then fails the test
        // with "no message arrived".
        Message message = received.poll(15, TimeUnit.SECONDS);
        assertNotNull("no message arrived", message);
        return message;
    }

    @Test
    public void connectSetsServerStateUploadsIpAndPings() throws Exception {
        assertTrue(service.client.getURI().toString().startsWith("ws://127.0.0.1:"));
        assertTrue(service.client.getURI().getQuery().contains("device_id=device-1&game_id=42&client_id=42:1.0"));
        assertFalse(ConstantUtil.isDomestic);
        assertTrue(ConstantUtil.BaseServerTimestamp > 0);
        assertEquals("Rate our support", ConstantUtil.evaluationSystemBean.getTitleConfig().getTitle());
        assertEquals("9-18", ConstantUtil.customDefineParams.get("supportHours"));
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .map(Intent::getAction).anyMatch("t4f_aics_game_name_update"::equals));
        // The server has recorded the loopback address that the client uploaded during connect.
        assertEquals("127.0.0.1", chat.server.device("device-1").ip);
        // The first ping goes after 5 s; the server's system ping in answer never reaches the listener.
        await("ping", () -> chat.server.device("device-1").pings == 1);
        // Leaves time for any reply to the ping to reach the queue, so the loop below would catch
        // a PING if one were passed to the listener.
        Thread.sleep(300);
        for (Message m : received) {
            assertFalse(m.getMessageType() == Message.MessageType.PING);
        }
    }

    @Test
    public void sentMessageGetsItsReceiptAndADownSocketFailsThenReconnects() throws Exception {
        Message hello = Message.createMessageWithText("hello");
        service.sendMsg(Message.message2JsonStr(hello));
        Message receipt = next();
        assertEquals(hello.getMessageId(), receipt.getMessageId());
        assertTrue(receipt.getMessageReceiptBean().isSuccess());
        assertEquals(1, chat.server.device("device-1").messages.size());

        // closeBlocking returns only once the socket is closed, so the sendMsg below meets a down
        // socket and must report a failed receipt for that message id.
        service.client.closeBlocking();
        Message lost = Message.createMessageWithText("lost");
        service.sendMsg(Message.message2JsonStr(lost));
        Message failure = next();
        assertEquals(lost.getMessageId(), failure.getMessageId());
        assertEquals(Message.MessageType.FEEDBACK, failure.getMessageType());
        assertFalse(failure.getMessageReceiptBean().isSuccess());
        assertEquals(1000, failure.getMessageReceiptBean().getErrCode());
        // No call from the test restarts the connection; the service must reopen it on its own
        // after the failure.
        await("reconnect", () -> service.client.isOpen());

        // The 10 s status check still runs after that reconnect, well before the next 30 s ping.
        service.client.closeBlocking();
        await("closed", () -> service.client.isClosed());
        // Robolectric's main looper is paused, so the scheduled 10 s status check runs only when
        // this advances the looper's clock. The await below then allows only a short real wait for
        // that check's reconnect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await("the 10 s check's reconnect", 3000, () -> service.client.isOpen());
    }

    @Test
    public void aNewClientCarriesASpacedModelAndAConnectingOneIsKept() throws Exception {
        ShadowBuild.setModel("Pixel 7 Pro");
        // Closing and then resuming builds a new client, so the model set just above is read into
        // the new client's query string. The test expects the space to stay literal.
        service.closeConnect();
        service.onResumeReconnect();
        await("reconnect", () -> service.client.isOpen());
        assertTrue(service.client.getURI().getQuery().contains("device_model=Pixel 7 Pro&"));
        assertEquals(Message.MessageType.IP_UPLOAD, next().getMessageType());

        // A bare TCP socket that accepts but never speaks WebSocket, so a client pointed at it
        // stays stuck in its handshake.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            ConstantUtil.InitParams.aicsUrl = "http://127.0.0.1:" + silent.getLocalPort();
            service.closeConnect();
            service.onResumeReconnect();
            ChatWebSocketClient connecting = service.client;
            // Accepting this connection proves the new client is mid-handshake before the message
            // below is sent.
            try (Socket handshakeNeverAnswered = silent.accept()) {
                service.sendMsg(Message.message2JsonStr(Message.createMessageWithText("early")));
                // Sending while still connecting must keep the pending client rather than replace
                // it.
                assertSame(connecting, service.client);
                silent.setSoTimeout(500);
                // Any second connection attempt would be accepted here within 500 ms; the timeout
                // shows that none was made.
                assertThrows(SocketTimeoutException.class, silent::accept);
            }
        }
    }

    @Test
    public void agentMessagesArriveAndWithdrawalsFollow() throws Exception {
        chat.agent("send", "device=device-1", "How can I help?");
        Message text = next();
        assertEquals(Message.MessageSource.SUPPORT, text.getMessageSource());
        assertEquals(Message.MessageType.CHAT, text.getMessageType());
        assertEquals("How can I help?", text.getMessageContent().getContent());
        // The withdrawal names the id that the client received on the agent's message, and the
        // client must report that same id back.
        chat.agent("withdraw", "device=device-1&messageId=" + text.getMessageId(), "");
        Message withdraw = next();
        assertEquals(Message.MessageType.CHAT_WITHDRAW, withdraw.getMessageType());
        assertEquals(text.getMessageId(), withdraw.getMessageId());
    }

    @Test
    public void uploadReturnsTheStoredFilesUrls() throws Exception {
        File picture = File.createTempFile("shot", ".png");
        Files.write(picture.toPath(), "pixels".getBytes());
        HttpPostMultipart multipart = new HttpPostMultipart(null);
        multipart.addFilePart("file", picture);
        UploadResultBean result = multipart.finish();
        assertTrue(result.getMsg(), result.isSuccess());
        // The stored file's URL must end with the uploaded file's name.
        assertTrue(result.getFileUrl().endsWith(picture.getName()));
        for (String url : new String[]{result.getFileUrl(), result.getFileThumbnailUrl(), result.getFileUrlCn(),
                result.getFileThumbnailUrlCn()}) {
            // All four URLs (normal, thumbnail and both cn variants) must serve the exact bytes
            // written to the temp file.
            assertEquals("pixels", ChatServer.read(new URL(url).openStream()));
        }
    }
}
