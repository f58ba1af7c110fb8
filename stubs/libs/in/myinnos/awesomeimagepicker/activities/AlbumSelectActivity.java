/*
 * Stand-in for the awesome image picker library (in.myinnos.awesomeimagepicker), which no package
 * registry reachable here serves. Written from this app's callers: they start this activity with
 * the int extra "limit" and read back the extra "images", an ArrayList of models.Image.
 */
package in.myinnos.awesomeimagepicker.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.util.Size;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import in.myinnos.awesomeimagepicker.models.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lists the device's images (MediaStore) by album; a tap on an album shows its images, taps select
 * up to "limit" of them, and Done returns them. Back from an album returns to the album list.
 */
public class AlbumSelectActivity extends Activity {

    /** In: the most images that can be picked (int). */
    public static final String EXTRA_LIMIT = "limit";
    /** Out: the picked images, ArrayList of models.Image. */
    public static final String EXTRA_IMAGES = "images";

    private static final int DEFAULT_LIMIT = 10;
    private static final int REQUEST_PERMISSION = 1;
    private static final int REQUEST_CAMERA = 2;

    /** Options; subclasses set them from their own extras in readOptions. */
    protected int limit = DEFAULT_LIMIT;
    protected boolean folderMode = true;
    protected boolean includeVideo = false;
    protected boolean showCamera = false;
    protected String albumsTitle = "Select album";

    /** One image or video of the MediaStore. */
    private static final class Media {
        final long id;
        final String path;
        final String album;
        final Uri uri;
        final boolean video;
        final long added;

        Media(long id, String path, String album, Uri uri, boolean video, long added) {
            this.id = id;
            this.path = path;
            this.album = album;
            this.uri = uri;
            this.video = video;
            this.added = added;
        }
    }

    private final Map<String, List<Media>> albums = new LinkedHashMap<>();
    private final List<Media> all = new ArrayList<>();
    private final List<Media> selected = new ArrayList<>();
    /** The images shown, or null while the album list is shown. */
    private List<Media> shown;
    private final ExecutorService loader = Executors.newFixedThreadPool(2);
    private final LruCache<Long, Bitmap> thumbs = new LruCache<Long, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(Long key, Bitmap value) {
            return value.getByteCount();
        }
    };
    private TextView title;
    private GridView grid;
    private Button done;
    private final GridAdapter adapter = new GridAdapter();
    private Uri cameraUri;

    /** Reads the options from the starting intent. */
    protected void readOptions(Intent intent) {
        limit = Math.max(1, intent.getIntExtra(EXTRA_LIMIT, DEFAULT_LIMIT));
    }

    /** The result intent for the picked files, in the order they were picked. */
    protected Intent resultFor(List<String> paths) {
        ArrayList<Image> images = new ArrayList<>();
        for (String p : paths) {
            images.add(new Image(p));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_IMAGES, images);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readOptions(getIntent());
        int pad = dp(12);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        grid = new GridView(this);
        grid.setHorizontalSpacing(dp(2));
        grid.setVerticalSpacing(dp(2));
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> onCellClicked(position));
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        done = new Button(this);
        done.setOnClickListener(v -> finishWithSelection());
        root.addView(done, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        showAlbums();

        String[] needed = neededPermissions();
        if (hasAll(needed)) {
            load();
        } else {
            requestPermissions(needed, REQUEST_PERMISSION);
        }
    }

    @Override
    protected void onDestroy() {
        loader.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (shown != null && folderMode) {
            showAlbums();
        } else {
            super.onBackPressed();
        }
    }

    private String[] neededPermissions() {
        if (Build.VERSION.SDK_INT >= 33) {
            return includeVideo
                    ? new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO}
                    : new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    private boolean hasAll(String[] permissions) {
        for (String p : permissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        if (hasAll(neededPermissions())) {
            load();
        } else {
            Toast.makeText(this, "No permission to read the photos", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    // ---- MediaStore ----

    private void load() {
        loader.execute(() -> {
            List<Media> found = new ArrayList<>();
            query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, found);
            if (includeVideo) {
                query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, found);
            }
            Collections.sort(found, (a, b) -> Long.compare(b.added, a.added));
            runOnUiThread(() -> {
                all.clear();
                all.addAll(found);
                albums.clear();
                for (Media m : found) {
                    List<Media> list = albums.get(m.album);
                    if (list == null) {
                        list = new ArrayList<>();
                        albums.put(m.album, list);
                    }
                    list.add(m);
                }
                if (folderMode) {
                    showAlbums();
                } else {
                    showImages(all, albumsTitle);
                }
            });
        });
    }

    private void query(Uri collection, boolean video, List<Media> out) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA,
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DATE_ADDED};
        try (Cursor c = getContentResolver().query(collection, projection, null, null, null)) {
            if (c == null) {
                return;
            }
            while (c.moveToNext()) {
                String path = c.getString(1);
                if (path == null) {
                    continue;
                }
                String album = c.getString(2);
                long id = c.getLong(0);
                out.add(new Media(id, path, album != null ? album : "Other", ContentUris.withAppendedId(collection, id),
                        video, c.getLong(3)));
            }
        } catch (RuntimeException e) {
            runOnUiThread(() -> Toast.makeText(this, "Cannot read the photos", Toast.LENGTH_SHORT).show());
        }
    }

    // ---- screens ----

    private void showAlbums() {
        shown = folderMode ? null : all;
        title.setText(albumsTitle);
        grid.setNumColumns(folderMode ? 2 : 3);
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void showImages(List<Media> media, String name) {
        shown = media;
        title.setText(name);
        grid.setNumColumns(3);
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        done.setText(limit == Integer.MAX_VALUE ? "Done (" + selected.size() + ")"
                : "Done (" + selected.size() + "/" + limit + ")");
        done.setEnabled(!selected.isEmpty());
    }

    private boolean cameraCell() {
        return showCamera && shown != null;
    }

    private void onCellClicked(int position) {
        if (shown == null) {
            String name = new ArrayList<>(albums.keySet()).get(position);
            showImages(albums.get(name), name);
            return;
        }
        if (cameraCell()) {
            if (position == 0) {
                openCamera();
                return;
            }
            position--;
        }
        Media m = shown.get(position);
        if (selected.contains(m)) {
            selected.remove(m);
        } else if (selected.size() >= limit) {
            Toast.makeText(this, "You can pick up to " + limit, Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(m);
        }
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void finishWithSelection() {
        List<String> paths = new ArrayList<>();
        for (Media m : selected) {
            paths.add(m.path);
        }
        setResult(RESULT_OK, resultFor(paths));
        finish();
    }

    // ---- camera ----

    private void openCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        try {
            cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            startActivityForResult(capture, REQUEST_CAMERA);
        } catch (RuntimeException e) {
            Toast.makeText(this, "No camera available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA || cameraUri == null) {
            return;
        }
        ContentResolver resolver = getContentResolver();
        String path = null;
        if (resultCode == RESULT_OK) {
            try (Cursor c = resolver.query(cameraUri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    path = c.getString(0);
                }
            }
        }
        if (path == null) {
            resolver.delete(cameraUri, null, null);
            return;
        }
        List<String> paths = new ArrayList<>();
        paths.add(path);
        setResult(RESULT_OK, resultFor(paths));
        finish();
    }

    // ---- grid ----

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Bitmap thumbnail(Media m, int size) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                return getContentResolver().loadThumbnail(m.uri, new Size(size, size), null);
            }
            if (m.video) {
                return MediaStore.Video.Thumbnails.getThumbnail(getContentResolver(), m.id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(m.path, o);
            o.inSampleSize = 1;
            while (o.outWidth / (o.inSampleSize * 2) >= size && o.outHeight / (o.inSampleSize * 2) >= size) {
                o.inSampleSize *= 2;
            }
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(m.path, o);
        } catch (Exception e) {
            return null;
        }
    }

    private void bindThumb(ImageView view, Media m, int size) {
        view.setTag(m);
        Bitmap cached = thumbs.get(m.id);
        view.setImageBitmap(cached);
        if (cached != null || loader.isShutdown()) {
            return;
        }
        loader.execute(() -> {
            Bitmap b = thumbnail(m, size);
            if (b == null) {
                return;
            }
            runOnUiThread(() -> {
                thumbs.put(m.id, b);
                if (view.getTag() == m) {
                    view.setImageBitmap(b);
                }
            });
        });
    }

    private final class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (shown == null) {
                return albums.size();
            }
            return shown.size() + (cameraCell() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int columns = shown == null && folderMode ? 2 : 3;
            int size = Math.max(1, parent.getWidth() / columns);
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null) {
                cell = new FrameLayout(AlbumSelectActivity.this);
                ImageView image = new ImageView(AlbumSelectActivity.this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                image.setBackgroundColor(Color.LTGRAY);
                cell.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                TextView label = new TextView(AlbumSelectActivity.this);
                label.setTextColor(Color.WHITE);
                label.setBackgroundColor(0x88000000);
                label.setPadding(dp(6), dp(4), dp(6), dp(4));
                cell.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            ImageView image = (ImageView) cell.getChildAt(0);
            TextView label = (TextView) cell.getChildAt(1);
            image.setAlpha(1f);
            if (shown == null) {
                String name = new ArrayList<>(albums.keySet()).get(position);
                List<Media> media = albums.get(name);
                bindThumb(image, media.get(0), size);
                label.setText(name + " (" + media.size() + ")");
                label.setVisibility(View.VISIBLE);
                return cell;
            }
            if (cameraCell()) {
                if (position == 0) {
                    image.setTag(null);
                    image.setImageBitmap(null);
                    label.setText("Camera");
                    label.setVisibility(View.VISIBLE);
                    return cell;
                }
                position--;
            }
            Media m = shown.get(position);
            bindThumb(image, m, size);
            int index = selected.indexOf(m);
            if (index >= 0) {
                image.setAlpha(0.5f);
                label.setText("\u2713 " + (index + 1));
                label.setVisibility(View.VISIBLE);
            } else if (m.video) {
                label.setText("Video");
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
            return cell;
        }
    }
}
