/*
 * Holds the HTTP calls that do not go over the socket, through one shared instance. getIP sends
 * its request on the thread pool with the same Authorization header value that the upload uses,
 * and it hands the response body to the callback. readAll is shared with HttpPostMultipart to read
 * response bodies.
 */
package com.t4f.aics.http;

import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ErrorUtils;
import com.t4f.aics.utils.ThreadPoolUtils;
import com.t4f.aics.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The support server's plain HTTP calls.
 */
public class HttpApi {
    private static final HttpApi INSTANCE = new HttpApi();

    public static HttpApi getInstance() {
        return INSTANCE;
    }

    /** Asks the server for this device's IP as it sees it; the callback runs on a pool thread, only on success. */
    public void getIP(ResultCallback callback) {
        ThreadPoolUtils.getInstance().execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(ConstantUtil.InitParams.aicsUrl + "/ip").openConnection();
                connection.setRequestProperty("Authorization", Utils.headerValue());
                // Any status other than 200 drops the answer: the callback is not called, so a
                // caller waiting on it gets nothing.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    callback.onResult(new ResultBean(readAll(connection.getInputStream())));
                }
                connection.disconnect();
            } catch (Exception e) {
                // Network and read errors are only logged, and the callback is not called here
                // either.
                ErrorUtils.printExceptionInfo(e);
            }
        });
    }

    /**
     * Reads to the end of the stream in 8 KB chunks, closes the stream and decodes the bytes as
     * UTF-8; the connection itself is left to the caller.
     */
    static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    public interface ResultCallback {
        void onResult(ResultBean bean);
    }

    public static class ResultBean {
        /**
         * The raw response body, not parsed.
         */
        private final String msg;

        ResultBean(String msg) {
            this.msg = msg;
        }

        public String getMsg() {
            return msg;
        }
    }
}
