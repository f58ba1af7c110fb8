// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smackx.packet;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlNode;

/** Room administration iq (http://jabber.org/protocol/muc#admin): items with affiliation/role. */
public class MUCAdmin extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/muc#admin";

    /** One occupant or member. */
    public static class Item {
        private final String affiliation;
        private final String role;
        private String nick;
        private String jid;
        private String reason;

        public Item(String affiliation, String role) {
            this.affiliation = affiliation;
            this.role = role;
        }

        public void setNick(String nick) { this.nick = nick; }
        public String getNick() { return nick; }
        public String getJid() { return jid; }
        public void setReason(String reason) { this.reason = reason; }

        XmlNode toNode() {
            XmlNode n = new XmlNode("item").attr("affiliation", affiliation).attr("role", role)
                    .attr("nick", nick).attr("jid", jid);
            if (reason != null) n.add(new XmlNode("reason").setText(reason));
            return n;
        }

        static Item fromNode(XmlNode n) {
            Item i = new Item(n.attr("affiliation"), n.attr("role"));
            i.nick = n.attr("nick");
            i.jid = n.attr("jid");
            i.reason = n.childText("reason");
            return i;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public MUCAdmin() {
    }

    public void addItem(Item item) {
        items.add(item);
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    protected XmlNode childNode() {
        XmlNode q = new XmlNode("query").attr("xmlns", NAMESPACE);
        for (Item i : items) q.add(i.toNode());
        return q;
    }

    public static MUCAdmin fromNode(XmlNode n) {
        MUCAdmin a = new MUCAdmin();
        a.readIQ(n);
        XmlNode q = a.getChildElement();
        if (q != null) for (XmlNode c : q.children) if (c.name.equals("item")) a.items.add(Item.fromNode(c));
        return a;
    }
}
