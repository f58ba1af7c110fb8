// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.sasl;

import java.nio.charset.StandardCharsets;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smack.util.XmlNode;

/**
 * The login exchange of WIRE.md section 2: builds the &lt;auth&gt; element (user, resource, the
 * fork's device id, token and device info, optional OTP code; password base64) and models the
 * server's &lt;success&gt; / &lt;failure&gt; answers, which are also handed to packet listeners.
 */
public class SASLMechanism {
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-sasl";
    public static final String MECHANISM = "PLAIN";

    private SASLMechanism() {
    }

    public static XmlNode authElement(String user, String password, String resource, String deviceId,
                                      String token, String deviceInfo, String otp) {
        XmlNode n = new XmlNode("auth").attr("xmlns", NAMESPACE).attr("mechanism", MECHANISM)
                .attr("user", user == null ? "" : user).attr("resource", resource == null ? "" : resource)
                .attr("deviceid", deviceId == null ? "" : deviceId).attr("token", token == null ? "" : token)
                .attr("deviceinfo", deviceInfo == null ? "" : deviceInfo);
        if (otp != null) n.attr("otp", otp);
        n.setText(StringUtils.encodeBase64((password == null ? "" : password).getBytes(StandardCharsets.UTF_8)));
        return n;
    }

    /** The server accepted the login: getData() is the ^-separated sign-in record. */
    public static class Success extends Packet {
        private final String data;
        private final String jid;

        public Success(String data, String jid) {
            this.data = data == null ? "" : data;
            this.jid = jid;
            setPacketID(null);
        }

        public String getData() {
            return data;
        }

        /** The full JID the server bound for this session. */
        public String getJid() {
            return jid;
        }

        @Override
        public XmlNode toNode() {
            return new XmlNode("success").attr("xmlns", NAMESPACE).attr("jid", jid).setText(data);
        }
    }

    /** The server refused the login: condition, message text and an argument (e.g. the e-mail). */
    public static class Failure extends Packet {
        private final String condition;
        private final String failureMessage;
        private final String arg1;

        public Failure(String condition, String failureMessage, String arg1) {
            this.condition = condition;
            this.failureMessage = failureMessage;
            this.arg1 = arg1;
            setPacketID(null);
        }

        public String getCondition() {
            return condition;
        }

        public String getFailureMessage() {
            return failureMessage;
        }

        public String getArg1() {
            return arg1;
        }

        @Override
        public XmlNode toNode() {
            return new XmlNode("failure").attr("xmlns", NAMESPACE).attr("condition", condition)
                    .attr("message", failureMessage).attr("arg1", arg1);
        }
    }
}
