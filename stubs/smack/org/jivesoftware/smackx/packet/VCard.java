// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;

/**
 * A vCard (vcard-temp) as a flat set of upper-case fields plus the avatar (WIRE.md 4.3).
 * load() asks the server for a user's card (optionally only the fields in the filter); with a
 * VCardListener the card is loaded on a new thread and handed to the listener; save() stores the
 * own card; send() sends this card as it is (the answer to a server's device-info request).
 */
public class VCard extends IQ {
    public static final String NAMESPACE = "vcard-temp";
    private static final long TIMEOUT = 20000;

    private final Map<String, String> fields = new LinkedHashMap<>();
    private String photoBase64;
    private String photoType;
    private List<String> filter;
    private final VCardListener listener;

    public VCard() {
        this(null);
    }

    public VCard(VCardListener listener) {
        this.listener = listener;
    }

    public void setField(String field, String value) {
        if (field == null) return;
        if (value == null) fields.remove(field);
        else fields.put(field, value);
    }

    public String getField(String field) {
        return fields.get(field);
    }

    public void setNickName(String v) { setField("NICKNAME", v); }
    public String getNickName() { return fields.get("NICKNAME"); }
    public void setEmail(String v) { setField("EMAIL", v); }
    public String getEmail() { return fields.get("EMAIL"); }
    public void setMobile(String v) { setField("MOBILE_PHONE", v); }
    public String getMobile() { return fields.containsKey("MOBILE_PHONE") ? fields.get("MOBILE_PHONE") : fields.get("MOBILE"); }
    public void setTitle(String v) { setField("TITLE", v); }
    public void setGroupName(String v) { setField("GROUPNAME", v); }
    public void setGender(String v) { setField("GENDER", v); }
    public void setPhotoKey(String v) { setField("PHOTOKEY", v); }
    public void setUserName(String v) { setField("USERNAME", v); }
    public void setHost(String v) { setField("HOSTNAME", v); }
    public void setHostIp(String v) { setField("HOSTIP", v); }

    /** The avatar as PNG/JPEG bytes, null when the card has none. */
    public byte[] getAvatar() {
        if (photoBase64 == null || photoBase64.trim().isEmpty()) return null;
        try {
            return StringUtils.decodeBase64(photoBase64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public void setAvatar(byte[] bytes) {
        photoBase64 = bytes == null ? "" : StringUtils.encodeBase64(bytes);
        photoType = "image/png";
    }

    /** Sets the avatar already base64-encoded; empty values clear the avatar. */
    public void setAvatar(String encodedImage, String mimeType) {
        photoBase64 = encodedImage == null ? "" : encodedImage;
        photoType = mimeType == null ? "" : mimeType;
    }

    /** Asks only for these fields (e.g. GROUPNAME, EMAIL, MOBILE_PHONE ...). */
    public void setFilter(List<String> filter) {
        this.filter = filter == null ? null : new ArrayList<>(filter);
    }

    /**
     * Loads the card of the given user into this object. Without listener it blocks until the
     * answer (XMPPException on error or timeout); with a listener it returns at once and the
     * listener gets the card when it arrives.
     */
    public void load(final Connection connection, final String user) throws XMPPException {
        if (listener == null) {
            doLoad(connection, user);
            return;
        }
        Thread t = new Thread(() -> {
            try {
                doLoad(connection, user);
                listener.vCardreceived(VCard.this);
            } catch (XMPPException | RuntimeException ignored) {
                // no card: the listener is not called
            }
        }, "VCard loader");
        t.setDaemon(true);
        t.start();
    }

    private void doLoad(Connection connection, String user) throws XMPPException {
        VCard request = new VCard();
        request.setType(Type.GET);
        request.setTo(user);
        request.filter = filter;
        Packet answer = request(connection, request);
        if (answer instanceof VCard) copyFrom((VCard) answer);
    }

    /** Stores this card as the own card. */
    public void save(Connection connection) throws XMPPException {
        setType(Type.SET);
        setTo(null);
        request(connection, this);
    }

    /** Sends this card as it is (type, to and id as set). */
    public void send(Connection connection) {
        connection.sendPacket(this);
    }

    private static Packet request(Connection connection, IQ iq) throws XMPPException {
        if (!connection.isConnected()) throw new XMPPException("Not connected to server.");
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
        try {
            connection.sendPacket(iq);
            Packet answer = collector.nextResult(TIMEOUT);
            if (answer == null) throw new XMPPException("No response from server.",
                    new XMPPError(XMPPError.Condition.remote_server_timeout));
            if (answer instanceof IQ && ((IQ) answer).getType() == Type.ERROR) {
                throw new XMPPException(answer.getError() != null ? answer.getError().toString() : "error",
                        answer.getError());
            }
            return answer;
        } finally {
            collector.cancel();
        }
    }

    private void copyFrom(VCard other) {
        fields.clear();
        fields.putAll(other.fields);
        photoBase64 = other.photoBase64;
        photoType = other.photoType;
    }

    @Override
    protected XmlNode childNode() {
        XmlNode v = new XmlNode("vCard").attr("xmlns", NAMESPACE);
        if (filter != null) v.attr("filter", String.join(",", filter));
        for (Map.Entry<String, String> e : fields.entrySet()) v.add(new XmlNode(e.getKey()).setText(e.getValue()));
        if (photoBase64 != null) v.add(new XmlNode("PHOTO").attr("type", photoType == null ? "" : photoType).setText(photoBase64));
        return v;
    }

    public static VCard fromNode(XmlNode n) {
        VCard c = new VCard();
        c.readIQ(n);
        XmlNode v = c.getChildElement();
        if (v != null) {
            String f = v.attr("filter");
            if (f != null && !f.isEmpty()) {
                c.filter = new ArrayList<>();
                for (String s : f.split(",")) c.filter.add(s.trim());
            }
            for (XmlNode x : v.children) {
                if (x.name.equals("PHOTO")) {
                    c.photoBase64 = x.getText();
                    c.photoType = x.attr("type");
                } else {
                    c.fields.put(x.name, x.getText());
                }
            }
        }
        return c;
    }
}
