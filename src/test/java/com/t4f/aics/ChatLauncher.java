package com.t4f.aics;

import android.app.Activity;

import com.minelor.woman.GameLauncher;
import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ConstantUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the support chat in its host, Robolectric, as the game does: the SDK's start against the
 * support server at -Daics.url (the replacement in stubs/ by default), then prints the chat screen.
 * Run: mvn -q test -Dtest=ChatLauncher -Dsurefire.failIfNoSpecifiedTests=false -Daics.url=http://127.0.0.1:8765
 */
@RunWith(RobolectricTestRunner.class)
public class ChatLauncher {
    @Test
    public void launch() throws Exception {
        String url = System.getProperty("aics.url", "http://127.0.0.1:8765");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        android.content.Intent chat = ChatServer.openChat(url, game, System.getProperty("aics.udid", "launcher-device"), null, "", false);
        ChatServer.until("the socket to " + url,
                () -> ConstantUtil.webSocketService != null && ConstantUtil.webSocketService.client.isOpen());
        Activity im = Robolectric.buildActivity(IMActivity.class, chat).setup().get();
        ChatServer.later(500);
        ChatServer.until("the history", () -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(500);
        GameLauncher.printScreen(im);
    }
}
