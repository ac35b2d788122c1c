/*
 * Reads the server's frame sent when the socket opens into a connect result. parseJSON returns
 * null both for a frame of another type and for text that is not JSON, so null tells callers the
 * frame was not a connect result. Nested evaluation settings go to EvaluationSystemBean, and
 * project variables are gathered into a map of strings.
 */
package com.t4f.aics.bean;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The connect result the server sends when the socket opens: a frame of type CONNECT.
 */
public class WebSocketConnectSuccessBean {
    private boolean success;
    private String reason = "";
    private boolean domestic;
    private long serverTimestamp;
    private String gameName = "";
    /**
     * Null when the frame has no evaluationSystem object.
     */
    private EvaluationSystemBean evaluationSystemBean;
    private final Map<String, String> projectVar = new HashMap<>();

    /** Null for a frame that is not a connect result. */
    public static WebSocketConnectSuccessBean parseJSON(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // The type is checked before anything else is read, so a frame of another type is
            // rejected whatever other keys it has.
            if (!"CONNECT".equals(json.optString("type"))) {
                return null;
            }
            WebSocketConnectSuccessBean bean = new WebSocketConnectSuccessBean();
            bean.success = json.optBoolean("success");
            bean.reason = json.optString("reason");
            // The JSON key is isDomestic; the other fields use their own names as keys.
            bean.domestic = json.optBoolean("isDomestic");
            bean.serverTimestamp = json.optLong("serverTimestamp");
            bean.gameName = json.optString("gameName");
            JSONObject evaluation = json.optJSONObject("evaluationSystem");
            if (evaluation != null) {
                bean.evaluationSystemBean = EvaluationSystemBean.parseJSON(evaluation);
            }
            // Each value is read with optString, so a number 3 is stored as the text "3"; without
            // the object the map stays empty, not null.
            JSONObject vars = json.optJSONObject("projectVar");
            if (vars != null) {
                for (Iterator<String> keys = vars.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    bean.projectVar.put(key, vars.optString(key));
                }
            }
            return bean;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public boolean isDomestic() {
        return domestic;
    }

    public long getServerTimestamp() {
        return serverTimestamp;
    }

    public String getGameName() {
        return gameName;
    }

    public EvaluationSystemBean getEvaluationSystemBean() {
        return evaluationSystemBean;
    }

    /**
     * Returns the bean's own map, not a copy.
     */
    public Map<String, String> getProjectVar() {
        return projectVar;
    }
}
