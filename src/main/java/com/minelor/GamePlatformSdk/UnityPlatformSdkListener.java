/*
 * Bridges platform SDK events to Unity by turning each ISdkListener callback into a
 * UnityPlayer.UnitySendMessage call. Each message goes to the game object named at construction,
 * using one of the constant method names below and a string payload. Login, account-switch and
 * payment results travel as the JSON from LoginResult.ToJson and PayResult.ToJson, while other
 * events pass a message string or an empty one. OnResult carries most status events and picks the
 * Unity method from an integer code.
 */
package com.minelor.GamePlatformSdk;

import android.app.Activity;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class UnityPlatformSdkListener implements ISdkListener {

    private Activity _context;

    /**
     * Name of the Unity scene object whose scripts receive every message this listener sends.
     */
    private String _gameObject;

    private static final String TAG = "UnityPlatformSdkListener";

    /**
     * Each value names a method on the Unity object's script and must match it exactly, since
     * UnitySendMessage finds the receiver by name.
     */
    public static final String CALLBACK_INIT = "OnInitSucCallback";

    public static final String CALLBACK_INIT_FAIL = "OnInitFailCallback";

    public static final String CALLBACK_LOGIN = "OnLoginSucCallback";

    public static final String CALLBACK_LOGIN_FAIL = "OnLoginFailCallback";

    public static final String CALLBACK_LOGOUT = "LogoutCallback";

    public static final String CALLBACK_PAY = "OnPaySucCallback";

    public static final String CALLBACK_SWITCH_LOGIN = "OnSwitchLoginCallback";

    public static final String CALLBACK_PAY_INIT_SUC = "OnPayInitSucCallback";
    public static final String CALLBACK_PAY_INIT_FAIL = "OnPayInitFailedCallback";
    public static final String CALLBACK_PAY_GET_UNFINISHED = "OnGetUnfinishedPayCallback";

    public static final String CALLBACK_SDK_EXIT = "OnSdkExitCallback";

    public static final String CALLBACK_SESSION_INVALID = "OnSessionInvalidCallback";

    public static final String CALLBACK_PAY_FAIL = "OnPayFailedCallback";
    public static final String CALLBACK_PAY_CONSUME_FAIL = "OnConsumeFailedCallback";
    public static final String CALLBACK_PAY_CONSUME_SUCCESS = "OnConsumeSucCallback";

    public static final String CALLBACK_HUAWEI_SDK_ERROR = "OnHuaweiSDKErrorCallBack";

    public static final String CALLBACK_RECEIVE_PUSH_MESSAGE = "OnReceivePushMessageCallBack";

    public static final String CALLBACK_RECEIVE_PUSH_TOKEN = "OnReceivePushTokenCallBack";

    public UnityPlatformSdkListener(Activity context, String gameObject) {
        _context = context;
        _gameObject = gameObject;
    }

    /**
     * Maps the code to a callback. Codes 1, 16 and 17 send an empty payload (init success, SDK
     * exit, session invalid). Codes 2, 5, 12, 13, 14, 15, 18, 19 and 20 pass msg along. Any other
     * code, such as 3, is only logged.
     */
    @Override
    public void OnResult(final int code, final String msg) {
        Log.i(TAG, "UnityPlatformSdkListener call OnResult gameObject: " + _gameObject + " code: " + code + " msg: " + msg);
        // Each code matches at most one branch, so the order of the tests does not change which
        // callback fires.
        if(code == 1) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_INIT, "");
        } else if(code == 2) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_INIT_FAIL, msg);
        } else if(code == 5) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_LOGIN_FAIL, msg);
        } else if(code == 13) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_INIT_SUC, msg);
        } else if(code == 14) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_INIT_FAIL, msg);
        } else if(code == 15) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_GET_UNFINISHED, msg);
        } else if(code == 12) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_FAIL, msg);
        } else if(code == 17) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_SESSION_INVALID, "");
        } else if(code == 16) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_SDK_EXIT, "");
        } else if(code == 18){
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_CONSUME_FAIL, msg);
        } else if(code == 19) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY_CONSUME_SUCCESS, msg);
        } else if(code == 20) {
            UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_HUAWEI_SDK_ERROR, msg);
        }
    }

    /**
     * Sends the login fields as JSON; ToJson leaves out any key whose value is null.
     */
    @Override
    public void OnLoginResult(LoginResult loginResult) {
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_LOGIN, loginResult.ToJson());
    }

    @Override
    public void OnLogout() {
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_LOGOUT, "");
    }

    /**
     * ToJson builds the string twice: once for the log and once for Unity.
     */
    @Override
    public void OnPayResult(PayResult payResult) {
        Log.d(TAG, "OnPayResult: " + payResult.ToJson());
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_PAY, payResult.ToJson());
    }

    /**
     * Sends the same JSON shape as OnLoginResult, but to the switch-login method instead.
     */
    @Override
    public void OnSwichAccount(LoginResult loginResult) {
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_SWITCH_LOGIN, loginResult.ToJson());
    }

    /**
     * The token and the push message text are passed to Unity unchanged.
     */
    @Override
    public void OnReceiveToken(String token) {
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_RECEIVE_PUSH_TOKEN, token);
    }

    @Override
    public void OnReceivePushMessage(String message) {
        UnityPlayer.UnitySendMessage(_gameObject, CALLBACK_RECEIVE_PUSH_MESSAGE, message);
    }
}
