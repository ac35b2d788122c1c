package com.t4f.aics.listener;

import com.t4f.aics.bean.Message;

/**
 * Receives each message that comes in over the socket: receipts and support's messages.
 */
public interface IGetMessageListener {
    void onReceiveMessage(Message message);
}
