package xmpp.vcard;

import org.jivesoftware.smackx.packet.VCard;

/**
 * Told when a user's vCard (UserVCard and its subclasses) has been loaded or could not be, and when
 * the avatar that came with it has been stored. The VCard overload hands over the card itself.
 */
public interface UserVCardListener {

    void infoReceived(UserVCard card, String jabberid);

    void infofailed(UserVCard card, String jabberid);

    void photoReceived(UserVCard card, String jabberid);

    void photofailed(UserVCard card, String jabberid);

    void infoReceived(VCard card, String jabberid);
}
