// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jivesoftware.smack.util.XmlNode;

/**
 * A message stanza. Besides type, bodies and subject it carries the fork's fields; each is a
 * plain attribute of the message element, named as in WIRE.md, and entries passed to
 * {@link #setAttribute(Map)} are written the same way under their own key.
 */
public class Message extends Packet {

    public enum Type {
        normal, chat, groupchat, headline, error, custom, securechat;

        public static Type fromString(String s) {
            if (s == null) return normal;
            try {
                return valueOf(s);
            } catch (IllegalArgumentException e) {
                return normal;
            }
        }
    }

    /** The xml:lang of the default body (no language). */
    private static final String DEFAULT_LANG = "";

    private Type type = Type.normal;
    private String subject;
    private final Map<String, String> bodies = new LinkedHashMap<>();
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        if (type == null) throw new IllegalArgumentException("Type cannot be null.");
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    /** The body without language. */
    public String getBody() {
        return bodies.get(DEFAULT_LANG);
    }

    /** The body in the given language (e.g. "privalia"); null language = the default body. */
    public String getBody(String language) {
        return bodies.get(language == null ? DEFAULT_LANG : language);
    }

    public void setBody(String body) {
        if (body == null) bodies.remove(DEFAULT_LANG);
        else bodies.put(DEFAULT_LANG, body);
    }

    /** Adds a body in a language (the server uses "privalia" for plug-in payloads). */
    public void addBody(String language, String body) {
        String key = language == null ? DEFAULT_LANG : language;
        if (body == null) bodies.remove(key);
        else bodies.put(key, body);
    }

    // ------------------------------------------------------------ fork attributes

    /** Adds every entry as an attribute of the message element (null values remove the key). */
    public void setAttribute(Map<String, String> map) {
        if (map == null) return;
        for (Map.Entry<String, String> e : map.entrySet()) put(e.getKey(), e.getValue());
    }

    private void put(String key, String value) {
        if (key == null) return;
        if (value == null) attributes.remove(key);
        else attributes.put(key, value);
    }

    private void putFlag(String key, boolean value) {
        if (value) attributes.put(key, "1");
        else attributes.remove(key);
    }

    private boolean flag(String key) {
        String v = attributes.get(key);
        return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
    }

    public void setMt(String mt) { put("mt", mt); }
    public void setCmd(String cmd) { put("cmd", cmd); }
    public String getCmd() { return attributes.get("cmd"); }
    public String getCmd2() { return attributes.get("cmd2"); }
    public void setMid(String mid) { put("mid", mid); }
    public void setTcnt(String tcnt) { put("tcnt", tcnt); }
    public void setPluginid(String pluginid) { put("pluginid", pluginid); }
    public void setDt(String dt) { put("dt", dt); }
    public String getDt() { return attributes.get("dt"); }

    /** The "date" attribute (epoch milliseconds), 0 when absent or unreadable. */
    public long getDate() {
        try {
            return Long.parseLong(attributes.get("date"));
        } catch (Exception e) {
            return 0L;
        }
    }

    public void setHash(String hash) { put("hash", hash); }
    public String getHash() { return attributes.get("hash"); }
    public String getNewHash() { return attributes.get("newhash"); }
    public String getOrgHash() { return attributes.get("orghash"); }
    public String getSid() { return attributes.get("sid"); }
    public void setFileName(String fileName) { put("filename", fileName); }
    public String getFileName() { return attributes.get("filename"); }
    public String getFName() { return attributes.get("fname"); }
    public void setExistPacketId(String id) { put("existpacketid", id); }
    public String getExistPacketId() { return attributes.get("existpacketid"); }
    public void setRid(String rid) { put("rid", rid); }
    public String getRid() { return attributes.get("rid"); }
    public String getRsId() { return attributes.get("rsid"); }
    public void setAck(boolean ack) { putFlag("ack", ack); }
    public boolean isAck() { return flag("ack"); }
    public void setBuzz(boolean buzz) { putFlag("buzz", buzz); }
    public boolean isBuzz() { return flag("buzz"); }
    public void setRetry(boolean retry) { putFlag("retry", retry); }
    public void setChatRoom(boolean chatRoom) { putFlag("chatroom", chatRoom); }
    public boolean isChatRoom() { return flag("chatroom"); }
    public void setOs(String os) { put("os", os); }
    public String getErrmsg() { return attributes.get("errmsg"); }
    public String getErr() { return attributes.get("err"); }
    public String getTitle() { return attributes.get("title"); }
    public String getApiTitle() { return attributes.get("apititle"); }
    public String getMail() { return attributes.get("mail"); }
    public String getMailSubject() { return attributes.get("mailsubject"); }
    public String getMailDate() { return attributes.get("maildate"); }
    public String getMailCC() { return attributes.get("mailcc"); }
    public String getMessageId() { return attributes.get("messageid"); }
    public String getDName() { return attributes.get("dname"); }
    public String getDest() { return attributes.get("dest"); }
    public String getFiles() { return attributes.get("files"); }
    public String getGckey() { return attributes.get("gckey"); }
    public String getGKey() { return attributes.get("gkey"); }
    public String getUdate() { return attributes.get("udate"); }
    public String getYearMonth() { return attributes.get("yearmonth"); }
    public String getSyncDate() { return attributes.get("syncdate"); }
    public String getCustomgroups() { return attributes.get("customgroups"); }
    public String getGroupUpdatedDate() { return attributes.get("groupupdateddate"); }
    public String getGroupRefreshDate() { return attributes.get("grouprefreshdate"); }
    public String getRMType() { return attributes.get("rmtype"); }
    public String getReaction() { return attributes.get("rm"); }
    public String getVote() { return attributes.get("vm"); }
    public String getRole() { return attributes.get("role"); }
    public String getSecured() { return attributes.get("se"); }
    public String getFdescription() { return attributes.get("fdescription"); }
    public boolean isVoicecall() { return flag("call"); }
    public boolean isAutodownload() { return flag("autodownload"); }
    public boolean isBooleanFile() { return flag("booleanfile"); }
    public boolean isFi() { return flag("fi"); }
    public boolean isNotify() { return flag("notify"); }
    public boolean isRightNotify() { return flag("rightnotify"); }
    public boolean isRemoteServerSingleChat() { return flag("rssinglechat"); }
    public boolean isDriveFile() { return flag("drivefile"); }
    public boolean isSuccess() { return flag("success"); }

    // ------------------------------------------------------------ XML

    @Override
    public XmlNode toNode() {
        XmlNode n = baseNode("message");
        if (type != Type.normal) n.attr("type", type.name());
        for (Map.Entry<String, String> e : attributes.entrySet()) n.attr(e.getKey(), e.getValue());
        if (subject != null) n.add(new XmlNode("subject").setText(subject));
        for (Map.Entry<String, String> e : bodies.entrySet()) {
            XmlNode b = new XmlNode("body");
            if (!e.getKey().isEmpty()) b.attr("xml:lang", e.getKey());
            n.add(b.setText(e.getValue()));
        }
        appendExtensionsAndError(n);
        return n;
    }

    private static final java.util.Set<String> STANZA_ATTRS = new java.util.HashSet<>(
            java.util.Arrays.asList("id", "to", "from", "type", "xmlns", "xml:lang"));

    /** Reads a received message element (extensions are added by the caller). */
    public static Message fromNode(XmlNode n) {
        Message m = new Message();
        m.readBase(n);
        m.type = Type.fromString(n.attr("type"));
        for (Map.Entry<String, String> e : n.attributes.entrySet()) {
            if (!STANZA_ATTRS.contains(e.getKey())) m.attributes.put(e.getKey(), e.getValue());
        }
        for (XmlNode c : n.children) {
            if (c.name.equals("body")) m.addBody(c.attr("xml:lang"), c.getText());
            else if (c.name.equals("subject")) m.subject = c.getText();
        }
        return m;
    }
}
