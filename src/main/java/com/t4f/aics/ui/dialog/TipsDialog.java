/*
 * Inflates the tips layout by resource name in the given style and keeps its title, text and two
 * buttons. The setters can therefore fill them before or after show(). The buttons get no default
 * action, so a listener that should close the dialog must dismiss it itself.
 */
package com.t4f.aics.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.t4f.aics.utils.ResourceUtil;

/** A title, a text and two buttons, each with its own click listener. */
public class TipsDialog extends Dialog {
    private final TextView title;
    private final TextView content;
    private final Button left;
    private final Button right;

    public TipsDialog(Context context) {
        super(context, ResourceUtil.getStyle(context, "BottomDialog"));
        setContentView(ResourceUtil.getLayoutId(context, "t4f_aics_dialog_tips"));
        title = findViewById(ResourceUtil.getId(context, "t4f_aics_tips_title"));
        content = findViewById(ResourceUtil.getId(context, "t4f_aics_tips_content"));
        left = findViewById(ResourceUtil.getId(context, "t4f_aics_tips_left_btn"));
        right = findViewById(ResourceUtil.getId(context, "t4f_aics_tips_right_btn"));
    }

    /**
     * Overrides the window title so the text goes into the layout's own title view instead.
     */
    @Override
    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setContent(String text) {
        content.setText(text);
    }

    public void setLeftButton(String text, View.OnClickListener listener) {
        left.setText(text);
        left.setOnClickListener(listener);
    }

    public void setRightButton(String text, View.OnClickListener listener) {
        right.setText(text);
        right.setOnClickListener(listener);
    }
}
