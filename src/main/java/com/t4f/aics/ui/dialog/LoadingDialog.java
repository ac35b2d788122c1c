/*
 * Shows a lone progress spinner; because it can't be cancelled, only a dismiss() call closes it.
 */
package com.t4f.aics.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A spinner that back can't close. */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context) {
        super(context);
        setContentView(new ProgressBar(context));
        setCancelable(false);
    }
}
