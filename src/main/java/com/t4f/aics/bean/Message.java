/*
 * Builds outgoing frames through static factories. All of them go through create, which puts one
 * fresh random UUID on both the message and its content. Incoming JSON text becomes a Message tree
 * through parseJSON and the nested parsers for content, files and receipt. message2JsonStr writes
 * back the header fields plus content and receipt only. The work order, history, rating id, msg
 * and send status are read from frames or set locally but are not written by it. Equality and
 * hashing rest on messageId alone, so a parsed frame and a built message with the same id are the
 * same message.
 */
package com.t4f.aics.bean;

import com.t4f.aics.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One frame of the chat protocol, both ways. A client message carries a new id; the server's
 * receipt carries the same id back with a receipt and, by type, the history, the work order or the
 * rating message id.
 */
public class Message {
    public enum MessageSource {PLAYER, SUPPORT, SYSTEM}

    public enum MessageType {CHAT, PING, CHAT_READ_ALL, CHAT_RECORD, CHAT_WITHDRAW, FEEDBACK, STATUS, WORK_ORDER,
        RATING_REQUEST, IP_UPLOAD, FORM_SUBMIT}

    public enum MessageContentType {TEXT, IMAGE, VIDEO, FILE, RATING_FORM, RATING_SCORE, FORM, CLIENT_APP_LOG_UPLOAD}

    public enum MessageSendStatus {SENDING, SENT, FAILED}

    /**
     * Null only in a Message made by the bare constructor, such as the one parseJSON returns on
     * failure; every factory sets it, and equals and hashCode depend on it.
     */
    private String messageId;
    /**
     * These three defaults are what a frame keeps when it lacks the matching key, and what the
     * blank failure result of parseJSON carries.
     */
    private MessageType messageType = MessageType.CHAT;
    private MessageSource messageSource = MessageSource.PLAYER;
    private MessageContentType contentType = MessageContentType.TEXT;
    private long timestamp;
    private OriginalMessageContent messageContent;
    private boolean read;
    private boolean formCommitted;
    /**
     * Local state only: null until set, and neither parsed from nor written to JSON.
     */
    private MessageSendStatus sendStatus;
    private MessageReceiptBean messageReceiptBean;
    private WorkOrderInfo workOrderInfo;
    private List<Message> historyMessageList;
    /**
     * ratingMessageId and msg are filled by parse but are not written back by message2JsonStr.
     */
    private String ratingMessageId = "";
    private String msg = "";

    /**
     * The outer id and the content's id start as the same UUID string; createFormSubmitMessage and
     * createMessageWithFile then overwrite one or both.
     */
    private static Message create(MessageType type, MessageContentType contentType, String content) {
        Message message = new Message();
        message.messageId = UUID.randomUUID().toString();
        message.messageType = type;
        message.contentType = contentType;
        message.timestamp = Utils.getRealTimeStamp();
        message.messageContent = new OriginalMessageContent();
        message.messageContent.messageId = message.messageId;
        message.messageContent.content = content;
        return message;
    }

    /**
     * Makes a CHAT message with empty text that holds a single file entry, its seven strings
     * copied from the arguments in order.
     */
    private static Message createWithFile(MessageContentType type, String fileName, String fileSize, String localUrl,
                                          String url, String thumbnailUrl, String urlCn, String thumbnailUrlCn) {
        Message message = create(MessageType.CHAT, type, "");
        OriginalMessageContent.Files file = new OriginalMessageContent.Files();
        file.fileName = fileName;
        file.fileSize = fileSize;
        file.localUrl = localUrl;
        file.url = url;
        file.thumbnailUrl = thumbnailUrl;
        file.urlCn = urlCn;
        file.thumbnailUrlCn = thumbnailUrlCn;
        // files is a final list that starts empty with the content, so this entry is its first and
        // only one.
        message.messageContent.files.add(file);
        return message;
    }

    public static Message createMessageWithText(String text) {
        return create(MessageType.CHAT, MessageContentType.TEXT, text);
    }

    public static Message createMessageWithImage(String fileName, String fileSize, String localUrl, String url,
                                                 String thumbnailUrl, String urlCn, String thumbnailUrlCn) {
        return createWithFile(MessageContentType.IMAGE, fileName, fileSize, localUrl, url, thumbnailUrl, urlCn, thumbnailUrlCn);
    }

    public static Message createMessageWithVideo(String fileName, String fileSize, String localUrl, String url,
                                                 String thumbnailUrl, String urlCn, String thumbnailUrlCn) {
        return createWithFile(MessageContentType.VIDEO, fileName, fileSize, localUrl, url, thumbnailUrl, urlCn, thumbnailUrlCn);
    }

    /** A file message under the given id, such as the log file sent for a log-upload message. */
    public static Message createMessageWithFile(String messageId, String fileName, String fileSize, String url) {
        // localUrl and both thumbnails are empty and urlCn repeats url, so a url "u" fills both
        // url and urlCn with "u".
        Message message = createWithFile(MessageContentType.FILE, fileName, fileSize, "", url, "", url, "");
        // The generated UUID is replaced in both places, so the file message carries the caller's
        // id and equals treats it as the message with that id.
        message.messageId = messageId;
        message.messageContent.messageId = messageId;
        return message;
    }

    public static Message createRatingWithScore(int[] tags, String text, int score) {
        Message message = create(MessageType.CHAT, MessageContentType.RATING_SCORE, text);
        message.messageContent.tags = tags;
        message.messageContent.score = score;
        return message;
    }

    /** The answers to a support form, by field key, under the form message's id in the content. */
    public static Message createFormSubmitMessage(String formMessageId, JSONObject answers) {
        // The answers are stored as JSON text inside content, so {"name":"A"} becomes the string
        // {"name":"A"} rather than a nested object.
        Message message = create(MessageType.FORM_SUBMIT, MessageContentType.FORM, answers.toString());
        // Only the content's id points at the form; the outer id stays the fresh UUID, which is
        // the id a receipt for this submission carries back.
        message.messageContent.messageId = formMessageId;
        return message;
    }

    public static Message createRatingRequestMessage() {
        return create(MessageType.RATING_REQUEST, MessageContentType.TEXT, "");
    }

    public static Message createStatusMessage() {
        return create(MessageType.STATUS, MessageContentType.TEXT, "");
    }

    public static Message createWorkOrderMessage() {
        return create(MessageType.WORK_ORDER, MessageContentType.TEXT, "");
    }

    /** Asks for the stored messages older than the timestamp. */
    public static Message createHistoryMessage(long beforeTimestamp) {
        Message message = create(MessageType.CHAT_RECORD, MessageContentType.TEXT, "");
        // The frame's timestamp carries the cutoff: create's time is replaced, so passing 1000
        // asks for messages older than 1000.
        message.timestamp = beforeTimestamp;
        return message;
    }

    public static Message createChatReadAllMessage() {
        return create(MessageType.CHAT_READ_ALL, MessageContentType.TEXT, "");
    }

    public static Message createPingMessage() {
        return create(MessageType.PING, MessageContentType.TEXT, "");
    }

    public static Message createIpUploadMessage(String ip) {
        return create(MessageType.IP_UPLOAD, MessageContentType.TEXT, ip);
    }

    /** Reads a frame; what it lacks keeps the defaults. */
    public static Message parseJSON(String text) {
        // Any failure, such as malformed JSON, an unknown enum name or a history entry that is not
        // an object, yields a Message with the default type, source and content type and a null id
        // and content.
        try {
            return parse(new JSONObject(text));
        } catch (Exception e) {
            return new Message();
        }
    }

    private static Message parse(JSONObject json) throws Exception {
        Message message = new Message();
        // optString gives an empty string for a missing key, so a parsed message has an empty id
        // rather than null.
        message.messageId = json.optString("messageId");
        // valueOf is case-sensitive and throws on any name outside the enum, which aborts the
        // whole parse through parseJSON's catch; only a missing key falls back to the default
        // name.
        message.messageType = MessageType.valueOf(json.optString("type", "CHAT"));
        message.messageSource = MessageSource.valueOf(json.optString("source", "PLAYER"));
        message.contentType = MessageContentType.valueOf(json.optString("contentType", "TEXT"));
        // A missing timestamp reads as 0, and missing flags read as false.
        message.timestamp = json.optLong("timestamp");
        message.read = json.optBoolean("read");
        message.formCommitted = json.optBoolean("formCommitted");
        message.ratingMessageId = json.optString("ratingMessageId");
        message.msg = json.optString("msg");
        // Without a content object messageContent stays null, so readers of a parsed frame check
        // it before use.
        JSONObject content = json.optJSONObject("content");
        if (content != null) {
            message.messageContent = OriginalMessageContent.parseJSON(content);
        }
        JSONObject receipt = json.optJSONObject("receipt");
        if (receipt != null) {
            message.messageReceiptBean = MessageReceiptBean.parseJSON(receipt);
        }
        JSONObject workOrder = json.optJSONObject("workOrder");
        if (workOrder != null) {
            // Only canChat is read from the work order; any other keys in it are dropped.
            message.workOrderInfo = new WorkOrderInfo();
            message.workOrderInfo.canChat = workOrder.optBoolean("canChat");
        }
        JSONArray history = json.optJSONArray("history");
        if (history != null) {
            message.historyMessageList = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                // Each entry goes through this same method, so nested entries can carry their own
                // receipt or history, and one bad entry fails the whole frame.
                message.historyMessageList.add(parse(history.getJSONObject(i)));
            }
        }
        return message;
    }

    public static String message2JsonStr(Message message) {
        try {
            // The keys match those parse reads, so text written here reads back with the same
            // header fields.
            JSONObject json = new JSONObject()
                    .put("messageId", message.messageId)
                    .put("type", message.messageType.name())
                    .put("source", message.messageSource.name())
                    .put("contentType", message.contentType.name())
                    .put("timestamp", message.timestamp)
                    .put("read", message.read)
                    .put("formCommitted", message.formCommitted);
            // Content and receipt are left out when null, not written as JSON null.
            if (message.messageContent != null) {
                json.put("content", message.messageContent.toJSON());
            }
            if (message.messageReceiptBean != null) {
                json.put("receipt", message.messageReceiptBean.toJSON());
            }
            return json.toString();
        } catch (Exception e) {
            // On failure the frame is an empty object, which parse would read back as a default
            // CHAT message with an empty id.
            return "{}";
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public MessageContentType getContentType() {
        return contentType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public OriginalMessageContent getMessageContent() {
        return messageContent;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isFormCommitted() {
        return formCommitted;
    }

    public void setFormCommitted(boolean formCommitted) {
        this.formCommitted = formCommitted;
    }

    public MessageSendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(MessageSendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public MessageReceiptBean getMessageReceiptBean() {
        return messageReceiptBean;
    }

    public void setMessageReceiptBean(MessageReceiptBean messageReceiptBean) {
        this.messageReceiptBean = messageReceiptBean;
    }

    public WorkOrderInfo getWorkOrderInfo() {
        return workOrderInfo;
    }

    public List<Message> getHistoryMessageList() {
        return historyMessageList;
    }

    public String getRatingMessageId() {
        return ratingMessageId;
    }

    /** The server's message: a failed receipt's error, as the socket service and the server set it. */
    public String getMsg() {
        // With a receipt present its error text wins even when empty, and the frame's own msg is
        // ignored: a receipt errMsg "" with msg "busy" returns "".
        return messageReceiptBean == null ? msg : messageReceiptBean.getErrorMsg();
    }

    /** One message under one id: a message sent under a listed message's id is not listed again. */
    @Override
    public boolean equals(Object other) {
        // A null id makes a message equal only to itself, while two parsed messages that both
        // lacked an id share the empty id and are equal.
        return this == other || other instanceof Message && messageId != null
                && messageId.equals(((Message) other).messageId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal ids give equal hashes, and a null id hashes to 0.
        return messageId == null ? 0 : messageId.hashCode();
    }

    public static class WorkOrderInfo {
        /**
         * Set only by parse from the workOrder object; false by default.
         */
        private boolean canChat;

        public boolean isCanChat() {
            return canChat;
        }
    }

    public static class OriginalMessageContent {
        /**
         * Can differ from the outer id, as in a form submission where it names the form message.
         */
        private String messageId = "";
        private String content = "";
        private final List<Files> files = new ArrayList<>();
        private int[] tags = new int[0];
        private int score;
        /** A form message's fields, each {key, label}. */
        private JSONArray fields = new JSONArray();

        /**
         * Missing keys keep the defaults: empty strings, score 0, no tags, no files and an empty
         * fields array.
         */
        static OriginalMessageContent parseJSON(JSONObject json) {
            OriginalMessageContent content = new OriginalMessageContent();
            content.messageId = json.optString("messageId");
            content.content = json.optString("content");
            content.score = json.optInt("score");
            // fields is replaced only when the key holds an array, so getFields does not return
            // null.
            if (json.optJSONArray("fields") != null) {
                content.fields = json.optJSONArray("fields");
            }
            JSONArray tags = json.optJSONArray("tags");
            if (tags != null) {
                // Tags are copied as ints; optInt turns a non-numeric entry such as true into 0.
                content.tags = new int[tags.length()];
                for (int i = 0; i < tags.length(); i++) {
                    content.tags[i] = tags.optInt(i);
                }
            }
            JSONArray files = json.optJSONArray("files");
            // The null check sits in the loop condition, so a missing files key adds nothing.
            for (int i = 0; files != null && i < files.length(); i++) {
                content.files.add(Files.parseJSON(files.optJSONObject(i)));
            }
            return content;
        }

        /**
         * Every key is written even when empty, so the object always has all six keys.
         */
        JSONObject toJSON() throws Exception {
            JSONArray fileArray = new JSONArray();
            for (Files file : files) {
                fileArray.put(file.toJSON());
            }
            JSONArray tagArray = new JSONArray();
            for (int tag : tags) {
                tagArray.put(tag);
            }
            return new JSONObject().put("messageId", messageId).put("content", content).put("score", score)
                    .put("tags", tagArray).put("files", fileArray).put("fields", fields);
        }

        public String getMessageId() {
            return messageId;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<Files> getFiles() {
            return files;
        }

        public int getScore() {
            return score;
        }

        public JSONArray getFields() {
            return fields;
        }

        /**
         * localUrl is neither read by parseJSON nor written by toJSON, so it stays on the device
         * that built the message.
         */
        public static class Files {
            private String fileName = "";
            private String fileSize = "";
            private String localUrl = "";
            private String url = "";
            private String thumbnailUrl = "";
            private String urlCn = "";
            private String thumbnailUrlCn = "";

            /**
             * A parsed file keeps localUrl at its empty default.
             */
            static Files parseJSON(JSONObject json) {
                Files file = new Files();
                file.fileName = json.optString("fileName");
                file.fileSize = json.optString("fileSize");
                file.url = json.optString("url");
                file.thumbnailUrl = json.optString("thumbnailUrl");
                file.urlCn = json.optString("urlCn");
                file.thumbnailUrlCn = json.optString("thumbnailUrlCn");
                return file;
            }

            JSONObject toJSON() throws Exception {
                return new JSONObject().put("fileName", fileName).put("fileSize", fileSize).put("url", url)
                        .put("thumbnailUrl", thumbnailUrl).put("urlCn", urlCn).put("thumbnailUrlCn", thumbnailUrlCn);
            }

            public String getFileName() {
                return fileName;
            }

            public String getFileSize() {
                return fileSize;
            }

            public String getLocalUrl() {
                return localUrl;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public String getThumbnailUrl() {
                return thumbnailUrl;
            }

            public void setThumbnailUrl(String thumbnailUrl) {
                this.thumbnailUrl = thumbnailUrl;
            }

            public void setUrlCn(String urlCn) {
                this.urlCn = urlCn;
            }

            public void setThumbnailUrlCn(String thumbnailUrlCn) {
                this.thumbnailUrlCn = thumbnailUrlCn;
            }
        }
    }
}
