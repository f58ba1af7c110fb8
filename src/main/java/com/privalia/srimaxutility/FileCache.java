package com.privalia.srimaxutility;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A folder of cached files in the app's private storage. By default it lives in the cache
 * directory, which the system may clear; with internal set it lives under the files directory
 * and stays until deleted. The folder is created on construction.
 */
public class FileCache {

    private final File cacheDir;

    public FileCache(Context context) {
        this(context, null, false);
    }

    public FileCache(Context context, String folderName) {
        this(context, folderName, false);
    }

    public FileCache(Context context, String folderName, boolean internal) {
        File base = internal ? context.getFilesDir() : context.getCacheDir();
        cacheDir = (folderName == null || folderName.isEmpty()) ? base : new File(base, folderName);
        mkCacheDirs();
    }

    public boolean mkCacheDirs() {
        return cacheDir.isDirectory() || cacheDir.mkdirs();
    }

    public String getCacheDirPath() {
        return cacheDir.getAbsolutePath();
    }

    /**
     * The file may not exist yet.
     */
    public File getFile(String fileName) {
        return new File(cacheDir, fileName);
    }

    /**
     * A file inside a sub folder of the cache; the sub folder is created when missing.
     */
    public File getFile(String subFolder, String fileName) {
        File folder = new File(cacheDir, subFolder);
        if (!folder.isDirectory())
            folder.mkdirs();
        return new File(folder, fileName);
    }

    public boolean isFileExist(String subFolder, String fileName) {
        return new File(new File(cacheDir, subFolder), fileName).exists();
    }

    public boolean deleteFile(String fileName) {
        File file = getFile(fileName);
        return file.exists() && file.delete();
    }

    /**
     * Saved as PNG, so transparency is kept. Returns false when the file cannot be written.
     */
    public boolean saveBitmap(File file, Bitmap bitmap) {
        if (bitmap == null)
            return false;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e("FileCache", "saveBitmap failed: " + file, e);
            return false;
        }
    }
}
