package config;

import android.content.Context;
import android.content.SharedPreferences;

import database.DatabaseAdapter;
import database.models.Comment;
import database.models.Post;
import database.models.User;

import java.net.MalformedURLException;
import java.net.URL;

import privalia.outputmessenger.MyApplication;

import xmpp.XmppClient;

/**
 * Settings of the wall for the signed-in user: the wall address (the "Output Wall" plug-in URL on
 * the messenger host), the web API that lists the wall users, who the user is, and the wall's own
 * token and role, which the token request fills in.
 */
public class OutputWallConfig {

    private static final String PREFERENCES = "OutputWallConfig";
    private static final String KEY_USER_ROLE = "user_role";

    private static OutputWallConfig instance = null;

    public String myuserid = "";
    public String myusername = "";
    public String myDisplayName = "";
    public String appPublicFilePath = "";
    public String appReceivedFilepath = "";

    /** Sent as the Authorization-ot header of every wall request; "" until the token request. */
    public String server_token = "";
    /** A admin, M manager, U user; kept from the last token request. */
    public String user_role = "";

    /** The wall address, e.g. "http://host:14126/output/index.php", without a trailing slash. */
    private String url = "";
    private String wallUsersProtocol = "http";
    /** The port of the messenger host's web API (14125 unless the sign-in names another). */
    private int wallUsersPort = XmppClient.PORT_API;

    private OutputWallConfig() {
        user_role = preferences().getString(KEY_USER_ROLE, "");
    }

    public static synchronized OutputWallConfig getInstance() {
        if (instance == null) {
            instance = new OutputWallConfig();
        }
        return instance;
    }

    private static SharedPreferences preferences() {
        return MyApplication.appInstance.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Forgets everything of the signed-out user: the stored wall (posts, comments, users), the
     * saved role and the token.
     */
    public static void deleteAll() {
        DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance();
        databaseAdapter.delete(Post.TABLE_NAME, null, null);
        databaseAdapter.delete(Comment.TABLE_NAME, null, null);
        databaseAdapter.delete(User.TABLE_NAME, null, null);
        preferences().edit().clear().apply();
        Post.clearAllCollections();
        Comment.clearAllCollection();
        OutputWallConfig config = getInstance();
        config.server_token = "";
        config.user_role = "";
    }

    public void saveStringToPrefrenece(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public void setUrl(String url) {
        String value = url == null ? "" : url.trim();
        while (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        this.url = value;
    }

    public String getWallApiUrl() {
        return url;
    }

    /** An API path such as "/api/v1/wall/like" on the wall address. */
    public String getApiUrl(String path) {
        return url + path;
    }

    /** The wall address without its path: "http://host:14126". */
    public String getUrlPath() {
        try {
            URL wall = new URL(url);
            return wall.getProtocol() + "://" + wall.getHost() + (wall.getPort() == -1 ? "" : ":" + wall.getPort());
        } catch (MalformedURLException e) {
            return url;
        }
    }

    public String getWallHost() {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /** The large picture of an uploaded photo (the thumbnails are the "246" size). */
    public String getPhotoUrl(String filePath) {
        return getUrlPath() + "/output//uploads/1/wall/940/" + filePath;
    }

    /** The download address of an uploaded file, by its key. */
    public String getAttachmentUrl(String encryptKey) {
        return getApiUrl("/api/v1/wall/download/" + encryptKey);
    }

    public String getWallUsersProtocol() {
        return wallUsersProtocol;
    }

    public void setWallUsersProtocol(String protocol) {
        this.wallUsersProtocol = protocol;
    }

    public int getWallUsersPort() {
        return wallUsersPort;
    }

    public void setWallUsersPort(int port) {
        this.wallUsersPort = port;
    }

    /** The messenger's access token, which the wall exchanges for its own token. */
    public String getToken() {
        return MyApplication.appInstance.getAccessToken();
    }

    public boolean isNightMode() {
        return MyApplication.appInstance.isNightMode();
    }
}
