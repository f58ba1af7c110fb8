// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlNode;

/** jabber:iq:register set used to change the password (the fork adds the old password). */
public class Registration extends IQ {
    public static final String NAMESPACE = "jabber:iq:register";

    private String username;
    private String password;
    private String oldPassword;

    public Registration() {
        setType(Type.SET);
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    @Override
    protected XmlNode childNode() {
        XmlNode q = new XmlNode("query").attr("xmlns", NAMESPACE);
        if (username != null) q.add(new XmlNode("username").setText(username));
        if (password != null) q.add(new XmlNode("password").setText(password));
        if (oldPassword != null) q.add(new XmlNode("oldpassword").setText(oldPassword));
        return q;
    }

    public static Registration fromNode(XmlNode n) {
        Registration r = new Registration();
        r.readIQ(n);
        XmlNode q = r.getChildElement();
        if (q != null) {
            r.username = q.childText("username");
            r.password = q.childText("password");
            r.oldPassword = q.childText("oldpassword");
        }
        return r;
    }
}
