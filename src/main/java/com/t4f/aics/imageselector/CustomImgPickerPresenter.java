package com.t4f.aics.imageselector;

import android.content.Context;

import com.t4f.aics.utils.ResourceUtil;
import com.t4f.aics.utils.Utils;
import com.ypx.imagepicker.data.IPickerPresenter;

/** The SDK's presenter for the image picker: its tips as toasts from string resources. */
public class CustomImgPickerPresenter implements IPickerPresenter {
    @Override
    public void overMaxCountTip(Context context, int maxCount) {
        Utils.showToast(context, context.getString(ResourceUtil.getStringId(context, "t4f_aics_over_max_count"), maxCount));
    }
}
