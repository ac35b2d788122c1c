/*
 * Keeps one WebSocket connection to the aics server open and routes traffic between it and the
 * app. onStartCommand builds the client and starts a check that re-posts itself every 10 s,
 * reconnecting or rebuilding the client as needed. The client's callbacks parse incoming text
 * either as a connect-success payload, whose values are stored in ConstantUtil, or as a Message
 * passed to ConstantUtil.getMessageListener. On open they start a ping timer and upload the device
 * IP. sendMsg writes to the open socket; otherwise it reports a failed receipt to the listener and
 * starts a reconnect. The volatile client field is shared by the main thread, the pool threads and
 * the timer thread.
 */
package com.t4f.aics.websocket;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.t4f.aics.bean.Message;
import com.t4f.aics.bean.MessageReceiptBean;
import com.t4f.aics.bean.WebSocketConnectSuccessBean;
import com.t4f.aics.http.HttpApi;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.SystemInfoUtil;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;
import com.t4f.service.ai.BuildConfig;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WebSocketService extends Service {

    private static final String TAG = "aics.WebSocketService";

    /**
     * Handed to every binding component so it can call sendMsg, closeConnect or onResumeReconnect
     * on this instance.
     */
    private final JWebSocketClientBinder mBinder = new JWebSocketClientBinder();
    /**
     * Built without a looper argument, so it uses the looper of the thread creating the service,
     * which is the main thread for an Android service.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runs on the main looper and re-posts itself every 10 s until closeConnect removes it.
     * reconnectWs moves the pending check to 10 s after the reconnect, and the re-post at the end
     * replaces that one, so one check stays pending.
     */
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (client != null) {
                if (client.isClosed()) {
                    Log.d(TAG, "ChatWebSocketClient isClosed, ready to reconnect");
                    reconnectWs();
                } else if (client.isOpen()) {
                    Log.d(TAG, "ChatWebSocketClient isOpen, return");
                }
            } else {
                initSocketClient();
            }
            Log.d(TAG, "ChatWebSocketClient ready to check webSocket's status after 10s");
            mHandler.removeCallbacks(this);
            mHandler.postDelayed(this, 10 * 1000);
        }
    };
    /**
     * Replaced by initSocketClient and set to null by closeConnect. Volatile because pool threads
     * and the heartbeat timer thread read it after the main thread writes it.
     */
    public volatile ChatWebSocketClient client;
    /**
     * Heartbeat timer. It is recreated on every open and cancelled in onDestroy.
     */
    private Timer timer;
    private long lastReconnectTime;

    // 把服务设置为前台 Service 服务广播
    private static final int GRAY_SERVICE_ID = 1001;
    // WebSocket close 正常
    private static final int WEB_SOCKET_CLOSE_NORMAL_CODE = 1000;

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "WebSocketService onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "WebSocketService onStartCommand");
        // A second onStartCommand posts the check again. When the first copy runs, its
        // removeCallbacks drops the other and re-posts once, so only one check stays pending.
        initSocketClient();
        mHandler.postDelayed(reconnectRunnable, 10 * 1000);
        // Below Android 8 (O) the service goes to the foreground. GrayInnerService then takes the same
        // notification ID and removes that notification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startService(new Intent(this, GrayInnerService.class));
            // Foreground with an empty Notification under GRAY_SERVICE_ID. The inner service then
            // reuses that ID to remove it.
            startForeground(GRAY_SERVICE_ID, new Notification());
        }
        // If the system kills the process, it recreates the service and calls onStartCommand
        // again, which builds a fresh client and restarts the check.
        return START_STICKY;
    }

    /**
     * 初始化websocket连接
     */
    private void initSocketClient() {
        // 长连接，定时心跳
        Log.d(TAG, "WebSocketService initSocketClient");
        client = new ChatWebSocketClient(URI.create(createURL())) {
            @Override
            public void onMessage(String s) {
                Log.i(TAG, "ChatWebSocketClient onMessage: " + s);
                // 展示WebSocketConnectSuccessBean信息
                WebSocketConnectSuccessBean connectSuccessBean = WebSocketConnectSuccessBean.parseJSON(s);
                if (connectSuccessBean == null) {
                    Message message = Message.parseJSON(s);
                    // Server pings answer the heartbeat and are dropped here, so they never reach
                    // the listener.
                    if (message.getMessageSource() == Message.MessageSource.SYSTEM && message.getMessageType() == Message.MessageType.PING) {
                        Log.i(TAG, "ChatWebSocketClient's message's source is system and message's type is ping, so return");
                        return;
                    }
                    if (ConstantUtil.getMessageListener != null) {
                        Log.d(TAG, "ConstantUtil.getMessageListener isn't null, and onReceiveMessage");
                        // 接收Message消息
                        ConstantUtil.getMessageListener.onReceiveMessage(message);
                    } else {
                        Log.e(TAG, "ConstantUtil.getMessageListener is null");
                    }
                } else {
                    if (connectSuccessBean.isSuccess()) {
                        Log.i(TAG, "ChatWebSocketClient onMessage isDomestic: " + connectSuccessBean.isDomestic());
                        // 设置是否为国内用户
                        ConstantUtil.isDomestic =  connectSuccessBean.isDomestic();
                    } else {
                        Log.e(TAG, "ChatWebSocketClient onMessage is not success, reason: " + connectSuccessBean.getReason());
                    }
                    // 设置服务器时间时间戳
                    ConstantUtil.BaseServerTimestamp = connectSuccessBean.getServerTimestamp() > 0 ? connectSuccessBean.getServerTimestamp() : System.currentTimeMillis();
                    ConstantUtil.InitialTimestamp = SystemClock.elapsedRealtime();
                    ConstantUtil.gameNameFromServer = connectSuccessBean.getGameName();
                    ConstantUtil.evaluationSystemBean = connectSuccessBean.getEvaluationSystemBean();
                    ConstantUtil.customDefineParams = connectSuccessBean.getProjectVar();
                    // Sent after every field is set, and sent even when the payload reports
                    // failure, so receivers always read the values just stored.
                    sendBroadcast(new Intent("t4f_aics_game_name_update"));
                }
            }

            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i(TAG, "ChatWebSocketClient onOpen");
                // 定时发送消息，心跳
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                timer = new Timer();
                // The first ping goes 5 s after open, then one every 30 s, all on the Timer's own
                // thread through sendMsg.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        Message message = Message.createPingMessage();
                        WebSocketService.this.sendMsg(Message.message2JsonStr(message));
                    }
                }, 5 * 1000, 30 * 1000);
                // 上传本地ip
                HttpApi.getInstance().getIP(bean -> {
                    // Newlines are stripped from the returned IP text. The message goes through
                    // the static ConstantUtil.webSocketService reference, so nothing is sent while
                    // that reference is unset.
                    Message message = Message.createIpUploadMessage(bean.getMsg().replace("\n", ""));
                    if (ConstantUtil.webSocketService != null) {
                        ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(message));
                    } else {
                        Log.d(TAG, "sendMessage null webSocketService");
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Log.e(TAG, "ChatWebSocketClient onClose, code:" + code + ", reason: " + reason + ", remote: " + remote);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "ChatWebSocketClient onError: " + e.getMessage());
            }
        };
        // The header must be added before connect so the handshake request carries it.
        client.addHeader("Authorization", Utils.headerValue());
        // A value of 0 turns off the library's own lost-connection ping checks. Liveness then
        // rests on the app-level pings and the 10 s status check.
        client.setConnectionLostTimeout(0);
        // The blocking connect runs on a pool thread, so initSocketClient returns at once, even
        // when called on the main thread.
        connect();
    }

    private String createURL() {
        // websocket url 格式:  aicsUrl + /ws?bundle_id=...&store_version=...&device_model=...&device_type=...&device_lang=...&os_version=...&platform=android&device_id=...&game_id=...&client_id=...&aics_sdk_version=...&custom_params=...
        // ws协议websocket url
        String aicsWsUrl = ConstantUtil.InitParams.aicsUrl;
        if (aicsWsUrl.startsWith("http://")) {
            aicsWsUrl = aicsWsUrl.replace("http://", "ws://");
        } else if (aicsWsUrl.startsWith("https://")) {
            aicsWsUrl = aicsWsUrl.replace("https://", "wss://");
        }
        // 游戏ID + 版本号
        StringBuilder clientIdBuilder = new StringBuilder();
        // With gameId "12" and version name "1.0", client_id becomes "12:1.0".
        clientIdBuilder.append(ConstantUtil.InitParams.gameId);
        clientIdBuilder.append(":");
        clientIdBuilder.append(Utils.getVersionName(this));
        String custom_params = "";
        try {
            // Existing customParams keys are kept, and inGameLanguage and playerId overwrite any
            // same-named keys. If parsing or encoding throws, custom_params stays empty and the
            // URL ends with "custom_params=".
            JSONObject jsonObject = ConstantUtil.InitParams.customParams == null ? new JSONObject() : new JSONObject(ConstantUtil.InitParams.customParams);
            jsonObject.put("inGameLanguage", ConstantUtil.InitParams.gameLanguage);
            jsonObject.put("playerId", ConstantUtil.InitParams.playerId);
            // custom_params and the device's model, brand and OS version are URL-encoded. The
            // other values are appended as they are.
            custom_params = URLEncoder.encode(jsonObject.toString(), "UTF-8");
        } catch (Exception ignored) {
        }
        aicsWsUrl += "/ws?bundle_id=" +
                Utils.getPackageName(this) + "&" +
                "store_version=" + Utils.getVersionName(this) + "&" +
                "device_model=" + Uri.encode(SystemInfoUtil.getSystemModel()) + "&" +
                "device_type=" + Uri.encode(SystemInfoUtil.getDeviceBrand()) + "&" +
                "device_lang=" + SystemInfoUtil.getSystemLanguage() + "&" +
                "os_version=" + Uri.encode(SystemInfoUtil.getSystemVersion()) + "&" +
                "platform=" + "android" + "&" +
                "device_id=" + ConstantUtil.InitParams.udid + "&" +
                "game_id=" + ConstantUtil.InitParams.gameId + "&" +
                "client_id=" + clientIdBuilder + "&" +
                "aics_sdk_version=" + BuildConfig.VERSION_NAME + "&" +
                "custom_params=" + custom_params;
        return aicsWsUrl;
    }

    private void connect() {
        // Any failure is only printed. The client then stays not open until the periodic check or
        // a later sendMsg finds it closed.
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                Log.d(TAG, "WebSocketService connect");
                client.connectBlocking();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 发送消息
     *
     * @param msg 消息内容
     */
    public void sendMsg(String msg) {
        // Sends only on an open socket. A send that still throws is printed and gets no failed
        // receipt.
        if (client != null && client.isOpen()) {
            Log.i(TAG, "send msg: " + msg);
            try {
                client.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "send msg fail msg: " + msg);
            if (ConstantUtil.getMessageListener != null) {
                // The outgoing JSON is parsed back into a Message. Read-all notices fail silently.
                // Any other message is returned to the listener as FEEDBACK with a failed receipt,
                // error code 1000.
                Message message = Message.parseJSON(msg);
                if (message.getMessageType() == Message.MessageType.CHAT_READ_ALL) {
                    return;
                }
                message.setMessageType(Message.MessageType.FEEDBACK);
                MessageReceiptBean messageReceiptBean = new MessageReceiptBean();
                messageReceiptBean.setSuccess(false);
                messageReceiptBean.setErrCode(1000);
                messageReceiptBean.setErrorMsg("WebSocket is disconnected");
                message.setMessageReceiptBean(messageReceiptBean);
                // 回调
                ConstantUtil.getMessageListener.onReceiveMessage(message);
            }
            // A closed client is reconnected in place. A closing one is replaced by a new one. One
            // that is still connecting is left to finish; the 10 s check takes over if it fails.
            if (client != null) {
                if (client.isClosed()) {
                    reconnectWs();
                } else if (client.isClosing()) {
                    initSocketClient();
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "Service onDestroy");
        closeConnect();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        ConstantUtil.webSocketService = null;
        super.onDestroy();
    }

    public void closeConnect() {
        // The pending check is removed first; otherwise, finding the client null, it would call
        // initSocketClient and reopen the connection.
        mHandler.removeCallbacks(reconnectRunnable);
        try {
            if (null != client) {
                client.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Set in finally so the field is null even if close throws. A later onResumeReconnect
            // or sendMsg then sees no client.
            client = null;
        }
    }

    private void reconnectWs() {
        // Pushes the next status check to 10 s from now, so it does not fire while this reconnect
        // is still running.
        mHandler.removeCallbacks(reconnectRunnable);
        mHandler.postDelayed(reconnectRunnable, 10 * 1000);
        // 在子线程中阻塞重连
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                Log.e(TAG, "start reconnect ws");
                // Reads the field when the pool thread runs, so it reconnects whichever client is
                // current at that moment.
                client.reconnectBlocking();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * 检查连接状态，已关闭则重连，不存在则重新初始化
     */
    public void onResumeReconnect() {
        // Applies the same rules as the periodic check, but posts no check itself. Only
        // onStartCommand, the check and reconnectWs post reconnectRunnable.
        if (client != null) {
            if (client.isClosed()) {
                Log.d(TAG, "onResumeReconnect ChatWebSocketClient isClosed, ready to reconnect");
                reconnectWs();
            } else if (client.isOpen()) {
                Log.d(TAG, "onResumeReconnect ChatWebSocketClient isOpen, return");
            }
        } else {
            Log.d(TAG, "onResumeReconnect initSocketClient");
            initSocketClient();
        }
    }

    public class JWebSocketClientBinder extends Binder {
        public WebSocketService getService() {
            // Returns the enclosing service, so bound callers share its single client.
            return WebSocketService.this;
        }
    }

    // 以相同ID启动前台后立即移除通知并停止自身
    public static class GrayInnerService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Entering the foreground with the same ID and leaving it with removal set clears the
            // notification, then stopSelf ends this helper.
            startForeground(GRAY_SERVICE_ID, new Notification());
            stopForeground(true);
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }


}
