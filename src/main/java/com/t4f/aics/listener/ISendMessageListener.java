package com.t4f.aics.listener;

import com.t4f.aics.bean.Message;

/**
 * Receives the receipt of one sent message: whether it succeeded, the error code and text, and the
 * message the server answered with.
 */
public interface ISendMessageListener {
    void onResult(boolean isSuccess, int errorCode, String errorMsg, Message message);
}
