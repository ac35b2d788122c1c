package com.ypx.imagepicker.data;

import android.content.Context;

/** Replacement for the image picker library's presenter: the app's tips to the user. */
public interface IPickerPresenter {
    void overMaxCountTip(Context context, int maxCount);
}
