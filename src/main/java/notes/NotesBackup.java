package notes;

import android.database.Cursor;

import database.DataBaseAdapter;

import ir.mahdi.mzip.zip.ZipArchive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import privalia.outputmessenger.MyApplication;

/**
 * The automatic notes backup: when switched on in the settings, after each notes sync all notes
 * are written as HTML files into one zip, protected by the backup password when that is set, in
 * "Backup Notes/<user name>/" of the app's public folder.
 */
public class NotesBackup {
    private static final String FOLDER = "Backup Notes";

    private static NotesBackup sharedInstance = null;
    private final MyApplication app;
    private boolean running = false;

    private NotesBackup(MyApplication app) {
        this.app = app;
    }

    public static synchronized NotesBackup getSharedInstance(MyApplication app) {
        if (sharedInstance == null) {
            sharedInstance = new NotesBackup(app);
        }
        return sharedInstance;
    }

    /** Makes a backup on a worker thread, unless backups are off or one is being made. */
    public synchronized void start() {
        if (running || !app.getDataBaseAdapter().autobackupnotes) {
            return;
        }
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    backup();
                } finally {
                    synchronized (NotesBackup.this) {
                        running = false;
                    }
                }
            }
        }).start();
    }

    private void backup() {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        File folder = new File(new File(app.getAppPublicFileStoratePath(), FOLDER), dbAdapter.username);
        File work = new File(app.getCacheDir(), "notesbackup");
        deleteAll(work);
        if (!folder.mkdirs() && !folder.isDirectory() || !work.mkdirs()) {
            return;
        }
        int count = 0;
        Cursor cursor = dbAdapter.getAllNotes();
        if (cursor.moveToFirst()) {
            do {
                Notes note = new Notes(app, cursor);
                if (write(new File(work, fileName(note, ++count)), note)) {
                    continue;
                }
                cursor.close();
                deleteAll(work);
                return;
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (count > 0) {
            String name = "Notes_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()) + ".zip";
            String password = dbAdapter.backupnotespassword ? app.notesBackupPassword() : "";
            try {
                ZipArchive.zip(work.getAbsolutePath(), new File(folder, name).getPath(), password);
            } catch (IOException e) {
                new File(folder, name).delete();
            }
        }
        deleteAll(work);
    }

    private static String fileName(Notes note, int number) {
        String title = note.title == null ? "" : note.title.replaceAll("[^\\p{L}\\p{N} _-]", "").trim();
        if (title.length() > 40) {
            title = title.substring(0, 40);
        }
        return number + (title.isEmpty() ? "" : "_" + title) + ".html";
    }

    private static boolean write(File file, Notes note) {
        try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            out.write("<html><head><meta charset=\"utf-8\"><title>");
            out.write(android.text.TextUtils.htmlEncode(note.title == null ? "" : note.title));
            out.write("</title></head><body>");
            out.write(note.description == null ? "" : note.description);
            out.write("</body></html>");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        file.delete();
    }
}
