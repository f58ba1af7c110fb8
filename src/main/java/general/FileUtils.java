package general;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import privalia.outputmessenger.MyApplication;

/**
 * Turns what other apps hand over (content and file URIs, contacts) into files of this app, and
 * copies files.
 */
public class FileUtils {
    private static final String FOLDER_SHARED = "shared";
    private static final String PROFILE_PHOTO = "profile_photo.jpg";

    private static FileUtils instance = null;
    private final Context context;
    private final Random random = new Random();

    private FileUtils(Context context) {
        this.context = context;
    }

    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils(MyApplication.appInstance);
        }
        return instance;
    }

    public void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /** A new unique file name with the extension of this MIME type (none when unknown). */
    public String getRandomFileName(String mimeType) {
        String name = "OUM_" + System.currentTimeMillis() + "_" + Math.abs(random.nextInt(100000));
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null || extension.isEmpty() ? name : name + "." + extension;
    }

    /** Where the user's own profile photo is kept. */
    public File profilePhoto() {
        return new File(context.getFilesDir(), PROFILE_PHOTO);
    }

    private File sharedFolder() {
        File folder = new File(context.getCacheDir(), FOLDER_SHARED);
        folder.mkdirs();
        return folder;
    }

    /**
     * A path to the content: the file itself for a file URI, else a copy in the app's folder.
     * Null when the content cannot be read.
     */
    public String getRealPathFromURI(Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        return parseFile(uri);
    }

    /** Copies the content under its own display name (or a new name). Null on failure. */
    public String parseFile(Uri uri) {
        String name = displayName(uri);
        return parseFile(uri, name == null ? getRandomFileName("") : name);
    }

    /** Copies the content into the app's folder under this name. Null on failure. */
    public String parseFile(Uri uri, String fileName) {
        File target = new File(sharedFolder(), new File(fileName).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                return null;
            }
            copy(in, out);
            return target.getPath();
        } catch (IOException | SecurityException e) {
            target.delete();
            return null;
        }
    }

    /** Saves a shared contact as a .vcf file. Null on failure. */
    public String parseContact(Uri uri) {
        String name = displayName(uri);
        if (name == null || name.isEmpty()) {
            name = getRandomFileName("") + ".vcf";
        } else if (!name.toLowerCase().endsWith(".vcf")) {
            name = name + ".vcf";
        }
        return parseFile(uri, name);
    }

    private String displayName(Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // the provider does not answer display names
        }
        return uri.getLastPathSegment();
    }
}
