/*
 * Builds a multipart/form-data body in memory and posts it in one go. The calls go in order:
 * construct with a URL or null, call addFilePart once per file, then call finish once. finish
 * closes the body, sends it with its exact length and turns the response into an UploadResultBean.
 * The connection is opened in the constructor, but no body is written until finish.
 */
package com.t4f.aics.http;

import com.t4f.aics.bean.UploadResultBean;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

/**
 * A multipart/form-data POST; a null URL is the SDK's upload URL on the support server.
 */
public class HttpPostMultipart {
    private static final String LINE = "\r\n";
    /**
     * A random boundary per request, "aics" plus 32 hex digits, which marks where each part starts
     * and ends.
     */
    private final String boundary = "aics" + UUID.randomUUID().toString().replace("-", "");
    private final HttpURLConnection connection;
    /** The body is built here first, so it goes with its length. */
    private final ByteArrayOutputStream out;

    public HttpPostMultipart(String requestUrl) throws Exception {
        String url = requestUrl == null ? ConstantUtil.InitParams.aicsUrl + "/upload" : requestUrl;
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Authorization", Utils.headerValue());
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = new ByteArrayOutputStream();
    }

    public void addFilePart(String fieldName, File file) throws Exception {
        // Each part starts with the boundary line, a disposition naming the field and the file's
        // own name, and a generic binary type, then a blank line before the data.
        String head = "--" + boundary + LINE
                + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + file.getName() + "\"" + LINE
                + "Content-Type: application/octet-stream" + LINE + LINE;
        out.write(head.getBytes("UTF-8"));
        // The whole file is copied into the buffer, so memory use grows with the file size.
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
        // This CRLF ends the part's data before the next boundary line.
        out.write(LINE.getBytes());
    }

    /** Ends the body and reads the server's answer. */
    public UploadResultBean finish() throws Exception {
        // The closing boundary has two trailing dashes, marking the end of all parts.
        out.write(("--" + boundary + "--" + LINE).getBytes());
        // The fixed length has to be set before getOutputStream, which is why the body is fully
        // buffered first.
        connection.setFixedLengthStreamingMode(out.size());
        try (OutputStream body = connection.getOutputStream()) {
            out.writeTo(body);
        }
        int code = connection.getResponseCode();
        // For codes from 400 up the body is in the error stream; when that is null, the text "HTTP
        // 404" is used instead and parses as a failed result carrying that text.
        InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "HTTP " + code : HttpApi.readAll(in);
        connection.disconnect();
        return UploadResultBean.parseJSON(body);
    }
}
