package backend;

import android.graphics.Bitmap;
import android.net.Uri;

import com.privalia.srimaxutility.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import privalia.outputmessenger.MyApplication;

/**
 * Temporary files of the wall: compressed uploads and pictures shared from the image viewer.
 */
public class FileManager {
    private static final String FOLDER = "walltmp";

    private static FileManager instance = null;
    private final MyApplication app;

    private FileManager(MyApplication app) {
        this.app = app;
    }

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager(MyApplication.appInstance);
        }
        return instance;
    }

    private File folder() {
        File folder = new File(app.getCacheDir(), FOLDER);
        folder.mkdirs();
        return folder;
    }

    /** A path in the temporary folder for a file of this name. */
    public String getTemporaryPath(String fileName) {
        return new File(folder(), new File(fileName).getName()).getAbsolutePath();
    }

    /** Writes the picture as a JPEG in the temporary folder; its path, or null when that fails. */
    public String saveToTmp(Bitmap bitmap) {
        File file = new File(folder(), "wall_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    /** A content URI other apps may read the file through. */
    public Uri uriFromFile(File file) {
        return FileUtil.fileUri(app, file);
    }
}
