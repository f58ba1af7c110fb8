package xmpp.vcard;

import android.content.ContentValues;
import android.database.Cursor;

import database.DataBaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

import privalia.outputmessenger.MyApplication;

/**
 * Loads a user's vCard (vcard-temp get to the user's JID, stubs/smack/WIRE.md 4.3) and keeps what
 * it holds in the UserInfo table (name, gender, groupname, email, mobile, title, photokey, device).
 * The signed-in user's own card (isMyInfo) and the card of an opened profile also bring the
 * avatar, which is stored through MyApplication.saveAvatar. The listener hears about both.
 */
public class UserVCard {

    /** The fields asked for; PHOTO is added when the avatar is wanted. */
    private static final List<String> INFO_FIELDS = Arrays.asList("NICKNAME", "GROUPNAME", "EMAIL",
            "MOBILE_PHONE", "GENDER", "TITLE", "HOSTIP", "HOSTNAME", "PHOTOKEY", "USERNAME");

    /** The card is the signed-in user's own: the avatar is loaded with it. */
    public boolean isMyInfo = false;

    protected final MyApplication app;
    protected final String jabberid;
    protected final String userid;
    /** Write a new UserInfo row without looking for a stored one first. */
    protected volatile boolean forceInsert;
    private volatile UserVCardListener listener;
    private volatile VCard infoVCard;

    public UserVCard(String jabberid, MyApplication app, boolean forceInsert) {
        this.jabberid = jabberid;
        this.app = app;
        this.userid = StringUtils.parseName(jabberid);
        this.forceInsert = forceInsert;
    }

    public void setOnUserVCardListener(UserVCardListener listener) {
        this.listener = listener;
    }

    /** The card last loaded, null before it arrives. */
    public VCard getInfoVCard() {
        return infoVCard;
    }

    /** Loads the card on a thread of its own; the listener is told the outcome. */
    public void loadinfo() {
        new Thread("UserVCard " + userid) {
            @Override
            public void run() {
                load();
            }
        }.start();
    }

    /** Whether the avatar is loaded and stored with the card. */
    protected boolean withPhoto() {
        return isMyInfo;
    }

    /**
     * Loads the card (blocking), stores it and tells the listener. Returns false when no card came
     * (not connected, error or no answer in time).
     */
    protected boolean load() {
        VCard card = new VCard();
        List<String> filter = new ArrayList<String>(INFO_FIELDS);
        if (withPhoto()) {
            filter.add("PHOTO");
        }
        card.setFilter(filter);
        try {
            XMPPConnection connection = app.client.getConnection();
            card.load(connection, jabberid);
        } catch (Exception e) {
            UserVCardListener l = listener;
            if (l != null) {
                l.infofailed(this, jabberid);
            }
            return false;
        }
        infoVCard = card;
        saveInfo(card);
        UserVCardListener l = listener;
        if (l != null) {
            l.infoReceived(this, jabberid);
            l.infoReceived(card, jabberid);
        }
        if (withPhoto()) {
            savePhoto(card);
        }
        return true;
    }

    /** Writes the card into the user's UserInfo row (inserted when there is none). */
    protected void saveInfo(VCard card) {
        ContentValues values = new ContentValues();
        values.put("userid", userid);
        putIfSet(values, "name", card.getNickName());
        putIfSet(values, "gender", card.getField("GENDER"));
        putIfSet(values, "groupname", card.getField("GROUPNAME"));
        putIfSet(values, "email", card.getEmail());
        putIfSet(values, "mobile", card.getMobile());
        putIfSet(values, "title", card.getField("TITLE"));
        putIfSet(values, "photokey", card.getField("PHOTOKEY"));
        String host = card.getField("HOSTNAME");
        if (host != null && !host.isEmpty()) {
            String os = card.getField("HOSTIP");
            values.put("device", os == null || os.isEmpty() ? host : host + " (" + os + ")");
        }
        values.put("lastupdated", System.currentTimeMillis());
        writeInfo(values);
    }

    protected void writeInfo(ContentValues values) {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        synchronized (UserVCard.class) {
            if (!forceInsert && hasInfoRow(dbAdapter)) {
                dbAdapter.updateUserInfo(values, userid);
            } else {
                dbAdapter.insertUserInfo(values);
                forceInsert = false;
            }
        }
    }

    private boolean hasInfoRow(DataBaseAdapter dbAdapter) {
        Cursor cursor = dbAdapter.getInfo(userid, new String[]{"_id"});
        boolean found = cursor.moveToFirst();
        cursor.close();
        return found;
    }

    /** Stores the avatar of the card; a card without one is reported as photofailed. */
    protected boolean savePhoto(VCard card) {
        byte[] photo = card.getAvatar();
        UserVCardListener l = listener;
        if (photo == null || photo.length == 0) {
            if (l != null) {
                l.photofailed(this, jabberid);
            }
            return false;
        }
        app.saveAvatar(userid, photo);
        if (l != null) {
            l.photoReceived(this, jabberid);
        }
        return true;
    }

    private static void putIfSet(ContentValues values, String column, String value) {
        if (value != null) {
            values.put(column, value);
        }
    }
}
