package xmpp.vcard;

import android.content.Intent;

import org.jivesoftware.smackx.packet.VCard;

import privalia.outputmessenger.MyApplication;

/**
 * The card of a user whose profile is shown (OutputMessengerChatService.requestuserInfo): loaded
 * at once on its own thread, with the avatar. The profile is told through the listener and, for
 * the avatar, by a "UserInfo_photo" broadcast.
 */
public class UserInfoVCard extends UserVCard {

    public UserInfoVCard(MyApplication app, String jabberid) {
        super(jabberid, app, false);
        loadinfo();
    }

    public void setUserVCardListener(UserVCardListener listener) {
        setOnUserVCardListener(listener);
    }

    /** true when the profile has no stored row yet, so the card is inserted, not updated. */
    public void setForceInsert(boolean forceInsert) {
        this.forceInsert = forceInsert;
    }

    @Override
    protected boolean withPhoto() {
        return true;
    }

    @Override
    protected boolean savePhoto(VCard card) {
        boolean saved = super.savePhoto(card);
        if (saved) {
            app.sendBroadcast(new Intent("UserInfo_photo"));
        }
        return saved;
    }
}
