package com.ypx.imagepicker.bean;

/** Replacement for the image picker library's item: a picked file, copied to a local path. */
public class ImageItem {
    private final String path;
    private final boolean video;

    public ImageItem(String path, boolean video) {
        this.path = path;
        this.video = video;
    }

    public String getPath() {
        return path;
    }

    public boolean isVideo() {
        return video;
    }
}
