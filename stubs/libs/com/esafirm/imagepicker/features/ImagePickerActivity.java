/*
 * Stand-in for the image picker library com.esafirm.imagepicker, which no package registry
 * reachable here serves. The picking screen is the one of the awesome image picker stand-in
 * (AlbumSelectActivity); this class reads ImagePicker's options and returns model.Image items.
 */
package com.esafirm.imagepicker.features;

import android.content.Intent;
import android.os.Bundle;
import com.esafirm.imagepicker.model.Image;
import in.myinnos.awesomeimagepicker.activities.AlbumSelectActivity;
import java.util.ArrayList;
import java.util.List;

/** Started by ImagePicker.start(); no limit on the number of images. */
public class ImagePickerActivity extends AlbumSelectActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = getIntent().getIntExtra(ImagePicker.EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void readOptions(Intent intent) {
        limit = Integer.MAX_VALUE;
        includeVideo = intent.getBooleanExtra(ImagePicker.EXTRA_INCLUDE_VIDEO, includeVideo);
        folderMode = intent.getBooleanExtra(ImagePicker.EXTRA_FOLDER_MODE, folderMode);
        showCamera = intent.getBooleanExtra(ImagePicker.EXTRA_SHOW_CAMERA, showCamera);
        String title = intent.getStringExtra(ImagePicker.EXTRA_FOLDER_TITLE);
        if (title != null) {
            albumsTitle = title;
        }
    }

    @Override
    protected Intent resultFor(List<String> paths) {
        ArrayList<Image> images = new ArrayList<>();
        for (String p : paths) {
            images.add(new Image(p));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(ImagePicker.EXTRA_IMAGES, images);
        return data;
    }
}
