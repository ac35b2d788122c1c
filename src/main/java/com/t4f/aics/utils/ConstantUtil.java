package com.t4f.aics.utils;

import com.t4f.aics.bean.EvaluationSystemBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.listener.IGetMessageListener;
import com.t4f.aics.listener.IUnreadMessageCountListener;
import com.t4f.aics.websocket.WebSocketService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The chat SDK's shared state: the game's init parameters, what the server sent on connect, the
 * bound socket service and the listeners.
 */
public class ConstantUtil {
    public static class InitParams {
        public static String aicsUrl = "";
        public static String gameId = "";
        public static String udid = "";
        public static String playerId = "";
        public static String gameLanguage = "";
        /** A JSON object as text, or null. */
        public static String customParams = null;
        public static String logFilePath = "";
    }

    public static class MessageErrorCode {
        public static final int NOT_RATED = 2001;
        public static final int EXPIRED = 2002;
    }

    public static volatile WebSocketService webSocketService;
    public static volatile IGetMessageListener getMessageListener;
    public static IUnreadMessageCountListener unreadMessageCountListener;
    public static IUnreadMessageCountListener gameUnreadMessageCountListener;

    public static boolean isDomestic = false;
    public static boolean isLandscape = false;
    public static long BaseServerTimestamp = 0;
    public static long InitialTimestamp = 0;
    public static String gameNameFromServer = "";
    public static EvaluationSystemBean evaluationSystemBean;
    public static Map<String, String> customDefineParams;

    /** Chat messages that arrive while a form page is open, added to the chat when it returns. */
    public static List<Message> tmpStashMessageList = new ArrayList<>();
    public static String tmpStashFormMessageId = "";
}
