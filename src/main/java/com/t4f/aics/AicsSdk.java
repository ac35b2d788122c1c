package com.t4f.aics;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.websocket.WebSocketService;

import java.util.Objects;

/**
 * The chat SDK's entry for the game: sets the init parameters, starts and binds the socket
 * service, and opens the chat screen.
 */
public class AicsSdk {
    private static final ServiceConnection CONNECTION = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConstantUtil.webSocketService = ((WebSocketService.JWebSocketClientBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ConstantUtil.webSocketService = null;
        }
    };

    public static void openChat(Activity activity, String aicsUrl, String gameId, String udid, String playerId,
                                String gameLanguage, String customParams, String logFilePath) {
        openChat(activity, aicsUrl, gameId, udid, playerId, gameLanguage, customParams, logFilePath, false);
    }

    /**
     * shouldPullEvaluationPage opens the chat on the rating sheet of a closed work order. A running
     * socket service connects again when the game, device or player differs from the last start's.
     */
    public static void openChat(Activity activity, String aicsUrl, String gameId, String udid, String playerId,
                                String gameLanguage, String customParams, String logFilePath,
                                boolean shouldPullEvaluationPage) {
        boolean sameIdentity = Objects.equals(gameId, ConstantUtil.InitParams.gameId)
                && Objects.equals(udid, ConstantUtil.InitParams.udid)
                && Objects.equals(playerId, ConstantUtil.InitParams.playerId);
        ConstantUtil.InitParams.aicsUrl = aicsUrl;
        ConstantUtil.InitParams.gameId = gameId;
        ConstantUtil.InitParams.udid = udid;
        ConstantUtil.InitParams.playerId = playerId;
        ConstantUtil.InitParams.gameLanguage = gameLanguage;
        ConstantUtil.InitParams.customParams = customParams;
        ConstantUtil.InitParams.logFilePath = logFilePath;
        Context app = activity.getApplicationContext();
        Intent service = new Intent(app, WebSocketService.class);
        if (ConstantUtil.webSocketService == null) {
            app.startService(service);
            app.bindService(service, CONNECTION, Context.BIND_AUTO_CREATE);
        } else if (!sameIdentity) {
            // The socket's URL carries the identity; a new start builds the socket from the new one.
            ConstantUtil.webSocketService.closeConnect();
            app.startService(service);
        }
        activity.startActivity(new Intent(activity, IMActivity.class)
                .putExtra("should_pull_evaluation_page", shouldPullEvaluationPage));
    }
}
