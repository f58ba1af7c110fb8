// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.util.XmlNode;

/**
 * The roster iq (jabber:iq:roster). As a request it carries the sync dates of the last reply and
 * free attributes (minify, userscount, ...); as a reply or push it carries the items and the new
 * dates.
 */
public class RosterPacket extends IQ {
    public static final String NAMESPACE = "jabber:iq:roster";

    /** One user of the list. */
    public static class Item {
        public String user;
        public String name;
        public String photoKey;
        public String personalMessage;
        public String hd;
        public String subscription;
        public final List<String> groups = new ArrayList<>();

        XmlNode toNode() {
            XmlNode n = new XmlNode("item").attr("jid", user).attr("name", name).attr("photokey", photoKey)
                    .attr("personalmessage", personalMessage).attr("hd", hd).attr("subscription", subscription);
            for (String g : groups) n.add(new XmlNode("group").setText(g));
            return n;
        }
    }

    private final List<Item> items = new ArrayList<>();

    public RosterPacket() {
    }

    public void setUserupdateddate(String date) {
        putChildAttribute("userupdateddate", date);
    }

    public void setGroupupdateddate(String date) {
        putChildAttribute("groupupdateddate", date);
    }

    public void setRefreshdate(String date) {
        putChildAttribute("refreshdate", date);
    }

    /** Extra request attributes (e.g. minify, syncpersonalmessage, userscount, nofiledownload). */
    public void setAttribute(Map<String, String> map) {
        if (map == null) return;
        for (Map.Entry<String, String> e : map.entrySet()) putChildAttribute(e.getKey(), e.getValue());
    }

    private void putChildAttribute(String key, String value) {
        if (key == null) return;
        if (value == null) childAttributes.remove(key);
        else childAttributes.put(key, value);
    }

    public List<Item> getItems() {
        return items;
    }

    @Override
    protected XmlNode childNode() {
        XmlNode q = new XmlNode("query").attr("xmlns", NAMESPACE);
        for (Map.Entry<String, String> e : childAttributes.entrySet()) {
            if (!e.getKey().equals("xmlns")) q.attr(e.getKey(), e.getValue());
        }
        for (Item i : items) q.add(i.toNode());
        return q;
    }

    public static RosterPacket fromNode(XmlNode n) {
        RosterPacket r = new RosterPacket();
        r.readIQ(n);
        XmlNode q = r.getChildElement();
        if (q != null) {
            for (XmlNode c : q.children) {
                if (!c.name.equals("item")) continue;
                Item i = new Item();
                i.user = c.attr("jid");
                i.name = c.attr("name");
                i.photoKey = c.attr("photokey");
                i.personalMessage = c.attr("personalmessage");
                i.hd = c.attr("hd");
                i.subscription = c.attr("subscription");
                for (XmlNode g : c.children) if (g.name.equals("group")) i.groups.add(g.getText());
                r.items.add(i);
            }
        }
        return r;
    }
}
