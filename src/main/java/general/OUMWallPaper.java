package general;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import privalia.outputmessenger.MyApplication;

/**
 * The wallpaper behind the chat history: none (the theme colour), a solid colour, or a picture.
 * A picture is kept as a portrait and a landscape file; a picture being previewed is kept beside
 * it under its own name until savePreview makes it the wallpaper.
 */
public class OUMWallPaper {
    private static final String PREF_TYPE = "pref_oum_wallpaper_type";
    private static final String PREF_COLOR = "pref_oum_wallpaper_color";
    private static final String TYPE_NONE = "none";
    private static final String TYPE_COLOR = "color";
    private static final String TYPE_IMAGE = "image";
    private static final String FOLDER = "wallpaper";
    private static final String WALLPAPER = "oum_wallpaper";
    private static final String PREVIEW = "oum_wallpaper_preview";
    private static final String LANDSCAPE = "_land";

    private static OUMWallPaper instance = null;
    private final Context context;

    private OUMWallPaper(Context context) {
        this.context = context;
    }

    public static synchronized OUMWallPaper getInstance() {
        if (instance == null) {
            instance = new OUMWallPaper(MyApplication.appInstance);
        }
        return instance;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String type() {
        return preferences().getString(PREF_TYPE, TYPE_NONE);
    }

    private File file(String name) {
        File folder = new File(context.getFilesDir(), FOLDER);
        folder.mkdirs();
        return new File(folder, name + ".png");
    }

    public boolean isNone() {
        return TYPE_NONE.equals(type());
    }

    public boolean isSolidColor() {
        return TYPE_COLOR.equals(type());
    }

    public int getColorCode() {
        return preferences().getInt(PREF_COLOR, 0);
    }

    public void saveColorCode(int colorCode) {
        preferences().edit().putString(PREF_TYPE, TYPE_COLOR).putInt(PREF_COLOR, colorCode).apply();
    }

    public void saveToDefault() {
        preferences().edit().putString(PREF_TYPE, TYPE_NONE).remove(PREF_COLOR).apply();
        file(WALLPAPER).delete();
        file(WALLPAPER + LANDSCAPE).delete();
    }

    /**
     * Stores a picture under this name, scaled to the screen height (portrait) and cut to the
     * landscape proportion of that height. Storing under the wallpaper's name makes it the
     * wallpaper.
     */
    public void saveBitmap(Bitmap bitmap, String name, int screenHeight) throws IOException {
        int height = screenHeight > 0 ? screenHeight : bitmap.getHeight();
        Bitmap portrait = BitmapScaler.scaleToFitHeight(bitmap, height);
        write(portrait, file(name));
        int landscapeHeight = Math.min(portrait.getHeight(), Math.max(1, portrait.getWidth() * portrait.getWidth() / Math.max(1, portrait.getHeight())));
        Bitmap landscape = Bitmap.createBitmap(portrait, 0, (portrait.getHeight() - landscapeHeight) / 2, portrait.getWidth(), landscapeHeight);
        write(landscape, file(name + LANDSCAPE));
        if (WALLPAPER.equals(name)) {
            preferences().edit().putString(PREF_TYPE, TYPE_IMAGE).apply();
        }
    }

    private static void write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** The picture for this orientation (Configuration.ORIENTATION_*), null when none is stored. */
    public Bitmap getBitmap(int orientation) {
        return read(WALLPAPER, orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    public Bitmap getBitmapPreview() {
        return read(PREVIEW, false);
    }

    public Bitmap getBitmapLandScapePreview() {
        return read(PREVIEW, true);
    }

    private Bitmap read(String name, boolean landscape) {
        File file = file(landscape ? name + LANDSCAPE : name);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    /** Makes the previewed picture the wallpaper. */
    public void savePreview() {
        File portrait = file(PREVIEW);
        File landscape = file(PREVIEW + LANDSCAPE);
        if (portrait.exists() && portrait.renameTo(file(WALLPAPER))) {
            landscape.renameTo(file(WALLPAPER + LANDSCAPE));
            preferences().edit().putString(PREF_TYPE, TYPE_IMAGE).apply();
        }
    }
}
