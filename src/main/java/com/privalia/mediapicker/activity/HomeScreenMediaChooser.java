package com.privalia.mediapicker.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import com.privalia.mediapicker.MediaChooser;
import com.privalia.mediapicker.Utilities.MediaChooserConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Picks pictures (and videos, unless MediaChooser.showOnlyImageTab was called) through the
 * system picker, copies them into the app's cache so they can be sent as files, and broadcasts
 * their paths (MediaChooser.IMAGE_SELECTED_ACTION). It has no screen of its own.
 */
public class HomeScreenMediaChooser extends Activity {

    private static final int REQUEST_PICK = 1;
    private static final String EXTRA_SINGLE = "com.privalia.mediapicker.single";

    /** Opens the chooser; with singleSelection only one file can be picked. */
    public static void startMediaChooser(Activity activity, boolean singleSelection) {
        Intent intent = new Intent(activity, HomeScreenMediaChooser.class);
        intent.putExtra(EXTRA_SINGLE, singleSelection);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return;

        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType("image/*");
        if (MediaChooser.isVideoShown()) pick.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !getIntent().getBooleanExtra(EXTRA_SINGLE, false));

        Intent chooser = Intent.createChooser(pick, null);
        if (MediaChooser.isCameraVideoShown())
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_VIDEO_CAPTURE)});
        startActivityForResult(chooser, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK && resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            ClipData clip = data.getClipData();
            if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());

            ArrayList<String> files = new ArrayList<>();
            for (Uri uri : uris) {
                String path = copyToCache(uri);
                if (path != null) files.add(path);
            }
            MediaChooserConstants.SELECTED_MEDIA_COUNT += files.size();
            if (!files.isEmpty()) {
                Intent result = new Intent(MediaChooser.IMAGE_SELECTED_ACTION);
                result.setPackage(getPackageName());
                result.putStringArrayListExtra(MediaChooser.EXTRA_FILES, files);
                sendBroadcast(result);
            }
        }
        finish();
    }

    /** The file behind a picked item, as a path of a copy in the cache; null when unreadable. */
    private String copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String name = "media_" + System.currentTimeMillis();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) name = cursor.getString(0);
        } catch (Exception ignored) {
            // the name is only cosmetic
        }
        File dir = new File(getCacheDir(), "mediachooser");
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File file;
        try {
            file = File.createTempFile("media", "_" + new File(name).getName(), dir);
        } catch (Exception e) {
            return null;
        }
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
