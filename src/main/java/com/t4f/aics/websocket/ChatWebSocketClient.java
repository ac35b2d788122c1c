package com.t4f.aics.websocket;

import org.java_websocket.client.WebSocketClient;

import java.net.URI;

/**
 * The chat's socket client; the service fills in what it does with each event.
 */
public abstract class ChatWebSocketClient extends WebSocketClient {
    public ChatWebSocketClient(URI serverUri) {
        super(serverUri);
    }
}
