// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.XmlNode;

/** The error carried by a stanza or by an XMPPException: a condition with its numeric code. */
public class XMPPError {

    public static class Condition {
        public static final Condition bad_request = new Condition("bad-request", 400);
        public static final Condition not_authorized = new Condition("not-authorized", 401);
        public static final Condition forbidden = new Condition("forbidden", 403);
        public static final Condition item_not_found = new Condition("item-not-found", 404);
        public static final Condition not_allowed = new Condition("not-allowed", 405);
        public static final Condition conflict = new Condition("conflict", 409);
        public static final Condition internal_server_error = new Condition("internal-server-error", 500);
        public static final Condition feature_not_implemented = new Condition("feature-not-implemented", 501);
        public static final Condition remote_server_error = new Condition("remote-server-error", 502);
        public static final Condition service_unavailable = new Condition("service-unavailable", 503);
        public static final Condition remote_server_timeout = new Condition("remote-server-timeout", 504);
        public static final Condition no_response = new Condition("request-timeout", 408);
        private static final Condition[] ALL = {bad_request, not_authorized, forbidden, item_not_found, not_allowed,
                conflict, internal_server_error, feature_not_implemented, remote_server_error, service_unavailable,
                remote_server_timeout, no_response};

        private final String value;
        private final int code;

        private Condition(String value, int code) {
            this.value = value;
            this.code = code;
        }

        static Condition of(String value) {
            for (Condition c : ALL) if (c.value.equals(value)) return c;
            return null;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private final int code;
    private final String condition;
    private final String message;

    public XMPPError(Condition condition) {
        this(condition, null);
    }

    public XMPPError(Condition condition, String message) {
        this.code = condition.code;
        this.condition = condition.value;
        this.message = message;
    }

    public XMPPError(int code, String condition, String message) {
        this.code = code;
        this.condition = condition;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public XmlNode toNode() {
        XmlNode n = new XmlNode("error").attr("code", String.valueOf(code)).attr("condition", condition);
        if (message != null) n.setText(message);
        return n;
    }

    public static XMPPError fromNode(XmlNode n) {
        int code = 0;
        try {
            code = Integer.parseInt(n.attr("code"));
        } catch (Exception ignored) {
        }
        String cond = n.attr("condition");
        if (code == 0 && cond != null && Condition.of(cond) != null) code = Condition.of(cond).code;
        String text = n.getText().trim();
        return new XMPPError(code, cond, text.isEmpty() ? null : text);
    }

    @Override
    public String toString() {
        return (condition != null ? condition : "error") + "(" + code + ")" + (message != null ? " " + message : "");
    }
}
