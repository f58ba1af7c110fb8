package xmpp.vcard;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import database.DataBaseAdapter;

import general.BroadCastUtil;

import privalia.outputmessenger.MyApplication;

/**
 * The avatar of one roster entry, run on MyApplication's photo executor after each roster load.
 * The roster carries each user's photo key (it changes with the avatar). Only when it differs from
 * the key stored in UserInfo, or no avatar is stored, is the user's card loaded and the avatar
 * saved; an empty key means the user has no avatar any more.
 */
public class UserPhotoVcard extends UserVCard implements Runnable {

    private final String photoKey;
    private final String name;

    public UserPhotoVcard(MyApplication app, String jabberid, String photoKey, String userid, String name) {
        super(jabberid, app, false);
        this.photoKey = photoKey == null ? "" : photoKey;
        this.name = name;
    }

    @Override
    protected boolean withPhoto() {
        return true;
    }

    @Override
    public void run() {
        DataBaseAdapter dbAdapter = app.getDataBaseAdapter();
        String stored = storedPhotoKey(dbAdapter);
        if (photoKey.isEmpty()) {
            if (stored != null && !stored.isEmpty()) {
                ContentValues values = new ContentValues();
                values.put("photokey", "");
                dbAdapter.updateUserInfo(values, userid);
                app.removeBitmapToMemoryCache(jabberid);
                photoChanged();
            }
            return;
        }
        if (photoKey.equals(stored) && app.getAvatar(userid) != app.getCommonAvatar()) {
            return;
        }
        if (load() && getInfoVCard().getAvatar() != null) {
            photoChanged();
        }
    }

    /** The stored key, null when the user has no UserInfo row. */
    private String storedPhotoKey(DataBaseAdapter dbAdapter) {
        String key = null;
        Cursor cursor = dbAdapter.getInfo(userid, new String[]{"photokey"});
        if (cursor.moveToFirst()) {
            key = cursor.getString(0);
            if (key == null) {
                key = "";
            }
        }
        cursor.close();
        return key;
    }

    @Override
    protected void writeInfo(ContentValues values) {
        // the roster's key is the current one; the roster name stands in for a card without one
        values.put("photokey", photoKey);
        if (!values.containsKey("name") && name != null) {
            values.put("name", name);
        }
        super.writeInfo(values);
    }

    private void photoChanged() {
        if (jabberid.equals(app.getActiveMemeber())) {
            app.sendBroadcast(new Intent("UpdatePhoto"));
        }
        BroadCastUtil.getInstance().refreshUserList();
    }
}
