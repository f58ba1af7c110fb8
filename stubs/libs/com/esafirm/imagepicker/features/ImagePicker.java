/*
 * Stand-in for the image picker library com.esafirm.imagepicker, which no package registry
 * reachable here serves. Written from this app's callers (ChatFragment starts it, ParentActivity
 * reads the result with shouldHandle/getImages).
 */
package com.esafirm.imagepicker.features;

import android.app.Activity;
import android.content.Intent;
import com.esafirm.imagepicker.model.Image;
import java.util.ArrayList;
import java.util.List;

/** Builder that starts ImagePickerActivity; its result comes back under REQUEST_CODE. */
public class ImagePicker {

    public static final int REQUEST_CODE = 553;

    static final String EXTRA_INCLUDE_VIDEO = "com.esafirm.imagepicker.includeVideo";
    static final String EXTRA_FOLDER_MODE = "com.esafirm.imagepicker.folderMode";
    static final String EXTRA_FOLDER_TITLE = "com.esafirm.imagepicker.folderTitle";
    static final String EXTRA_SHOW_CAMERA = "com.esafirm.imagepicker.showCamera";
    static final String EXTRA_THEME = "com.esafirm.imagepicker.theme";
    static final String EXTRA_IMAGES = "com.esafirm.imagepicker.images";

    private final Activity activity;
    private boolean includeVideo = true;
    private boolean folderMode = false;
    private String folderTitle = "Folder";
    private boolean showCamera = true;
    private int theme = 0;

    private ImagePicker(Activity activity) {
        this.activity = activity;
    }

    public static ImagePicker create(Activity activity) {
        return new ImagePicker(activity);
    }

    public ImagePicker includeVideo(boolean includeVideo) {
        this.includeVideo = includeVideo;
        return this;
    }

    /** true: show the albums first; false: one grid of all images. */
    public ImagePicker folderMode(boolean folderMode) {
        this.folderMode = folderMode;
        return this;
    }

    /** The title over the album list. */
    public ImagePicker toolbarFolderTitle(String title) {
        this.folderTitle = title;
        return this;
    }

    /** Offer a camera cell that takes a new photo. */
    public ImagePicker showCamera(boolean showCamera) {
        this.showCamera = showCamera;
        return this;
    }

    /** The theme (style resource) of the picker screen. */
    public ImagePicker theme(int theme) {
        this.theme = theme;
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        intent.putExtra(EXTRA_INCLUDE_VIDEO, includeVideo);
        intent.putExtra(EXTRA_FOLDER_MODE, folderMode);
        intent.putExtra(EXTRA_FOLDER_TITLE, folderTitle);
        intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(EXTRA_THEME, theme);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** Whether this activity result is a picker result with images. */
    public static boolean shouldHandle(int requestCode, int resultCode, Intent data) {
        return requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null;
    }

    public static List<Image> getImages(Intent data) {
        ArrayList<Image> images = data != null ? data.getParcelableArrayListExtra(EXTRA_IMAGES) : null;
        return images != null ? images : new ArrayList<>();
    }
}
