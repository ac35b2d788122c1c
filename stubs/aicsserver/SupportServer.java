package aicsserver;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Replacement for the support server, which can't be had here: a small working server on
 * 127.0.0.1 that speaks the chat SDK's protocol.
 * <ul>
 * <li>/ws: the chat socket. Checks the Authorization header, sends the connect result, keeps each
 * device's messages and answers each client message with a receipt under its id.</li>
 * <li>GET /ip: the caller's IP. POST /upload: stores a multipart file; its URLs are served under
 * /files/, /thumbs/, /cn/files/ and /cn/thumbs/.</li>
 * <li>An agent's side: POST /agent/send?device=ID[&amp;contentType=T] (body: text or HTML), /agent/withdraw?device=ID&amp;messageId=X,
 * /agent/form?device=ID (body: {"title": T, "fields": [{"key": K, "label": L}]}),
 * /agent/close?device=ID (the work order closes and chatting needs a rating).</li>
 * </ul>
 * Run: mvn -q compile exec:java -Dexec.mainClass=aicsserver.SupportServer -Dexec.classpathScope=compile
 * -Daics.port=8765
 */
public class SupportServer extends NanoWSD {
    public static final int NOT_RATED = 2001;
    public static final int EXPIRED = 2002;
    private static final int HISTORY_PAGE = 20;

    private final Map<String, Device> devices = new HashMap<>();
    private final File uploadDir;

    /** One device's conversation: its messages oldest first, the work order's state and its socket. */
    public static class Device {
        public final List<JSONObject> messages = new ArrayList<>();
        boolean canChat = true;
        boolean needsRating;
        String ratingFormId;
        public String ip;
        public int pings;
        Socket socket;
    }

    public SupportServer(int port) throws IOException {
        super("127.0.0.1", port);
        uploadDir = Files.createTempDirectory("aics-uploads").toFile();
    }

    public static void main(String[] args) throws Exception {
        SupportServer server = new SupportServer(Integer.getInteger("aics.port", 8765));
        server.start(0, false);
        System.out.println("support server on http://127.0.0.1:" + server.getListeningPort());
        Thread.currentThread().join();
    }

    public synchronized Device device(String id) {
        return devices.computeIfAbsent(id, k -> new Device());
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (isWebsocketRequested(session)) {
            Map<String, String> query = session.getParms();
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (query.get("game_id") + ":" + query.get("device_id")).getBytes());
            if (!"/ws".equals(session.getUri()) || !expected.equals(session.getHeaders().get("authorization"))) {
                return newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "unauthorized");
            }
        }
        return super.serve(session);
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        return new Socket(handshake, handshake.getParms().get("device_id"));
    }

    @Override
    protected Response serveHttp(IHTTPSession session) {
        try {
            String uri = session.getUri();
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST) {
                session.parseBody(files);
            }
            Map<String, String> query = session.getParms();
            if (uri.equals("/ip")) {
                return newFixedLengthResponse(session.getRemoteIpAddress() + "\n");
            } else if (uri.equals("/upload")) {
                return json(upload(session, files));
            } else if (uri.startsWith("/agent/")) {
                return agent(uri.substring("/agent/".length()), query.get("device"), query, files.get("postData"));
            } else if (uri.matches("/(cn/)?(files|thumbs)/[^/]+")) {
                File file = new File(uploadDir, uri.substring(uri.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                            new FileInputStream(file), file.length());
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e));
        }
    }

    private JSONObject upload(IHTTPSession session, Map<String, String> files) throws Exception {
        String temp = files.get("file");
        if (temp == null) {
            return new JSONObject().put("success", false).put("msg", "no file part");
        }
        String name = UUID.randomUUID() + "_" + session.getParms().get("file").replaceAll("[^A-Za-z0-9._-]", "_");
        Files.copy(new File(temp).toPath(), new File(uploadDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        String base = "http://" + session.getHeaders().get("host");
        return new JSONObject().put("success", true).put("msg", "")
                .put("fileUrl", base + "/files/" + name).put("fileThumbnailUrl", base + "/thumbs/" + name)
                .put("fileUrlCn", base + "/cn/files/" + name).put("fileThumbnailUrlCn", base + "/cn/thumbs/" + name);
    }

    private Response agent(String action, String deviceId, Map<String, String> query, String body) throws Exception {
        if (deviceId == null) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "device missing");
        }
        Device device = device(deviceId);
        synchronized (device) {
            switch (action) {
                case "send":
                    String contentType = query.getOrDefault("contentType", "TEXT");
                    return json(push(device, supportMessage(contentType, body == null ? "" : body)));
                case "form":
                    JSONObject definition = new JSONObject(body == null ? "{}" : body);
                    JSONObject form = supportMessage("FORM", definition.optString("title"));
                    form.getJSONObject("content").put("fields", definition.optJSONArray("fields"));
                    return json(push(device, form));
                case "withdraw":
                    String id = query.get("messageId");
                    device.messages.removeIf(m -> m.optString("messageId").equals(id));
                    return json(push(device, new JSONObject().put("messageId", id).put("type", "CHAT_WITHDRAW")
                            .put("source", "SUPPORT").put("timestamp", System.currentTimeMillis())));
                case "close":
                    device.canChat = false;
                    device.needsRating = true;
                    return json(new JSONObject().put("canChat", false));
                default:
                    return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "unknown action");
            }
        }
    }

    static JSONObject supportMessage(String contentType, String text) throws Exception {
        String id = UUID.randomUUID().toString();
        return new JSONObject().put("messageId", id).put("type", "CHAT").put("source", "SUPPORT")
                .put("contentType", contentType).put("timestamp", System.currentTimeMillis()).put("read", false)
                .put("content", new JSONObject().put("messageId", id).put("content", text));
    }

    /** Stores a support message, and sends it when the device is connected. */
    private JSONObject push(Device device, JSONObject message) {
        if (message.optString("type").equals("CHAT")) {
            device.messages.add(message);
        }
        send(device, message);
        return message;
    }

    private static void send(Device device, JSONObject frame) {
        try {
            if (device.socket != null && device.socket.isOpen()) {
                device.socket.send(frame.toString());
            }
        } catch (IOException ignored) {
        }
    }

    private static Response json(JSONObject json) {
        return newFixedLengthResponse(Response.Status.OK, "application/json", json.toString());
    }

    /** Answers one client frame; returns the receipt, or null for a ping. */
    JSONObject handle(Device device, JSONObject in) throws Exception {
        String type = in.optString("type");
        JSONObject content = in.optJSONObject("content");
        JSONObject reply = new JSONObject(in.toString()).put("receipt", receipt(true, 0, ""));
        switch (type) {
            case "PING":
                // No receipt; a system ping answers, as a keep-alive the client drops.
                device.pings++;
                send(device, new JSONObject().put("messageId", UUID.randomUUID().toString()).put("type", "PING")
                        .put("source", "SYSTEM").put("timestamp", System.currentTimeMillis()));
                return null;
            case "CHAT":
                if ("RATING_SCORE".equals(in.optString("contentType"))) {
                    device.needsRating = false;
                    device.canChat = true;
                    for (JSONObject m : device.messages) {
                        if (m.optString("messageId").equals(device.ratingFormId)) {
                            m.put("formCommitted", true);
                        }
                    }
                    device.ratingFormId = null;
                    device.messages.add(new JSONObject(in.toString()));
                } else if (!device.canChat && device.needsRating) {
                    reply.put("receipt", receipt(false, NOT_RATED, "please rate the closed work order first"));
                } else {
                    device.messages.add(new JSONObject(in.toString()).put("timestamp", System.currentTimeMillis()));
                }
                return reply;
            case "CHAT_RECORD":
                long before = in.optLong("timestamp");
                List<JSONObject> older = new ArrayList<>();
                for (JSONObject m : device.messages) {
                    if (m.optLong("timestamp") < before) {
                        older.add(m);
                    }
                }
                return reply.put("history", new JSONArray(older.subList(Math.max(0, older.size() - HISTORY_PAGE), older.size())));
            case "STATUS":
            case "WORK_ORDER":
                return reply.put("workOrder", new JSONObject().put("canChat", device.canChat));
            case "RATING_REQUEST":
                if (!device.needsRating) {
                    return reply.put("receipt", receipt(false, EXPIRED, "nothing to rate"));
                }
                if (device.ratingFormId == null || !hasMessage(device, device.ratingFormId)) {
                    JSONObject form = supportMessage("RATING_FORM", "How was our support?");
                    device.ratingFormId = form.getString("messageId");
                    push(device, form);
                }
                return reply.put("ratingMessageId", device.ratingFormId);
            case "FORM_SUBMIT":
                String formId = content == null ? "" : content.optString("messageId");
                for (JSONObject m : device.messages) {
                    if (m.optString("messageId").equals(formId) && "FORM".equals(m.optString("contentType"))) {
                        m.put("formCommitted", true).put("answers", new JSONObject(content.optString("content")));
                        return reply;
                    }
                }
                return reply.put("receipt", receipt(false, EXPIRED, "no such form"));
            case "CHAT_READ_ALL":
                for (JSONObject m : device.messages) {
                    if (!"PLAYER".equals(m.optString("source"))) {
                        m.put("read", true);
                    }
                }
                return reply;
            case "IP_UPLOAD":
                device.ip = content == null ? "" : content.optString("content");
                return reply;
            default:
                return reply;
        }
    }

    private static boolean hasMessage(Device device, String id) {
        for (JSONObject m : device.messages) {
            if (m.optString("messageId").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject receipt(boolean success, int errCode, String errMsg) throws Exception {
        return new JSONObject().put("success", success).put("errCode", errCode).put("errMsg", errMsg);
    }

    JSONObject connectResult() throws Exception {
        JSONArray contents = new JSONArray();
        for (int star = 1; star <= 5; star++) {
            boolean low = star <= 3;
            contents.put(new JSONObject().put("star", star).put("inputLimit", low ? 300 : 100)
                    .put("tagRemark", low ? "What went wrong?" : "What went well?").put("showTagRemark", true)
                    .put("showTags", true).put("inputPrompt", "Tell us more").put("showInput", true)
                    .put("requiredTag", low).put("requiredInput", star == 1)
                    .put("tags", new JSONArray()
                            .put(new JSONObject().put("id", star * 10 + 1).put("name", low ? "Slow" : "Fast"))
                            .put(new JSONObject().put("id", star * 10 + 2).put("name", low ? "Unclear" : "Helpful"))));
        }
        return new JSONObject().put("type", "CONNECT").put("success", true)
                .put("isDomestic", Boolean.getBoolean("aics.domestic"))
                .put("serverTimestamp", System.currentTimeMillis())
                .put("gameName", System.getProperty("aics.gameName", "Minelor Support"))
                .put("projectVar", new JSONObject().put("supportHours", "9-18"))
                .put("evaluationSystem", new JSONObject().put("title", "Rate our support").put("submitBtnText", "Submit")
                        .put("star", new JSONObject().put("defaultStar", 5).put("allowZeroStar", false)
                                .put("oneStarRemark", "Poor").put("fiveStarRemark", "Great"))
                        .put("contents", contents));
    }

    class Socket extends WebSocket {
        private final String deviceId;

        Socket(IHTTPSession handshake, String deviceId) {
            super(handshake);
            this.deviceId = deviceId;
        }

        @Override
        protected void onOpen() {
            Device device = device(deviceId);
            synchronized (device) {
                device.socket = this;
            }
            try {
                send(connectResult().toString());
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            Device device = device(deviceId);
            synchronized (device) {
                if (device.socket == this) {
                    device.socket = null;
                }
            }
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            Device device = device(deviceId);
            try {
                synchronized (device) {
                    JSONObject reply = handle(device, new JSONObject(frame.getTextPayload()));
                    if (reply != null) {
                        send(reply.toString());
                    }
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
