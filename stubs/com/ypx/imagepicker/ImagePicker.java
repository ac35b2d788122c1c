/*
 * Picking runs through a fragment with no view: pick() adds it, and its onCreate opens the system
 * document picker with the chosen MIME types, allowing several picks only when the max count is
 * above one. onActivityResult removes the fragment, collects URIs from the clip data or the single
 * data URI, and cuts them to the max count after showing the presenter's tip, since the system
 * picker does not enforce that count. Each URI is copied into cache/picked under a
 * nanoTime-prefixed, sanitized display name. The listener then gets the items, or CANCEL,
 * NO_ACTIVITY or COPY_FAILED. A fragment recreated without its picker removes itself and never
 * calls the listener.
 */
package com.ypx.imagepicker;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.ypx.imagepicker.bean.ImageItem;
import com.ypx.imagepicker.bean.MimeType;
import com.ypx.imagepicker.bean.PickerError;
import com.ypx.imagepicker.data.IPickerPresenter;
import com.ypx.imagepicker.data.OnImagePickCompleteListener2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Replacement for the image picker library (not served by any registry here): the user picks up to
 * the max count from the system's document picker, each pick is copied to a local file, and the
 * items are reported. Settings this replacement has no screen for are accepted and left unused.
 */
public class ImagePicker {
    public static MultiPicker withMulti(IPickerPresenter presenter) {
        return new MultiPicker(presenter);
    }

    public static class MultiPicker {
        private final IPickerPresenter presenter;
        private int maxCount = 9;
        private String[] mimeTypes = {"image/*", "video/*"};

        MultiPicker(IPickerPresenter presenter) {
            this.presenter = presenter;
        }

        public MultiPicker setMaxCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public MultiPicker mimeTypes(Set<MimeType> types) {
            List<String> list = new ArrayList<>();
            for (MimeType type : types) {
                list.add(type.mimeType);
            }
            mimeTypes = list.toArray(new String[0]);
            return this;
        }

        public MultiPicker setLanguageInGame(String language) { return this; }

        public MultiPicker setColumnCount(int count) { return this; }

        public MultiPicker setLandscapeOrientation(boolean landscape) { return this; }

        public MultiPicker setOriginal(boolean original) { return this; }

        public MultiPicker setSelectMode(int mode) { return this; }

        public MultiPicker setDefaultOriginal(boolean original) { return this; }

        public MultiPicker setPreviewVideo(boolean preview) { return this; }

        public MultiPicker showCamera(boolean show) { return this; }

        public MultiPicker showCameraOnlyInAllMediaSet(boolean show) { return this; }

        public MultiPicker setPreview(boolean preview) { return this; }

        public MultiPicker setVideoSinglePick(boolean single) { return this; }

        public MultiPicker setSinglePickWithAutoComplete(boolean auto) { return this; }

        public MultiPicker setSinglePickImageOrVideoType(boolean single) { return this; }

        public MultiPicker setSingleCropCutNeedTop(boolean top) { return this; }

        public void pick(Activity activity, OnImagePickCompleteListener2 listener) {
            if (activity == null || activity.isFinishing()) {
                listener.onPickFailed(PickerError.NO_ACTIVITY);
                return;
            }
            PickFragment fragment = new PickFragment();
            fragment.picker = this;
            fragment.listener = listener;
            activity.getFragmentManager().beginTransaction().add(fragment, "ImagePicker").commitAllowingStateLoss();
        }
    }

    public static class PickFragment extends Fragment {
        private static final int REQUEST_CODE = 0x1d5;
        MultiPicker picker;
        OnImagePickCompleteListener2 listener;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (picker == null) {
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("*/*").putExtra(Intent.EXTRA_MIME_TYPES, picker.mimeTypes)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, picker.maxCount > 1);
            startActivityForResult(intent, REQUEST_CODE);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_CODE) {
                return;
            }
            Activity activity = getActivity();
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (resultCode != Activity.RESULT_OK || data == null) {
                listener.onPickFailed(PickerError.CANCEL);
                return;
            }
            List<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.size() > picker.maxCount) {
                picker.presenter.overMaxCountTip(activity, picker.maxCount);
                uris = uris.subList(0, picker.maxCount);
            }
            ArrayList<ImageItem> items = new ArrayList<>();
            try {
                File dir = new File(activity.getCacheDir(), "picked");
                dir.mkdirs();
                for (Uri uri : uris) {
                    File out = new File(dir, System.nanoTime() + "_" + displayName(activity, uri));
                    try (InputStream in = activity.getContentResolver().openInputStream(uri);
                         FileOutputStream os = new FileOutputStream(out)) {
                        in.transferTo(os);
                    }
                    String type = activity.getContentResolver().getType(uri);
                    if (type == null) {
                        type = URLConnection.guessContentTypeFromName(out.getName());
                    }
                    items.add(new ImageItem(out.getPath(), type != null && type.startsWith("video/")));
                }
            } catch (Exception e) {
                listener.onPickFailed(PickerError.COPY_FAILED);
                return;
            }
            listener.onImagePickComplete(items);
        }

        private static String displayName(Activity activity, Uri uri) {
            try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0).replaceAll("[^A-Za-z0-9._-]", "_");
                }
            } catch (Exception ignored) {
            }
            String last = uri.getLastPathSegment();
            return last == null ? "file" : last.replaceAll("[^A-Za-z0-9._-]", "_");
        }
    }
}
