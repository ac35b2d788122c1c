/*
 * Turns the upload response text into a result; parseJSON never throws and never returns null.
 */
package com.t4f.aics.bean;

import org.json.JSONObject;

/**
 * The upload's answer: success or its error text, and the stored file's URLs.
 */
public class UploadResultBean {
    private boolean success;
    private String msg = "";
    private String fileUrl = "";
    private String fileThumbnailUrl = "";
    private String fileUrlCn = "";
    private String fileThumbnailUrlCn = "";

    public static UploadResultBean parseJSON(String text) {
        UploadResultBean bean = new UploadResultBean();
        try {
            JSONObject json = new JSONObject(text);
            // Missing keys read as false and empty strings, so a JSON answer without success
            // counts as failed.
            bean.success = json.optBoolean("success");
            bean.msg = json.optString("msg");
            bean.fileUrl = json.optString("fileUrl");
            bean.fileThumbnailUrl = json.optString("fileThumbnailUrl");
            bean.fileUrlCn = json.optString("fileUrlCn");
            bean.fileThumbnailUrlCn = json.optString("fileThumbnailUrlCn");
        } catch (Exception e) {
            // Text that is not a JSON object, such as "HTTP 502" from HttpPostMultipart.finish
            // when no error body came, becomes the message, with success false and all URLs empty.
            bean.msg = text;
        }
        return bean;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMsg() {
        return msg;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileThumbnailUrl() {
        return fileThumbnailUrl;
    }

    public String getFileUrlCn() {
        return fileUrlCn;
    }

    public String getFileThumbnailUrlCn() {
        return fileThumbnailUrlCn;
    }
}
