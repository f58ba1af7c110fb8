/*
 * Fetches wallpaper thumbnails and full wallpapers from a remote server and keeps them in a local
 * file cache, choosing tablet or phone endpoints once at construction. The public thumbnail
 * getters first compare the requested theme's version in a remote config against a locally stored
 * config file. They download and unzip a thumbnail archive when that version changed or the
 * thumbnail folder is missing, then decode whatever thumbnails are on disk. The field
 * wallPaperConfig carries the updated config from isNewConfig to the caller, which saves it only
 * after the archive is unpacked. Full wallpapers are downloaded per file name on first request and
 * read from the cache afterwards.
 */
package appearance;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.privalia.srimaxutility.FileCache;
import com.privalia.srimaxutility.FileUtil;
import com.privalia.srimaxutility.Util;

import general.Result;
import general.Unzip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class WallPaperHandler {

    /**
     * JSON keys that Config reads and writes for the per-theme version numbers.
     */
    private final String KEY_LIGHT_VERSION = "lightversion";
    private final String KEY_DARK_VERSION = "darkversion";


    /**
     * Names of entries under the wallpaper cache directory: two thumbnail folders produced by
     * unzipping, two folders holding full wallpapers, and the stored config file.
     */
    private String
            WALLPAPER_BRIGHT_THUMB = "brightThumb",
            WALLPAPER_BRIGHT = "bright",
            WALLPAPER_DARK_THUMB = "darkThumb",
            WALLPAPER_DARK = "dark",
            WALLPAPER_CONFIG = "config";

    /**
     * Phone endpoints are the defaults, but the constructor overwrites all five with either the
     * tablet or the phone set. The bright and dark full-wallpaper URLs end in a slash so a file
     * name can be appended directly.
     */
    private String
            URL_CONFIG = "https://wallpaper.example/mobile/config",
            URL_BRIGHT_THUMB = "https://wallpaper.example/mobile/brightthumb.zip",
            URL_BRIGHT = "https://wallpaper.example/mobile/bright/",
            URL_DARK_THUMB = "https://wallpaper.example/mobile/darkthumb.zip",
            URL_DARK = "https://wallpaper.example/mobile/dark/";

    // Query parameter carrying a random value so that responses are not served from cache
    private String KEY_DT = "dt";

    private MyApplication myApplication;
    private FileCache fileCache;
    /**
     * Created lazily by getInstance and then reused, so the cache directory and URL set stay fixed
     * after the first call.
     */
    private static WallPaperHandler wallPaperHandler = null;
    /**
     * Set by isNewConfig only when the requested theme's version changed, holding the local config
     * with that version already updated; null otherwise.
     */
    private Config wallPaperConfig;

    private WallPaperHandler() {
        this.myApplication = MyApplication.appInstance;
        this.fileCache = new FileCache(myApplication, "WallPaper");

        if (myApplication.isTablet) {
            this.URL_CONFIG = "https://wallpaper.example/tab/config";
            this.URL_BRIGHT_THUMB = "https://wallpaper.example/tab/brightthumb.zip";
            this.URL_BRIGHT = "https://wallpaper.example/tab/bright/";
            this.URL_DARK_THUMB = "https://wallpaper.example/tab/darkthumb.zip";
            this.URL_DARK = "https://wallpaper.example/tab/dark/";
        } else {
            this.URL_CONFIG = "https://wallpaper.example/mobile/config";
            this.URL_BRIGHT_THUMB = "https://wallpaper.example/mobile/brightthumb.zip";
            this.URL_BRIGHT = "https://wallpaper.example/mobile/bright/";
            this.URL_DARK_THUMB = "https://wallpaper.example/mobile/darkthumb.zip";
            this.URL_DARK = "https://wallpaper.example/mobile/dark/";
        }
    }

    private static void initialize() {
        wallPaperHandler = new WallPaperHandler();
    }

    public static WallPaperHandler getInstance() {
        if (wallPaperHandler == null) {
            initialize();
        }
        return wallPaperHandler;
    }

    private String getRandomValue() {
        return StringUtils.randomString(4);
    }

    // Compares the remote config version of the given theme with the locally stored one
    private Result isNewConfig(WallPaperTheme wallPaperTheme) {
        // Cleared first so a config left from an earlier check is never saved after this one.
        this.wallPaperConfig = null;
        // A missing or unreadable local file leaves both versions at 0, so any nonzero remote
        // version counts as new.
        Config saOldConfig = new Config();
        File fOldConfig = getConfigFile();

        if (fOldConfig.exists()) {
            try {
                saOldConfig.load(fOldConfig.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // load records filePath itself; this branch gives a not-yet-existing file the same
            // path so save() can create it.
            saOldConfig.filePath = fOldConfig.getAbsolutePath();
        }

        ANRequest.GetRequestBuilder requestBuilder = AndroidNetworking.get(this.URL_CONFIG);
        requestBuilder.addQueryParameter(this.KEY_DT, getRandomValue());
        ANResponse response = requestBuilder.build().executeForString();


        if (response.isSuccess()) {
            try {
                JSONObject jsonObject = new JSONObject((String) response.getResult());
                Config saNewConfig = new Config(jsonObject);
                // && binds tighter than ||, so only the requested theme's version is compared.
                // Example: stored light 3 and dark 5, remote light 4 and dark 6. For Light, 4 != 3
                // is true and only lightVersion becomes 4, so dark stays 5 and a later Dark
                // request still detects its own change.
                if (wallPaperTheme.isLight() && saNewConfig.lightVersion != saOldConfig.lightVersion || wallPaperTheme.isDark() && saNewConfig.darkVersion != saOldConfig.darkVersion) {
                    if (wallPaperTheme.isLight()) {
                        saOldConfig.lightVersion = saNewConfig.lightVersion;
                    } else {
                        saOldConfig.darkVersion = saNewConfig.darkVersion;
                    }
                    // The new version is not written here; callers save it only after the download
                    // succeeds, so a failed download leaves the old version on disk and the next
                    // call retries.
                    this.wallPaperConfig = saOldConfig;
                    return new Result.Success<Boolean>(true);
                } else {
                    return new Result.Success<Boolean>(false);
                }
            } catch (JSONException exJson) {
                return new Result.Error(exJson);
            }
        } else {
            // A failed request becomes an Error result; the caller then skips downloading and
            // falls back to the thumbnails already on disk.
            return new Result.Error(new Exception(response.getError().getErrorDetail()));
        }
    }

    private String getWallPaperPath() {
        return fileCache.getCacheDirPath();
    }

    private File getConfigFile() {
        return new File(this.getWallPaperPath() + File.separator + WALLPAPER_CONFIG);
    }

    private File getBrightWallPaperThumbFolder() {
        return new File(this.getWallPaperPath() + File.separator + WALLPAPER_BRIGHT_THUMB);
    }

    private String getBrightWallPaperPath() {
        return this.getWallPaperPath() + File.separator + WALLPAPER_BRIGHT;
    }

    private File getDarkWallPaperThumbFolder() {
        return new File(this.getWallPaperPath() + File.separator + WALLPAPER_DARK_THUMB);
    }

    private String getDarkWallPaperPath() {
        return this.getWallPaperPath() + File.separator + WALLPAPER_DARK;
    }

    /**
     * Decodes every file in the folder as a bitmap and uses the file name as the thumb id. Files
     * BitmapFactory cannot decode (null) are skipped, and a missing folder yields an empty list.
     */
    private ArrayList<WallPaperThumb> loadThumb(File folder) {
        ArrayList<WallPaperThumb> alData = new ArrayList<>();
        if (folder.exists()) {
            for (File f : folder.listFiles()) {
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(f);
                    Bitmap btp = BitmapFactory.decodeStream(fis);
                    if (btp != null) {
                        alData.add(new WallPaperThumb(btp, f.getName()));
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    closeQuietly(fis);
                }
            }
        }
        return alData;
    }

    private ArrayList<WallPaperThumb> loadBrightWallPaperThumb() {
        return loadThumb(this.getBrightWallPaperThumbFolder());
    }

    private ArrayList<WallPaperThumb> loadDarkWallPaperThumb() {
        return loadThumb(this.getDarkWallPaperThumbFolder());
    }

    /**
     * Online, a version change or a missing bright thumbnail folder triggers a fresh archive
     * download. Offline, the check is skipped and rs stays Success. Either way the thumbnails are
     * then read from disk and attached as additional data, so an online error still returns the
     * thumbs already on disk.
     */
    public Result getBrightWallPaperThumb() {
        Result rs = new Result.Success<Boolean>(true);
        boolean pNetwork = Util.isConnectingToInternet(myApplication);
        if (pNetwork) {
            rs = this.isNewConfig(WallPaperTheme.Light);
            if (rs.isSuccess() && ((boolean) rs.getData() || !getBrightWallPaperThumbFolder().exists())) {
                rs = this.downloadThumb(this.URL_BRIGHT_THUMB, this.getWallPaperPath(), WALLPAPER_BRIGHT_THUMB + ".zip", WALLPAPER_BRIGHT_THUMB);
                // wallPaperConfig is null when the download was forced only by a missing folder,
                // so nothing is saved then.
                if (rs.isSuccess() && this.wallPaperConfig != null) {
                    this.wallPaperConfig.save();
                }
            }
        }

        ArrayList<WallPaperThumb> wallPaperThumbs = loadBrightWallPaperThumb();
        rs = this.validateThumb(rs, pNetwork, wallPaperThumbs.isEmpty());
        rs.setAdditionalData(wallPaperThumbs);
        return rs;
    }


    /**
     * Same flow as getBrightWallPaperThumb, using the dark version, folder and archive URL.
     */
    public Result getDarkWallPaperThumb() {
        Result rs = new Result.Success<Boolean>(true);
        boolean pNetwork = Util.isConnectingToInternet(myApplication);
        if (pNetwork) {
            rs = this.isNewConfig(WallPaperTheme.Dark);
            if (rs.isSuccess() && ((boolean) rs.getData() || !getDarkWallPaperThumbFolder().exists())) {
                rs = this.downloadThumb(this.URL_DARK_THUMB, this.getWallPaperPath(), WALLPAPER_DARK_THUMB + ".zip", WALLPAPER_DARK_THUMB);
                if (rs.isSuccess() && this.wallPaperConfig != null) {
                    this.wallPaperConfig.save();
                }
            }
        }

        ArrayList<WallPaperThumb> wallPaperThumbs = loadDarkWallPaperThumb();
        rs = this.validateThumb(rs, pNetwork, wallPaperThumbs.isEmpty());
        rs.setAdditionalData(wallPaperThumbs);
        return rs;
    }

    /**
     * Only the offline case with no thumbs on disk becomes an Error carrying the localized network
     * message; an online error or a success is returned unchanged.
     */
    private Result validateThumb(Result rs, boolean isNetwork, boolean isEmptyList) {
        if (!isNetwork && isEmptyList) {
            rs = new Result.Error(new Exception(myApplication.getResources().getString(R.string.network_erromsg)));
        }
        return rs;
    }

    // Downloads into the app cache dir first, then copies the file into destDir
    private ANResponse downloadFile(String url, String destDir, String destFilename) {
        String strCacheDir = myApplication.getCacheDir().getAbsolutePath();
        ANResponse response = AndroidNetworking.download(url, strCacheDir, destFilename)
                .addQueryParameter(this.KEY_DT, this.getRandomValue())
                .build()
                .executeForDownload();
        if (response.isSuccess()) {
            // Removing the downloaded copy after copying keeps only one copy, the one in destDir.
            File fCache = new File(strCacheDir, destFilename);
            String sourcePath = fCache.getAbsolutePath();
            String destPath = destFilename;
            FileUtil.copyFile(sourcePath, destPath, destDir);
            fCache.delete();
        }
        return response;
    }

    /**
     * Downloads the archive into strDirName, then unpacks it into a subfolder named
     * strUnzipFileName. For the bright set, brightThumb.zip becomes the folder brightThumb under
     * the wallpaper cache. The zip is deleted whether or not unzipping succeeds.
     */
    private Result downloadThumb(String strUrls, String strDirName, String strFileName, String strUnzipFileName) {
        ANResponse response = this.downloadFile(strUrls, strDirName, strFileName);
        if (response.isSuccess()) {
            String strZipFile = strDirName + File.separator + strFileName;
            Unzip unzip = new Unzip(strZipFile, strDirName + File.separator + strUnzipFileName + File.separator);
            File file = new File(strDirName, strFileName);
            if (unzip.unzip()) {
                file.delete();
                return new Result.Success<>("Unzip Successful");
            } else {
                file.delete();
                return new Result.Error(new Exception("Unzip failed"));
            }
        } else {
            return new Result.Error(new Exception(response.getError().getErrorDetail()));
        }
    }

    /**
     * Downloads only when strDirName/strFileName does not exist yet, so each wallpaper is fetched
     * once and later requests decode the cached file. The bitmap goes into additional data. If the
     * file cannot be opened, the exception is only printed and the Success result comes back
     * without a bitmap.
     */
    private Result getWallPaper(String strUrl, String strDirName, String strFileName) {
        File pWalpaperFile = new File(strDirName, strFileName);
        if (!pWalpaperFile.exists()) {
            ANResponse response = this.downloadFile(strUrl, strDirName, strFileName);
            if (!response.isSuccess()) {
                return new Result.Error(new Exception(response.getError().getErrorDetail()));
            }
        }
        Result rs = new Result.Success<>();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pWalpaperFile);
            rs.setAdditionalData(BitmapFactory.decodeStream(fis));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return rs;
    }

    /**
     * The file name serves both as the URL suffix and as the cache file name under the bright
     * folder.
     */
    public Result getBrightWallPaper(String pFileName) {
        return this.getWallPaper(this.URL_BRIGHT + pFileName, this.getBrightWallPaperPath(), pFileName);
    }

    public Result getDarkWalPaper(String pFileName) {
        return this.getWallPaper(this.URL_DARK + pFileName, this.getDarkWallPaperPath(), pFileName);
    }

    /**
     * Close failures are ignored because the stream was only read.
     */
    private void closeQuietly(FileInputStream fis) {
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Holds the per-theme version numbers and the path of the file they are saved to; save()
     * writes to filePath, which only load or isNewConfig sets.
     */
    private class Config {
        private int lightVersion;
        private int darkVersion;
        private String filePath;

        public Config() {
            this.lightVersion = 0;
            this.darkVersion = 0;
            this.filePath = null;
        }

        /**
         * Built from the server's JSON, so filePath stays null; only the local Config loaded in
         * isNewConfig is ever saved.
         */
        public Config(JSONObject json) {
            this.lightVersion = 0;
            this.darkVersion = 0;
            this.filePath = null;
            this.bind(json);
        }

        /**
         * Any read or parse error is swallowed, which leaves the versions unchanged (0 for a fresh
         * Config) while filePath is still recorded.
         */
        protected void load(String pFilePath) {
            this.filePath = pFilePath;
            try {
                String strJson = FileUtil.getStringFromFile(pFilePath);
                JSONObject jsonObject = new JSONObject(strJson);
                this.bind(jsonObject);
            } catch (Exception ignored) {

            }
        }

        /**
         * getInt throws when a key is missing or not an int, and the exception is only printed.
         * Because lightVersion is read first, a missing light key also leaves darkVersion unread.
         */
        private void bind(JSONObject oJson) {
            try {
                this.lightVersion = oJson.getInt(WallPaperHandler.this.KEY_LIGHT_VERSION);
                this.darkVersion = oJson.getInt(WallPaperHandler.this.KEY_DARK_VERSION);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        protected void save() {
            FileUtil.writeStringToFile(this.filePath, this.toJSONString());
        }

        /**
         * Returns an empty string if building the JSON fails, and save() then writes that to the
         * file.
         */
        private String toJSONString() {
            JSONObject oRoot = new JSONObject();
            try {
                oRoot.put(WallPaperHandler.this.KEY_LIGHT_VERSION, this.lightVersion);
                oRoot.put(WallPaperHandler.this.KEY_DARK_VERSION, this.darkVersion);
                return oRoot.toString();
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }
    }
}
