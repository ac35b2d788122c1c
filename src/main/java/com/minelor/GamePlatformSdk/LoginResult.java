/*
 * Carries a login's session id, user id, channel and expansion string, and serialises them to JSON
 * for the Unity bridge.
 */
package com.minelor.GamePlatformSdk;

import org.json.JSONObject;

public class LoginResult {
    private String _sid;
    private String _uid;
    private String _channel;
    private String _expansion = "";

    public LoginResult() {

    }

    public LoginResult(String sid, String uid, String channel, String exp) {
        this._sid = sid;
        this._uid = uid;
        this._channel = channel;
        this._expansion = exp;
    }

    /**
     * Leaves uid null, so ToJson then omits the uid key.
     */
    public LoginResult(String sid, String channel, String exp) {
        this._sid = sid;
        this._channel = channel;
        this._expansion = exp;
    }

    public String GetSid() {
        return _sid;
    }

    public void SetSid(String sid) {
        this._sid = sid;
    }

    public String GetUid() {
        return _uid;
    }

    public void SetUid(String uid) {
        this._uid = uid;
    }

    public String GetChanel() {
        return _channel;
    }

    public void SetChanel(String channel) {
        this._channel = channel;
    }

    public String GetExpansion() {
        return _expansion;
    }

    public void SetExpansion(String exp) {
        this._expansion = exp;
    }

    /**
     * org.json's put removes a key when given a null value, so any null field is absent from the
     * output. expansion starts as an empty string and is kept unless a constructor or setter set
     * it to null.
     */
    public String ToJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("channel", _channel);
            json.put("sid", _sid);
            json.put("uid", _uid);
            json.put("expansion", _expansion);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
