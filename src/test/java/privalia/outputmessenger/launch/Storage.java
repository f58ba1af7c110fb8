package privalia.outputmessenger.launch;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The phone's own providers over its shared storage (the sdcard folder): the media store (authority "media", with the
 * photo picker's URIs) and the storage documents (com.android.externalstorage.documents), as the system's pickers and
 * other apps hand them to the app. Files get their media id the first time they are handed out.
 */
public class Storage extends ContentProvider {
    static final String DOCUMENTS = "com.android.externalstorage.documents";
    static File root;
    private static final List<File> ids = new ArrayList<>();

    static synchronized long id(File f) {
        int i = ids.indexOf(f.getAbsoluteFile());
        if (i < 0) {
            ids.add(f.getAbsoluteFile());
            i = ids.size() - 1;
        }
        return i + 1;
    }

    static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": case "gif": case "webp": case "bmp": return "image/" + ext;
            case "mp4": case "3gp": case "webm": case "mkv": return "video/" + ext;
            case "m4a": return "audio/mp4";
            case "mp3": return "audio/mpeg";
            case "aac": case "wav": case "ogg": case "amr": return "audio/" + ext;
            case "txt": return "text/plain";
            default:
                String t = URLConnection.getFileNameMap().getContentTypeFor(name);
                return t != null ? t : "application/octet-stream";
        }
    }

    /** The media store's URI of the file (its images, video, audio or files table). */
    static Uri mediaUri(File f) {
        String kind = mime(f.getName()).split("/")[0];
        String table = kind.equals("image") ? "images/media" : kind.equals("video") ? "video/media" : kind.equals("audio") ? "audio/media" : "file";
        return Uri.parse("content://media/external/" + table + "/" + id(f));
    }

    /** The photo picker's URI of the file. */
    static Uri pickerUri(File f) {
        return Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/" + id(f));
    }

    /** The storage documents' URI of the file. */
    static Uri documentUri(File f) {
        return DocumentsContract.buildDocumentUri(DOCUMENTS, "primary:" + root.toURI().relativize(f.toURI()).getPath());
    }

    static File file(Uri uri) {
        if (DOCUMENTS.equals(uri.getAuthority())) {
            String doc = DocumentsContract.getDocumentId(uri);
            return new File(root, doc.substring(doc.indexOf(':') + 1));
        }
        String last = uri.getLastPathSegment();
        if (last == null || !last.matches("\\d+")) return null;
        int i = Integer.parseInt(last) - 1;
        synchronized (Storage.class) {
            return i < ids.size() ? ids.get(i) : null;
        }
    }

    /** Every file of the shared storage under dir. */
    static void files(File dir, List<File> out) {
        File[] list = dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) files(f, out);
            else out.add(f);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<File> rows = new ArrayList<>();
        File one = file(uri);
        if (one != null) {
            rows.add(one);
        } else {
            String kind = uri.getPath().contains("/images/") ? "image/" : uri.getPath().contains("/video/") ? "video/"
                    : uri.getPath().contains("/audio/") ? "audio/" : "";
            List<File> all = new ArrayList<>();
            files(root, all);
            for (File f : all) {
                if (!mime(f.getName()).startsWith(kind)) continue;
                if (selection != null && selection.replace(" ", "").equals("_id=?") && id(f) != Long.parseLong(args[0])) continue;
                if (selection != null && selection.replace(" ", "").equals("_data=?") && !f.getAbsolutePath().equals(args[0])) continue;
                rows.add(f);
            }
        }
        if (projection == null) projection = new String[] {"_id", "_data", "_display_name", "_size", "mime_type", "date_modified"};
        MatrixCursor c = new MatrixCursor(projection);
        for (File f : rows) {
            if (!f.exists()) continue;
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case "_id": row[i] = id(f); break;
                    case "_data": row[i] = f.getAbsolutePath(); break;
                    case "_display_name": row[i] = f.getName(); break;
                    case "title": row[i] = f.getName().replaceFirst("\\.[^.]*$", ""); break;
                    case "_size": row[i] = f.length(); break;
                    case "mime_type": row[i] = mime(f.getName()); break;
                    case "document_id": row[i] = "primary:" + root.toURI().relativize(f.toURI()).getPath(); break;
                    case "date_added": case "date_modified": row[i] = f.lastModified() / 1000; break;
                    case "last_modified": case "datetaken": row[i] = f.lastModified(); break;
                    case "bucket_display_name": row[i] = f.getParentFile().getName(); break;
                    default: row[i] = null;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = file(uri);
        if (f == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        File f = file(uri);
        return f == null ? null : mime(f.getName());
    }

    /** A new file of the media store (an app saving into Download, Pictures, ...): named as asked, " (1)" added when taken. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString("_display_name");
        if (name == null) return null;
        String path = uri.getPath();
        String rel = values.getAsString("relative_path") != null ? values.getAsString("relative_path") : path.contains("/images/") ? "Pictures"
                : path.contains("/video/") ? "Movies" : path.contains("/audio/") ? "Music" : "Download";
        File dir = new File(root, rel);
        dir.mkdirs();
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File f = new File(dir, name);
        for (int n = 1; f.exists(); n++) f = new File(dir, name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        try {
            if (!f.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        return Uri.withAppendedPath(uri, String.valueOf(id(f)));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        File f = file(uri);
        return f != null && f.delete() ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
