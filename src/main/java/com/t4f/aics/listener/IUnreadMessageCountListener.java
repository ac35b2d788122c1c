package com.t4f.aics.listener;

/**
 * Receives the number of unread support messages.
 */
public interface IUnreadMessageCountListener {
    void onResult(int count);
}
