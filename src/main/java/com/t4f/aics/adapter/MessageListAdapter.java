/*
 * Binds chat messages to list rows. getView inflates or reuses one row layout and finds its views
 * by resource name through ResourceUtil. It sets alignment and bubble colour from the source,
 * fills text and image by content type, then shows the send status. Taps call back into IMActivity
 * for the rating sheet and log upload, so the activity must be an IMActivity when such rows
 * appear. Unsubmitted forms open FormActivity with the request code given at construction. Images
 * load from a local file directly or from the network on ThreadPoolUtils, and the view's tag
 * guards reused rows.
 */
package com.t4f.aics.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t4f.aics.bean.Message;
import com.t4f.aics.ui.activity.FormActivity;
import com.t4f.aics.ui.activity.IMActivity;
import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.ThreadPoolUtils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * The chat's rows: the player's messages on the right, support's on the left and the system's in
 * the middle, each shown by its content type, with the player's send status under it.
 */
public class MessageListAdapter extends BaseAdapter {
    /**
     * The href that html() turns into an in-app click handler instead of a browser link.
     */
    private static final String LOG_UPLOAD_LINK = "aics://log_upload";
    private final Activity activity;
    private final int requestCode;
    /**
     * Not final, because setData swaps in the caller's list. addHistoryData adds to whichever list
     * is current, so that list must accept additions.
     */
    private List<Message> data;

    public MessageListAdapter(Activity activity, List<Message> data, int requestCode) {
        this.activity = activity;
        this.data = data;
        this.requestCode = requestCode;
    }

    /** Shows the given list itself, so that what is added to either stays in both. */
    public void setData(List<Message> messages) {
        data = messages;
        notifyDataSetChanged();
    }

    /** Puts older messages before those shown. */
    public void addHistoryData(List<Message> history) {
        // Inserting at index 0 keeps the history in its own order ahead of the shown messages:
        // shown [c, d] plus history [a, b] gives [a, b, c, d].
        data.addAll(0, history);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Message getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so every id shifts when history is prepended.
        return position;
    }

    /**
     * Resolves a string resource by its name at run time, the same way the layout and view ids are
     * found.
     */
    private String text(String name) {
        return activity.getString(ResourceUtil.getStringId(activity, name));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates the shared item layout only when the list has no recycled row to hand back.
        View view = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(ResourceUtil.getLayoutId(activity, "t4f_aics_item_message"), parent, false);
        Message message = getItem(position);
        LinearLayout root = view.findViewById(ResourceUtil.getId(activity, "t4f_aics_item_root"));
        TextView textView = view.findViewById(ResourceUtil.getId(activity, "t4f_aics_item_text"));
        ImageView imageView = view.findViewById(ResourceUtil.getId(activity, "t4f_aics_item_image"));
        TextView status = view.findViewById(ResourceUtil.getId(activity, "t4f_aics_item_status"));

        Message.MessageSource source = message.getMessageSource();
        // Any source other than PLAYER or SUPPORT is centred. Only PLAYER gets the player bubble
        // colour; every other source uses the support colour.
        root.setGravity(source == Message.MessageSource.PLAYER ? Gravity.END
                : source == Message.MessageSource.SUPPORT ? Gravity.START : Gravity.CENTER_HORIZONTAL);
        textView.setBackgroundColor(activity.getResources().getColor(ResourceUtil.get(activity,
                source == Message.MessageSource.PLAYER ? "t4f_aics_player_bubble" : "t4f_aics_support_bubble", "color"), null));
        // A reused row keeps what its previous message set, so the listener, movement method,
        // image and tag are cleared before the type-specific code sets its own.
        textView.setOnClickListener(null);
        textView.setMovementMethod(null);
        imageView.setVisibility(View.GONE);
        imageView.setTag(null);

        Message.OriginalMessageContent content = message.getMessageContent();
        String body = content == null ? "" : content.getContent();
        // Only the first attached file is shown. The IMAGE, VIDEO and FILE cases use it and expect
        // content with at least one file.
        Message.OriginalMessageContent.Files file = content == null || content.getFiles().isEmpty() ? null : content.getFiles().get(0);
        switch (message.getContentType()) {
            case IMAGE:
                textView.setText(text("t4f_aics_image") + " " + file.getFileName());
                showImage(imageView, file);
                break;
            case VIDEO:
                textView.setText(text("t4f_aics_video") + " " + file.getFileName() + "\n"
                        + (TextUtils.isEmpty(file.getUrl()) ? file.getLocalUrl() : file.getUrl()));
                break;
            case FILE:
                // The file is shown as an HTML link with its size after it, and LinkMovementMethod
                // makes the link tappable.
                textView.setText(Html.fromHtml("<a href=\"" + file.getUrl() + "\">" + file.getFileName() + "</a> "
                        + file.getFileSize(), Html.FROM_HTML_MODE_LEGACY));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
            case RATING_SCORE:
                StringBuilder stars = new StringBuilder();
                // One filled star for each point of the score, out of five: score 3 gives three
                // filled and two empty. A score above 5 shows five filled, and 0 or below shows
                // none.
                for (int i = 0; i < 5; i++) {
                    stars.append(i < content.getScore() ? '\u2605' : '\u2606');
                }
                textView.setText(TextUtils.isEmpty(body) ? stars : stars + " " + body);
                break;
            case RATING_FORM:
                textView.setText(text("t4f_aics_rating_form") + "\n"
                        + text(message.isFormCommitted() ? "t4f_aics_rated" : "t4f_aics_rating_form_tap"));
                // The tap opens the rating sheet in both states; only the label below the title
                // tells a rated form from an unrated one.
                textView.setOnClickListener(v -> ((IMActivity) activity).showBottomDialog(message));
                break;
            case FORM:
                textView.setText(body + "\n" + text(message.isFormCommitted() ? "t4f_aics_form_submitted" : "t4f_aics_form_tap"));
                // Only an unsubmitted form is tappable. The message travels to FormActivity as
                // JSON, and the result returns to the activity under requestCode.
                if (!message.isFormCommitted()) {
                    textView.setOnClickListener(v -> activity.startActivityForResult(new Intent(activity, FormActivity.class)
                            .putExtra(FormActivity.EXTRA_FORM_MESSAGE, Message.message2JsonStr(message)), requestCode));
                }
                break;
            default:
                // Plain text and every type not listed above are parsed as HTML, so tags in the
                // body render and links become tappable.
                textView.setText(html(body, message));
                textView.setMovementMethod(LinkMovementMethod.getInstance());
                break;
        }

        Message.MessageSendStatus sendStatus = message.getSendStatus();
        // The status shows only on the player's own messages while sending or after a failure.
        // Every other case hides it, which also clears a status left on a reused row.
        if (source == Message.MessageSource.PLAYER && sendStatus == Message.MessageSendStatus.SENDING) {
            status.setText(text("t4f_aics_sending"));
            status.setVisibility(View.VISIBLE);
        } else if (source == Message.MessageSource.PLAYER && sendStatus == Message.MessageSendStatus.FAILED) {
            status.setText(text("t4f_aics_send_failed"));
            status.setVisibility(View.VISIBLE);
        } else {
            status.setVisibility(View.GONE);
        }
        return view;
    }

    /** HTML text with its links clickable; the log-upload link sends the log file. */
    private CharSequence html(String body, Message message) {
        // Copies the parsed HTML into a SpannableString so that its spans can be replaced.
        SpannableString spanned = new SpannableString(Html.fromHtml(body, Html.FROM_HTML_MODE_LEGACY));
        for (URLSpan span : spanned.getSpans(0, spanned.length(), URLSpan.class)) {
            if (LOG_UPLOAD_LINK.equals(span.getURL())) {
                int start = spanned.getSpanStart(span), end = spanned.getSpanEnd(span);
                spanned.removeSpan(span);
                spanned.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        ((IMActivity) activity).uploadClientLogFile(message);
                    }
                }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spanned;
    }

    /** From the local file until it is uploaded, then from its URL. */
    private void showImage(ImageView imageView, Message.OriginalMessageContent.Files file) {
        imageView.setVisibility(View.VISIBLE);
        // Clears the previous bitmap at once, so a reused row doesn't show the old image while the
        // new one loads.
        imageView.setImageDrawable(null);
        String local = file.getLocalUrl();
        if (!TextUtils.isEmpty(local) && new File(local).exists()) {
            // A local file is decoded on the calling thread; nothing is fetched from the network.
            imageView.setImageBitmap(BitmapFactory.decodeFile(local));
            return;
        }
        // The thumbnail is preferred over the full URL when both exist.
        String url = TextUtils.isEmpty(file.getThumbnailUrl()) ? file.getUrl() : file.getThumbnailUrl();
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The tag records which URL this view is waiting for, and getView resets it to null
        // whenever the row is rebound.
        imageView.setTag(url);
        ThreadPoolUtils.getInstance().execute(() -> {
            try (InputStream in = new URL(url).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                activity.runOnUiThread(() -> {
                    // Checked on the UI thread, so a download that finishes after the row was
                    // reused for another message is dropped.
                    if (url.equals(imageView.getTag())) {
                        imageView.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {
            }
        });
    }
}
