/*
 * Holds the server's verdict on one sent message; parseJSON and toJSON use the same three keys, so
 * a receipt read from a frame is written back unchanged when Message serializes it.
 */
package com.t4f.aics.bean;

import org.json.JSONObject;

/**
 * The server's answer to one sent message: success, error code and error text.
 */
public class MessageReceiptBean {
    private boolean success;
    private int errCode;
    private String errorMsg = "";

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    static MessageReceiptBean parseJSON(JSONObject json) {
        MessageReceiptBean bean = new MessageReceiptBean();
        // Missing keys give false, 0 and an empty text, so an empty receipt object reads as a
        // failure with code 0.
        bean.success = json.optBoolean("success");
        bean.errCode = json.optInt("errCode");
        // The JSON key is errMsg, not the field's name.
        bean.errorMsg = json.optString("errMsg");
        return bean;
    }

    JSONObject toJSON() throws Exception {
        return new JSONObject().put("success", success).put("errCode", errCode).put("errMsg", errorMsg);
    }
}
