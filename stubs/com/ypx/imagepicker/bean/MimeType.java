package com.ypx.imagepicker.bean;

/** Replacement for the image picker library's mime types: the ones the chat asks for. */
public enum MimeType {
    JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), BMP("image/bmp"), WEBP("image/webp"),
    MPEG("video/mpeg"), MP4("video/mp4"), AVI("video/avi"), MKV("video/x-matroska"), WEBM("video/webm"),
    TS("video/mp2ts"), QUICKTIME("video/quicktime"), THREEGPP("video/3gpp");

    public final String mimeType;

    MimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
