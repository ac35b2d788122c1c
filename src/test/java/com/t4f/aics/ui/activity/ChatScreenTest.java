/*
 * Tests the support chat screen IMActivity end to end against a ChatServer on loopback. Setup
 * stores 22 old messages for one device and opens the chat through the SDK's start. It waits for
 * the socket and the game name, then builds IMActivity and waits for the history dialog to close.
 * Tests drive views by resource name and read rows back through the list adapter, while agent
 * actions go to the server over HTTP and the server's stored messages are asserted. State is
 * shared through static ConstantUtil fields, and replies come on other threads. Waits therefore go
 * through until and later, which run the main looper and move the clock on.
 */
package com.t4f.aics.ui.activity;

import static com.t4f.aics.ChatServer.later;
import static com.t4f.aics.ChatServer.settle;
import static com.t4f.aics.ChatServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.t4f.aics.ChatServer;
import com.t4f.aics.bean.EvaluationSystemBean;
import com.t4f.aics.bean.Message;
import com.t4f.aics.thirdtool.ratingbar.BaseRatingBar;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.widget.FlowLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {
    /**
     * Every test message is stored under this device id, and chat.server.device(DEVICE) reads them
     * back.
     */
    private static final String DEVICE = "chat-device";
    private ChatServer chat;
    private ActivityController<IMActivity> controller;
    private IMActivity im;
    /**
     * Holds the last count given to the unread listener set in openChat; it stays -1 until the
     * listener is called.
     */
    private int unread = -1;

    /** The game opens the chat through the SDK's start; the history request goes once the socket is up. */
    @Before
    public void openChat() throws Exception {
        chat = new ChatServer();
        // Twenty-two messages are seeded while the first page shows 20 (old 2 to old 21), so a
        // pull-down has exactly two older ones to add.
        for (int i = 0; i < 22; i++) {
            chat.agent("send", "device=" + DEVICE, "old " + i);
        }
        // openChat creates and binds a fresh service only when this is null. Clearing the game
        // name keeps a stale value from satisfying the wait below.
        ConstantUtil.webSocketService = null;
        ConstantUtil.gameNameFromServer = "";
        ConstantUtil.unreadMessageCountListener = count -> unread = count;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The custom params JSON reaches the socket URI percent-encoded, which
        // chatOpensWithHistoryTitleAndInputBar checks.
        Intent chatIntent = ChatServer.openChat(chat.url, game, DEVICE, "{\"vip\":\"1\"}", "", false);
        until("socket", () -> ConstantUtil.webSocketService != null && ConstantUtil.webSocketService.client != null
                && ConstantUtil.webSocketService.client.isOpen() && !ConstantUtil.gameNameFromServer.isEmpty());
        controller = Robolectric.buildActivity(IMActivity.class, chatIntent).setup();
        im = controller.get();
        // A dialog shows right after setup, while history loads. The message argument prints that
        // dialog if the assertion fails.
        assertTrue(String.valueOf(ShadowDialog.getLatestDialog()), ShadowDialog.getLatestDialog().isShowing());
        // Moving the clock 500 ms lets delayed posts run before the wait for the dialog to close
        // and the input bar to show.
        later(500);
        until("history", () -> !ShadowDialog.getLatestDialog().isShowing() && inputBar().getVisibility() == View.VISIBLE);
    }

    @After
    public void close() {
        // Frames wait for the clock from here, so the lifecycle's own looper runs end.
        ShadowChoreographer.setPaused(true);
        // The activity goes through pause, stop and destroy before the service's onDestroy. The
        // service was built by openChat's controller, so the test destroys it directly.
        controller.pause().stop().destroy();
        ConstantUtil.webSocketService.onDestroy();
        chat.server.stop();
    }

    private View view(String name) {
        return im.findViewById(name);
    }

    private View inputBar() {
        return view("t4f_aics_im_message_input_layout");
    }

    private String row(int position) {
        // A null convertView makes the adapter build a fresh row, so reading it doesn't depend on
        // which rows the list has laid out.
        View row = im.messageListView.getAdapter().getView(position, null, im.messageListView);
        String text = ((TextView) row.findViewById(ResourceUtil.getId(im, "t4f_aics_item_text"))).getText().toString();
        TextView status = row.findViewById(ResourceUtil.getId(im, "t4f_aics_item_status"));
        // A visible status is appended in brackets, as in "my gems are gone [Sending…]"; a hidden
        // status gives the text alone.
        return status.getVisibility() == View.VISIBLE ? text + " [" + status.getText() + "]" : text;
    }

    private String lastRow() {
        return row(im.messageListView.getAdapter().getCount() - 1);
    }

    @Test
    public void chatOpensWithHistoryTitleAndInputBar() {
        assertEquals("Minelor Support", ((TextView) view("t4f_aics_title")).getText().toString());
        // Twenty of the 22 seeded messages are shown, so the first row is old 2, not old 0.
        assertEquals(20, im.messageListView.getAdapter().getCount());
        assertEquals("old 2", row(0));
        assertEquals("old 21", lastRow());
        // {"vip":"1" is encoded as %7B%22vip%22%3A%221%22 in the socket's query.
        assertTrue(ConstantUtil.webSocketService.client.getURI().getRawQuery().contains("custom_params=%7B%22vip%22%3A%221%22"));
    }

    @Test
    public void typedTextIsSentAndShowsSendingThenSent() throws Exception {
        EditText input = (EditText) view("t4f_aics_im_message_input");
        View send = view("t4f_aics_im_message_send");
        input.setText("   ");
        // Text that is only spaces counts as empty, so send stays disabled.
        assertFalse(send.isEnabled());
        input.setText("my gems are gone");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("", input.getText().toString());
        // The row shows Sending… at once; the status clears only when the receipt arrives.
        assertEquals("my gems are gone [Sending\u2026]", lastRow());
        until("receipt", () -> lastRow().equals("my gems are gone"));
        // Index 22 is the first message after the 22 seeded ones (0 to 21).
        assertEquals("my gems are gone", chat.server.device(DEVICE).messages.get(22).getJSONObject("content").getString("content"));

        // closeBlocking returns once the socket is closed, so the next send fails and its row ends
        // in [Failed].
        ConstantUtil.webSocketService.client.closeBlocking();
        input.setText("offline");
        send.performClick();
        until("failure", () -> lastRow().equals("offline [Failed]"));
    }

    @Test
    public void agentMessagesAppearAreReadAndWithdrawn() throws Exception {
        JSONObject sent = new JSONObject(chat.agent("send", "device=" + DEVICE, "Please restart the game"));
        until("agent text", () -> lastRow().equals("Please restart the game"));
        // Showing the message marks every stored message read on the server, and the unread
        // listener is told 0.
        until("read all", () -> chat.server.device(DEVICE).messages.stream().allMatch(m -> m.optBoolean("read")));
        assertEquals(0, unread);
        chat.agent("withdraw", "device=" + DEVICE + "&messageId=" + sent.getString("messageId"), "");
        // The withdrawn message leaves the list, so old 21 is last again.
        until("withdraw", () -> lastRow().equals("old 21"));
    }

    @Test
    public void pullingDownAddsOlderHistoryAbove() throws Exception {
        long now = SystemClock.uptimeMillis();
        // The pull is a down touch at y 10 and an up touch at y 600, with the list scrolled to the
        // top.
        im.messageListView.setSelection(0);
        settle();
        im.messageListView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        im.messageListView.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 600, 0));
        until("older history", () -> {
            // Each poll moves the clock 1 s so the refresh's timed steps run; 22 rows means the
            // two older messages were added.
            later(1000);
            return im.messageListView.getAdapter().getCount() == 22;
        });
        assertEquals("old 0", row(0));
        ((EditText) view("t4f_aics_im_message_input")).setText("after the pull");
        view("t4f_aics_im_message_send").performClick();
        until("sent", () -> lastRow().equals("after the pull"));
        // The sent message is appended at the bottom (22 + 1 = 23) and the older rows stay above
        // it.
        assertEquals(23, im.messageListView.getAdapter().getCount());
        assertEquals("old 0", row(0));
    }

    /** The agent closes the work order; the next text asks for a rating, and the tips lead to a new form's sheet. */
    private Dialog closeAndOpenTheRatingSheet() throws Exception {
        // Closing the work order hides the input bar on the next player text and shows a tips
        // dialog.
        chat.agent("close", "device=" + DEVICE, "");
        ((EditText) view("t4f_aics_im_message_input")).setText("still there?");
        view("t4f_aics_im_message_send").performClick();
        int tipsButton = ResourceUtil.getId(im, "t4f_aics_tips_right_btn");
        // The tips button is checked by id because another dialog may still be the latest when the
        // bar hides.
        until("tips dialog", () -> inputBar().getVisibility() == View.INVISIBLE && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(tipsButton) != null);
        Dialog tips = ShadowDialog.getLatestDialog();
        tips.findViewById(tipsButton).performClick();
        // Waits for a dialog other than the tips one; that dialog is the rating sheet.
        until("rating sheet", () -> ShadowDialog.getLatestDialog() != tips && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Please rate our support\nTap to rate", lastRow());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void closedWorkOrderNeedsARatingBeforeChattingAgain() throws Exception {
        Dialog sheet = closeAndOpenTheRatingSheet();

        BaseRatingBar stars = sheet.findViewById(ResourceUtil.getId(im, "t4f_aics_rating_bar"));
        FlowLayout tags = sheet.findViewById(ResourceUtil.getId(im, "t4f_aics_evaluate_tag_flowlayout"));
        Button submit = sheet.findViewById(ResourceUtil.getId(im, "t4f_aics_evaluate_dialog_submit"));
        // At the default rating, the first tag is "Fast" and submit is enabled. Tapping the second
        // star (index 1) gives 2 stars, switches the tags to "Slow" and disables submit until a
        // tag is checked.
        assertEquals("Fast", ((CheckBox) tags.getChildAt(0)).getText().toString());
        assertTrue(submit.isEnabled());
        stars.getChildAt(1).performClick();
        assertEquals(2, (int) stars.getRating());
        assertEquals("Slow", ((CheckBox) tags.getChildAt(0)).getText().toString());
        assertEquals("0/300", ((TextView) sheet.findViewById(ResourceUtil.getId(im, "t4f_aics_evaluate_dialog_word_count"))).getText().toString());
        assertFalse(submit.isEnabled());
        ((CheckBox) tags.getChildAt(1)).setChecked(true);
        assertTrue(submit.isEnabled());
        // With the socket closed, submitting shows a toast and leaves the sheet open. The next
        // wait has no test action, so the service reconnects by itself.
        ConstantUtil.webSocketService.client.closeBlocking();
        submit.performClick();
        until("failure toast", () -> "WebSocket is disconnected".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(sheet.isShowing());
        until("reconnect", () -> ConstantUtil.webSocketService.client.isOpen());
        submit.performClick();
        until("rated", () -> !sheet.isShowing() && inputBar().getVisibility() == View.VISIBLE);
        // Two stars are shown as two filled and three empty star characters.
        assertEquals("\u2605\u2605\u2606\u2606\u2606", lastRow());
        // The form row above the rating row changes to a thank-you text.
        assertEquals("Please rate our support\nThank you for your rating!", row(im.messageListView.getAdapter().getCount() - 2));

        Dialog firstRated = ShadowDialog.getLatestDialog();
        View form = im.messageListView.getAdapter().getView(im.messageListView.getAdapter().getCount() - 2, null, im.messageListView);
        // Tapping a rated form opens a new dialog with the thank-you text instead of the sheet.
        form.findViewById(ResourceUtil.getId(im, "t4f_aics_item_text")).performClick();
        Dialog rated = ShadowDialog.getLatestDialog();
        assertTrue(rated != firstRated && rated.isShowing());
        assertEquals("Thank you for your rating!",
                ((TextView) ((ViewGroup) rated.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // This time the default star has no config; the sheet still takes text.
        ConstantUtil.evaluationSystemBean = EvaluationSystemBean.parseJSON(new JSONObject()
                .put("star", new JSONObject().put("defaultStar", 4)).put("submitBtnText", "Send rating")
                .put("contents", new JSONArray().put(new JSONObject().put("star", 5))));
        // A second close and rating follow; the result row holds four filled stars, then the typed
        // text.
        Dialog second = closeAndOpenTheRatingSheet();
        ((EditText) second.findViewById(ResourceUtil.getId(im, "t4f_aics_evaluate_dialog_edittext"))).setText("kind agent");
        second.findViewById(ResourceUtil.getId(im, "t4f_aics_evaluate_dialog_submit")).performClick();
        until("rated again", () -> !second.isShowing() && inputBar().getVisibility() == View.VISIBLE);
        assertEquals("\u2605\u2605\u2605\u2605\u2606 kind agent", lastRow());
    }

    /** The user picks these files, made in the cache dir, in the system's document picker. */
    private void pick(String[] names, long sparseSize) throws Exception {
        ClipData clip = null;
        // Items are added in the order of the names, and
        // pickedImagesAndVideoAreUploadedAndSentInPickOrder relies on that order.
        for (String name : names) {
            File file = new File(im.getCacheDir(), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (name.endsWith(".png")) {
                    // Names ending in .png get a real 40×30 PNG that can be decoded; other names
                    // get a short text body.
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
                } else {
                    out.write("not really a video".getBytes());
                }
            }
            if (name.startsWith("big")) {
                // setLength grows only files whose names start with "big" to sparseSize, without
                // writing the bytes.
                new RandomAccessFile(file, "rw").setLength(sparseSize);
            }
            ClipData.Item item = new ClipData.Item(Uri.fromFile(file));
            if (clip == null) {
                clip = new ClipData("picked", new String[]{"*/*"}, item);
            } else {
                clip.addItem(item);
            }
        }
        // Tapping pick must start an ACTION_OPEN_DOCUMENT request. The picked files come back as
        // the result's ClipData, as a multi-select would return them.
        view("t4f_aics_im_img_pick").performClick();
        settle();
        ShadowActivity.IntentForResult request = shadowOf(im).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(im).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Taps the last row's link, as the log-upload message shows it. */
    private void tapLastLink() {
        TextView link = im.messageListView.getAdapter().getView(im.messageListView.getAdapter().getCount() - 1, null,
                im.messageListView).findViewById(ResourceUtil.getId(im, "t4f_aics_item_text"));
        Spanned text = (Spanned) link.getText();
        // The first ClickableSpan comes from the message's <a> link, and its onClick is called
        // directly.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);
        settle();
    }

    @Test
    public void oversizedFilesAreRefusedAndFailedUploadsShow() throws Exception {
        // Port 1 on loopback refuses connections, so every upload here fails.
        ConstantUtil.InitParams.aicsUrl = "http://127.0.0.1:1";
        // The 101 MB file is over the 100 MB limit and is refused with a toast. Only small.png
        // becomes a row (20 + 1 = 21), and its upload fails.
        pick(new String[]{"big.mp4", "small.png"}, 101L * 1024 * 1024);
        until("failed upload", () -> lastRow().contains("small.png") && lastRow().endsWith("[Failed]"));
        assertEquals(21, im.messageListView.getAdapter().getCount());
        assertTrue(ShadowToast.showedToast("Files over 100 MB are not sent."));

        File log = new File(im.getCacheDir(), "big.log");
        new RandomAccessFile(log, "rw").setLength(11L * 1024 * 1024);
        ConstantUtil.InitParams.logFilePath = log.getPath();
        chat.agent("send", "device=" + DEVICE + "&contentType=CLIENT_APP_LOG_UPLOAD",
                "<p>Please send your log</p><a href=\"aics://log_upload\">Tap to send</a>");
        until("log request", () -> lastRow().endsWith("Tap to send"));
        // An empty path gives the no-log toast and an 11 MB log gives the over-10 MB toast. A
        // 100-byte log is sent but hits port 1, so a network error toast shows and the link row
        // stays.
        ConstantUtil.InitParams.logFilePath = "";
        tapLastLink();
        assertEquals("There is no log file to send.", ShadowToast.getTextOfLatestToast());
        ConstantUtil.InitParams.logFilePath = log.getPath();
        tapLastLink();
        assertEquals("The log file is over 10 MB and can't be sent.", ShadowToast.getTextOfLatestToast());
        new RandomAccessFile(log, "rw").setLength(100);
        tapLastLink();
        until("network error", () -> "Network error, please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(lastRow().trim().endsWith("Tap to send"));
    }

    @Test
    public void pickedImagesAndVideoAreUploadedAndSentInPickOrder() throws Exception {
        pick(new String[]{"a.png", "b.png", "c.mp4"}, 0);
        // Three bubbles make 20 + 3 = 23 rows, with rows 20, 21 and 22 in pick order.
        until("bubbles", () -> im.messageListView.getAdapter().getCount() == 23);
        // A row without "[" has no status showing, so the upload and send are done.
        until("all sent", () -> !lastRow().contains("[") && !row(21).contains("[") && !row(20).contains("["));
        assertTrue(row(20).contains("a.png"));
        assertTrue(row(21).contains("b.png"));
        assertTrue(lastRow().startsWith("Video") && lastRow().contains("c.mp4") && lastRow().contains("/files/"));
        JSONObject video = chat.server.device(DEVICE).messages.stream()
                .filter(m -> m.optString("contentType").equals("VIDEO")).findFirst().get();
        String url = video.getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url");
        // The video's bytes are uploaded unchanged.
        assertEquals("not really a video", ChatServer.read(new URL(url).openStream()));
        JSONObject image = chat.server.device(DEVICE).messages.stream()
                .filter(m -> m.optString("contentType").equals("IMAGE")).findFirst().get();
        byte[] uploaded = new URL(image.getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url"))
                .openStream().readAllBytes();
        // The bytes 0xFF 0xD8 start a JPEG file, so the PNG was re-encoded before upload.
        assertEquals("compressed to JPEG", 0xFFD8, ((uploaded[0] & 0xFF) << 8) | (uploaded[1] & 0xFF));
    }

    @Test
    public void logUploadLinkSendsTheLogFile() throws Exception {
        File log = new File(im.getCacheDir(), "game.log");
        Files.write(log.toPath(), "E/boot: crash".getBytes());
        ConstantUtil.InitParams.logFilePath = log.getPath();
        chat.agent("send", "device=" + DEVICE + "&contentType=CLIENT_APP_LOG_UPLOAD",
                "<p>Please send your log</p><a href=\"aics://log_upload\">Tap to send</a>");
        until("log request", () -> lastRow().endsWith("Tap to send"));
        int position = im.messageListView.getAdapter().getCount() - 1;
        tapLastLink();
        // The link row's status turns to Sent, and a file row named 42_<digits>.txt is appended
        // after it (position + 2 rows). 42 is the game id that openChat passes.
        until("log sent", () -> row(position).trim().endsWith("Sent"));
        assertEquals(position + 2, im.messageListView.getAdapter().getCount());
        assertTrue(lastRow(), lastRow().trim().matches("42_\\d+\\.txt"));
        // Index 23 is the file message: 22 seeded ones, then the agent's log request at 22.
        JSONObject file = chat.server.device(DEVICE).messages.get(23);
        assertEquals("FILE", file.getString("contentType"));
        String url = file.getJSONObject("content").getJSONArray("files").getJSONObject(0).getString("url");
        assertEquals("E/boot: crash", ChatServer.read(new URL(url).openStream()));

    }

    @Test
    public void pullEvaluationPageToastsWhileOpenAndShowsTheSheetWhenClosed() throws Exception {
        Object socket = ConstantUtil.webSocketService.client;
        Intent pull = ChatServer.openChat(chat.url, im, DEVICE, "{\"vip\":\"1\"}", "", true);
        // Starting with ratingPage true while the socket is open keeps the same client.
        assertSame(socket, ConstantUtil.webSocketService.client);
        ActivityController<IMActivity> open = Robolectric.buildActivity(IMActivity.class, pull).setup();
        later(500);
        // While the work order is open, the rating page only toasts that the rating has expired.
        until("expired toast", () -> "This rating has expired.".equals(ShadowToast.getTextOfLatestToast()));
        open.pause().stop().destroy();

        chat.agent("close", "device=" + DEVICE, "");
        // Once the order is closed, a new screen built from the same intent shows the rating sheet
        // and hides the input bar.
        ActivityController<IMActivity> second = Robolectric.buildActivity(IMActivity.class, pull).setup();
        IMActivity again = second.get();
        later(500);
        until("rating sheet", () -> ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getId(again, "t4f_aics_rating_bar")) != null
                && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, again.findViewById("t4f_aics_im_message_input_layout").getVisibility());
        second.pause().stop().destroy();
    }

    @Test
    public void formFromSupportIsFilledInItsPageAndMarkedSubmitted() throws Exception {
        chat.agent("form", "device=" + DEVICE,
                "{\"title\":\"Missing purchase\",\"fields\":[{\"key\":\"order\",\"label\":\"Order id\"},{\"key\":\"server\",\"label\":\"Server\"}]}");
        until("form message", () -> lastRow().equals("Missing purchase\nTap to fill in"));
        int formRow = im.messageListView.getAdapter().getCount() - 1;
        im.messageListView.getAdapter().getView(formRow, null, im.messageListView)
                .findViewById(ResourceUtil.getId(im, "t4f_aics_item_text")).performClick();
        ShadowActivity.IntentForResult request = shadowOf(im).getNextStartedActivityForResult();
        assertEquals(FormActivity.class.getName(), request.intent.getComponent().getClassName());
        ActivityController<FormActivity> page = Robolectric.buildActivity(FormActivity.class, request.intent).setup();
        FormActivity form = page.get();
        assertEquals("Missing purchase", ((TextView) form.findViewById("t4f_aics_title")).getText().toString());

        chat.agent("send", "device=" + DEVICE, "Take your time");
        // While FormActivity is in front, the agent's message is held in tmpStashMessageList, and
        // the list keeps its row count.
        until("stash", () -> ConstantUtil.tmpStashMessageList.size() == 1);
        assertEquals(formRow + 1, im.messageListView.getAdapter().getCount());

        ViewGroup fields = (ViewGroup) form.findViewById("t4f_aics_form_fields");
        ((EditText) fields.getChildAt(1)).setText("GPA.123");
        ((EditText) fields.getChildAt(3)).setText("EU-2");
        form.findViewById("t4f_aics_form_submit").performClick();
        until("form page closes", form::isFinishing);
        // Index 22 is the form message, the first after the seeded ones, and the server marks it
        // committed with its answers.
        JSONObject stored = chat.server.device(DEVICE).messages.get(22);
        assertTrue(stored.getBoolean("formCommitted"));
        assertEquals("EU-2", stored.getJSONObject("answers").getString("server"));

        // FormActivity's result is handed to IMActivity with receiveResult, the same way
        // permission answers are given.
        shadowOf(im).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        page.pause().stop().destroy();
        assertEquals("Missing purchase\nSubmitted", row(formRow));
        // The form row now reads Submitted, and the stashed message has moved into the list.
        assertEquals("Take your time", lastRow());
        until("read all", () -> chat.server.device(DEVICE).messages.stream().allMatch(m -> m.optBoolean("read")
                || m.optString("source").equals("PLAYER")));
        assertTrue(ConstantUtil.tmpStashMessageList.isEmpty());
    }

    @Test
    public void anotherDevicesStartConnectsAsThatDevice() throws Exception {
        // With a service already running, openChat restarts it with the new device's intent, and
        // the socket reconnects with device_id=other-device.
        Intent other = ChatServer.openChat(chat.url, im, "other-device", null, "", false);
        until("new socket", () -> ConstantUtil.webSocketService.client != null && ConstantUtil.webSocketService.client.isOpen());
        assertTrue(ConstantUtil.webSocketService.client.getURI().getRawQuery().contains("device_id=other-device&"));
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(IMActivity.class, other).setup();
        im = controller.get();
        later(500);
        until("history", () -> inputBar().getVisibility() == View.VISIBLE);
        ((EditText) view("t4f_aics_im_message_input")).setText("from the other device");
        view("t4f_aics_im_message_send").performClick();
        until("sent", () -> lastRow().equals("from the other device"));
        // The other device's one message is stored apart, and DEVICE keeps its 22.
        assertEquals(1, chat.server.device("other-device").messages.size());
        assertEquals(22, chat.server.device(DEVICE).messages.size());
    }

    @Test
    public void backStopsRoutingMessagesToTheChat() {
        // Calling the listener directly with a parsed SUPPORT message puts it in the list.
        // Pressing back then clears the listener and finishes the screen.
        ConstantUtil.getMessageListener.onReceiveMessage(Message.parseJSON(
                "{\"messageId\":\"m1\",\"source\":\"SUPPORT\",\"content\":{\"content\":\"routed here\"}}"));
        settle();
        assertEquals("routed here", lastRow());
        im.onBackPressed();
        assertNull(ConstantUtil.getMessageListener);
        assertTrue(im.isFinishing());
    }
}
