package com.ypx.imagepicker.bean;

/** Replacement for the image picker library's errors. */
public enum PickerError {
    CANCEL, NO_ACTIVITY, COPY_FAILED
}
