package backend;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.privalia.srimaxutility.Util;

import database.DatabaseAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import privalia.outputmessenger.MyApplication;

/**
 * The avatars of wall users: the picture at the user's image address, downloaded once and kept in
 * the cache folder; until it is there (or when the user has none) the initial of the name on a
 * colour.
 */
public class AvatarLoader {
    private static final int SIZE = 128;
    private static final int TIMEOUT_MS = 15000;

    private static AvatarLoader instance = null;

    private final MyApplication app;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(64);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler main = new Handler(Looper.getMainLooper());

    private AvatarLoader(MyApplication app) {
        this.app = app;
    }

    public static synchronized AvatarLoader getInstance() {
        if (instance == null) {
            instance = new AvatarLoader(MyApplication.appInstance);
        }
        return instance;
    }

    private File file(String userId) {
        File folder = new File(app.getCacheDir(), "wallavatars");
        folder.mkdirs();
        return new File(folder, userId + ".png");
    }

    /** Forgets the stored picture (the user's image has changed). */
    public void deleteAvatar(String userId) {
        memory.remove(userId);
        file(userId).delete();
    }

    public void displayAvatar(final String userId, String name, final ImageView imageView) {
        imageView.setTag(userId);
        Bitmap bitmap = memory.get(userId);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            return;
        }
        String initial = name == null || name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase();
        imageView.setImageBitmap(Util.createImage(SIZE, SIZE, colorFor(userId), initial));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap loaded = load(userId);
                if (loaded == null) {
                    return;
                }
                memory.put(userId, loaded);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (userId.equals(imageView.getTag())) {
                            imageView.setImageBitmap(loaded);
                        }
                    }
                });
            }
        });
    }

    private static int colorFor(String userId) {
        int hash = userId == null ? 0 : userId.hashCode();
        return 0xFF000000 | (0x404040 + (hash & 0x7F7F7F));
    }

    private Bitmap load(String userId) {
        File file = file(userId);
        if (!file.exists()) {
            String address = DatabaseAdapter.getInstance().getUserImage(userId);
            if (address.isEmpty() || !download(address, file)) {
                return null;
            }
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    private static boolean download(String address, File file) {
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            if (!temp.renameTo(file)) {
                temp.delete();
                return false;
            }
            return true;
        } catch (IOException e) {
            temp.delete();
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
