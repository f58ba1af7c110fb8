package com.privalia.srimaxutility;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * File operations on the app's folders, plus the Uri/Intent plumbing to show or share a file
 * through the FileProvider (authority: package name + ".provider").
 */
public class FileUtil {

    private static final String DEFAULT_MIME = "*/*";

    public static boolean isValidPath(String path) {
        return path != null && !path.isEmpty() && new File(path).isFile();
    }

    public static boolean canRead(String path) {
        return path != null && new File(path).canRead();
    }

    /**
     * The last segment of a path: "/a/b/c.pdf" gives "c.pdf".
     */
    public static String getFileNameFromPath(String path) {
        return new File(path).getName();
    }

    /**
     * The last folder of a server path; both "\" and "/" separate folders, so "A\B\C" gives "C".
     */
    public static String getLastDirectoryFromPath(String path) {
        if (path == null)
            return "";
        String[] parts = path.split("[\\\\/]");
        for (int i = parts.length - 1; i >= 0; i--) {
            if (!parts[i].isEmpty())
                return parts[i];
        }
        return "";
    }

    /**
     * The folder is created when missing; the file itself is not.
     */
    public static File getFile(String directory, String fileName) {
        File dir = new File(directory);
        if (!dir.isDirectory())
            dir.mkdirs();
        return new File(dir, fileName);
    }

    /**
     * Copies sourcePath to destDir/destFileName, replacing a file of that name. The folder is
     * created when missing.
     */
    public static boolean copyFile(String sourcePath, String destFileName, String destDir) {
        File dest = getFile(destDir, destFileName);
        try (InputStream in = new FileInputStream(sourcePath); OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            dest.delete();
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1)
            out.write(buffer, 0, read);
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteFile(String path) {
        return deleteRecursive(new File(path));
    }

    private static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursive(child);
        }
        return file.delete();
    }

    public static String getStringFromFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Replaces the file's content; false when it cannot be written.
     */
    public static boolean writeStringToFile(String path, String content) {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The display name a content provider gives for the Uri, or the Uri's last segment.
     */
    public static String queryName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0 && cursor.getString(index) != null)
                    return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // not a queryable provider
        }
        return uri.getLastPathSegment();
    }

    /**
     * Copies the Uri's content to directory/fileName (replacing a file of that name) and returns
     * the copy's path, or null when the content cannot be read.
     */
    public static String parseFile(Context context, Uri uri, String fileName, String directory) {
        if (fileName == null || fileName.isEmpty())
            fileName = "file_" + System.currentTimeMillis();
        File dest = getFile(directory, new File(fileName).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(dest)) {
            if (in == null)
                return null;
            copy(in, out);
            return dest.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            dest.delete();
            return null;
        }
    }

    public static Uri fileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
    }

    /**
     * The MIME type for the Uri's file extension, or "*&#47;*" when unknown.
     */
    public static String getMimeTypeFromFileExtension(Uri uri) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        if (ext == null || ext.isEmpty())
            ext = Util.getExtension(uri.getLastPathSegment());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return mime == null ? DEFAULT_MIME : mime;
    }

    private static String mimeOf(File file) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(Util.getExtension(file.getName()));
        return mime == null ? DEFAULT_MIME : mime;
    }

    public static boolean isVideoFile(File file) {
        return mimeOf(file).startsWith("video/");
    }

    /**
     * A view intent that lets the receiving app read the Uri set on it.
     */
    public static Intent getViewIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * An intent that opens the file in another app; with canWrite that app may also save to it.
     */
    public static Intent openFile(Context context, File file, boolean canWrite) {
        Intent intent = getViewIntent();
        intent.setDataAndType(fileUri(context, file), mimeOf(file));
        if (canWrite)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Offers the file to other apps through a chooser titled title. False when the file does not
     * exist.
     */
    public static boolean shareFile(Activity activity, File file, String title) {
        if (!file.isFile())
            return false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeOf(file));
        intent.putExtra(Intent.EXTRA_STREAM, fileUri(activity, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, title));
        return true;
    }

    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * Copies the file into the public Downloads folder under fileName (a taken name gets a counter).
     * Success carries the message for the user, Error the exception.
     */
    public static Result copyToDownloadDirectory(Context context, String sourcePath, String fileName) {
        File source = new File(sourcePath);
        if (!source.isFile())
            return new Result.Error(new Exception("File not found"));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeOf(source));
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null)
                    return new Result.Error(new Exception("Could not create the file in Downloads"));
                try (InputStream in = new FileInputStream(source); OutputStream out = resolver.openOutputStream(uri)) {
                    if (out == null)
                        throw new IOException("Could not write to Downloads");
                    copy(in, out);
                } catch (IOException | RuntimeException e) {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File dest = Util.makeFile(dir.getAbsolutePath(), fileName);
                if (!copyFile(sourcePath, dest.getName(), dir.getAbsolutePath()))
                    return new Result.Error(new Exception("Could not write to Downloads"));
            }
            return new Result.Success<>("Saved to Downloads");
        } catch (IOException | RuntimeException e) {
            return new Result.Error(e);
        }
    }

    /**
     * The first page of the PDF rendered on white at its own size, or null when it cannot be
     * rendered.
     */
    public static Bitmap getPdfPreviewBitmap(String path) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(fd)) {
            if (renderer.getPageCount() == 0)
                return null;
            try (PdfRenderer.Page page = renderer.openPage(0)) {
                Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                new Canvas(bitmap).drawColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                return bitmap;
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
