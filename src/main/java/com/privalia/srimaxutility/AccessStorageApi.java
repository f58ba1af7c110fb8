package com.privalia.srimaxutility;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Turns a Uri returned by a picker into a file path the app can open.
 */
public class AccessStorageApi {

    /**
     * Uses the real path when the provider tells it and the file is readable; otherwise the content
     * is copied into the app's cache directory and that copy's path is returned. Null when nothing
     * can be read.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null)
            return null;
        String path = null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            path = uri.getPath();
        } else if (DocumentsContract.isDocumentUri(context, uri)) {
            path = documentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = dataColumn(context, uri, null, null);
        }
        if (path != null && new File(path).canRead())
            return path;
        if ("content".equalsIgnoreCase(uri.getScheme()))
            return FileUtil.parseFile(context, uri, FileUtil.queryName(context.getContentResolver(), uri), context.getCacheDir().getPath());
        return null;
    }

    private static String documentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if ("com.android.externalstorage.documents".equals(authority)) {
            String[] split = docId.split(":", 2);
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1)
                return Environment.getExternalStorageDirectory() + File.separator + split[1];
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            if (docId.startsWith("raw:"))
                return docId.substring(4);
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return dataColumn(context, contentUri, null, null);
            } catch (RuntimeException e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            String[] split = docId.split(":", 2);
            if (split.length < 2)
                return null;
            Uri contentUri;
            if ("image".equals(split[0]))
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            else if ("video".equals(split[0]))
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            else if ("audio".equals(split[0]))
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            else
                contentUri = MediaStore.Files.getContentUri("external");
            return dataColumn(context, contentUri, "_id=?", new String[]{split[1]});
        }
        return null;
    }

    private static String dataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0)
                    return cursor.getString(index);
            }
        } catch (RuntimeException e) {
            // the provider does not expose a data column
        }
        return null;
    }
}
