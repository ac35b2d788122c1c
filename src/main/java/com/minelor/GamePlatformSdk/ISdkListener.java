package com.minelor.GamePlatformSdk;

/**
 * Receives the platform SDK's events: result codes with a message, login, logout, pay, account
 * switch and push events.
 */
public interface ISdkListener {
    void OnResult(int code, String msg);

    void OnLoginResult(LoginResult loginResult);

    void OnLogout();

    void OnPayResult(PayResult payResult);

    void OnSwichAccount(LoginResult loginResult);

    void OnReceiveToken(String token);

    void OnReceivePushMessage(String message);
}
