/*
 * Shows a support form, given as message JSON in the intent, as a label and a text box for each
 * field, and sends the answers over the shared socket. While the page is open it owns the global
 * message listener. The receipt that matches the last submit either closes the page or shows a
 * toast, and chat messages that arrive meanwhile are stashed for the chat.
 */
package com.t4f.aics.ui.activity;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.t4f.aics.bean.Message;
import com.t4f.aics.utils.ConstantUtil;
import com.t4f.aics.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The page of a form message from support: a text box for each of its fields and a submit button.
 * While it is open, chat messages are stashed for the chat; a successful submit records the form's
 * id and returns RESULT_OK.
 */
public class FormActivity extends BaseActivity {
    public static final String EXTRA_FORM_MESSAGE = "form_message";

    private Message form;
    /**
     * Id of the most recent submit message; it is null until the first tap, so no incoming message
     * can match it before then.
     */
    private String submitId;

    @Override
    protected String getViewName() {
        return "t4f_aics_activity_form";
    }

    @Override
    protected void initView() {
        form = Message.parseJSON(getIntent().getStringExtra(EXTRA_FORM_MESSAGE));
        ((TextView) findViewById("t4f_aics_title")).setText(form.getMessageContent().getContent());
        LinearLayout fieldsLayout = (LinearLayout) findViewById("t4f_aics_form_fields");
        JSONArray fields = form.getMessageContent().getFields();
        for (int i = 0; i < fields.length(); i++) {
            TextView label = new TextView(this);
            label.setText(fields.optJSONObject(i).optString("label"));
            EditText input = new EditText(this);
            // Each field's key rides on its text box as the tag, and submit later uses it as the
            // answer's name.
            input.setTag(fields.optJSONObject(i).optString("key"));
            fieldsLayout.addView(label);
            fieldsLayout.addView(input);
        }
        // Replaces the global listener, so while this page is open every incoming message reaches
        // onMessage on the UI thread.
        ConstantUtil.getMessageListener = message -> runOnUiThread(() -> onMessage(message));
        Button submit = (Button) findViewById("t4f_aics_form_submit");
        submit.setOnClickListener(v -> {
            JSONObject answers = new JSONObject();
            try {
                // Walks the layout's children and skips the plain label views, so answers follow
                // the field order; a repeated key keeps the last box's text.
                for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
                    if (fieldsLayout.getChildAt(i) instanceof EditText) {
                        EditText input = (EditText) fieldsLayout.getChildAt(i);
                        answers.put((String) input.getTag(), input.getText().toString().trim());
                    }
                }
            } catch (Exception ignored) {
            }
            Message message = Message.createFormSubmitMessage(form.getMessageId(), answers);
            submitId = message.getMessageId();
            // With no bound socket service nothing is sent, and the page simply stays open.
            if (ConstantUtil.webSocketService != null) {
                ConstantUtil.webSocketService.sendMsg(Message.message2JsonStr(message));
            }
        });
        hideLoading();
    }

    private void onMessage(Message message) {
        if (message.getMessageId().equals(submitId)) {
            if (message.getMessageReceiptBean() != null && message.getMessageReceiptBean().isSuccess()) {
                ConstantUtil.tmpStashFormMessageId = form.getMessageId();
                setResult(RESULT_OK, new Intent());
                finish();
            } else if (message.getMessageReceiptBean() != null) {
                Utils.showToast(this, message.getMessageReceiptBean().getErrorMsg());
            }
        } else if (message.getMessageType() == Message.MessageType.CHAT) {
            ConstantUtil.tmpStashMessageList.add(message);
        }
    }
}
