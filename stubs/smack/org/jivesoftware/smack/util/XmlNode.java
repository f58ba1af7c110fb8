// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.util;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One parsed XML element (name, attributes, text, children) plus the streaming reader and the
 * escaping used on the wire (see WIRE.md).
 */
public class XmlNode {
    public final String name;
    public final Map<String, String> attributes = new LinkedHashMap<>();
    public final List<XmlNode> children = new ArrayList<>();
    private final StringBuilder text = new StringBuilder();

    public XmlNode(String name) {
        this.name = name;
    }

    public String attr(String key) {
        return attributes.get(key);
    }

    public XmlNode attr(String key, String value) {
        if (value != null) attributes.put(key, value);
        return this;
    }

    public String getText() {
        return text.toString();
    }

    public XmlNode setText(String t) {
        text.setLength(0);
        if (t != null) text.append(t);
        return this;
    }

    public XmlNode add(XmlNode child) {
        children.add(child);
        return child;
    }

    /** First child with this element name (any namespace). */
    public XmlNode child(String childName) {
        for (XmlNode c : children) if (c.name.equals(childName)) return c;
        return null;
    }

    public String childText(String childName) {
        XmlNode c = child(childName);
        return c == null ? null : c.getText();
    }

    public String namespace() {
        return attributes.get("xmlns");
    }

    public String toXML() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    public void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue(), true)).append('"');
        }
        if (children.isEmpty() && text.length() == 0) {
            sb.append("/>");
            return;
        }
        sb.append('>').append(escape(text.toString(), false));
        for (XmlNode c : children) c.write(sb);
        sb.append("</").append(name).append('>');
    }

    @Override
    public String toString() {
        return toXML();
    }

    /** Escapes text for an attribute value (attr=true) or element content. */
    public static String escape(String s, boolean attr) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attr ? "&quot;" : "\""); break;
                case '\'': sb.append(attr ? "&apos;" : "'"); break;
                case '\r': sb.append("&#13;"); break;
                case '\n': sb.append(attr ? "&#10;" : "\n"); break;
                case '\t': sb.append(attr ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- reader

    /** Pulls the stream header and then one complete top-level element at a time. */
    public static class Parser {
        private final Reader in;
        private int peeked = -2;

        public Parser(Reader in) {
            this.in = in;
        }

        private int read() throws IOException {
            if (peeked != -2) {
                int c = peeked;
                peeked = -2;
                return c;
            }
            return in.read();
        }

        private int peek() throws IOException {
            if (peeked == -2) peeked = in.read();
            return peeked;
        }

        private int need() throws IOException {
            int c = read();
            if (c < 0) throw new IOException("Stream closed");
            return c;
        }

        /** Reads up to and including the opening stream element and returns it (children empty). */
        public XmlNode readStreamHeader() throws IOException {
            while (true) {
                int c = need();
                if (c != '<') continue;
                int p = peek();
                if (p == '?' || p == '!') {
                    skipMarkup();
                    continue;
                }
                XmlNode node = new XmlNode(readName());
                boolean empty = readAttributes(node);
                if (node.name.endsWith("stream") ) return node;
                if (!empty) readContent(node);
            }
        }

        /**
         * Next top-level element; null when the peer closed the stream (&lt;/stream:stream&gt; or EOF).
         * Whitespace between elements (keep-alives) is skipped.
         */
        public XmlNode next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') continue;
                int p = peek();
                if (p == '/') {
                    // end of the stream element
                    while (true) {
                        int d = read();
                        if (d < 0 || d == '>') return null;
                    }
                }
                if (p == '?' || p == '!') {
                    skipMarkup();
                    continue;
                }
                XmlNode node = new XmlNode(readName());
                if (!readAttributes(node)) readContent(node);
                return node;
            }
        }

        private void skipMarkup() throws IOException {
            if (need() == '!') {
                skipAfterBang();
                return;
            }
            while (need() != '>') { /* skip */ }
        }

        /** Skips a comment or declaration whose "<!" was already read. */
        private void skipAfterBang() throws IOException {
            if (peek() == '-') {
                // comment <!-- ... -->
                int a = 0, b = 0;
                while (true) {
                    int c = need();
                    if (c == '>' && a == '-' && b == '-') return;
                    a = b;
                    b = c;
                }
            }
            while (need() != '>') { /* skip */ }
        }

        private String readName() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = peek();
                if (c < 0 || Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') break;
                sb.append((char) read());
            }
            return sb.toString();
        }

        private void skipSpace() throws IOException {
            while (peek() >= 0 && Character.isWhitespace(peek())) read();
        }

        /** Returns true when the tag was self-closing. */
        private boolean readAttributes(XmlNode node) throws IOException {
            while (true) {
                skipSpace();
                int c = need();
                if (c == '>') return false;
                if (c == '/') {
                    while (need() != '>') { /* skip */ }
                    return true;
                }
                peeked = c;
                String key = readName();
                skipSpace();
                if (need() != '=') throw new IOException("Bad attribute " + key);
                skipSpace();
                int quote = need();
                StringBuilder val = new StringBuilder();
                while (true) {
                    int d = need();
                    if (d == quote) break;
                    if (d == '&') val.append(readEntity());
                    else val.append((char) d);
                }
                node.attributes.put(key, val.toString());
            }
        }

        private String readEntity() throws IOException {
            StringBuilder sb = new StringBuilder();
            while (true) {
                int c = need();
                if (c == ';') break;
                sb.append((char) c);
                if (sb.length() > 10) throw new IOException("Bad entity");
            }
            String e = sb.toString();
            switch (e) {
                case "lt": return "<";
                case "gt": return ">";
                case "amp": return "&";
                case "quot": return "\"";
                case "apos": return "'";
                default:
                    if (e.startsWith("#x") || e.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
                    if (e.startsWith("#")) return new String(Character.toChars(Integer.parseInt(e.substring(1))));
                    throw new IOException("Unknown entity " + e);
            }
        }

        private void readContent(XmlNode node) throws IOException {
            while (true) {
                int c = need();
                if (c == '&') {
                    node.text.append(readEntity());
                } else if (c == '<') {
                    int p = peek();
                    if (p == '/') {
                        while (need() != '>') { /* end tag */ }
                        return;
                    }
                    if (p == '!') {
                        read();
                        if (peek() == '[') {
                            // CDATA: <![CDATA[ ... ]]>
                            for (int i = 0; i < 7; i++) need();
                            int a = 0, b = 0;
                            while (true) {
                                int d = need();
                                if (d == '>' && a == ']' && b == ']') {
                                    node.text.setLength(node.text.length() - 2);
                                    break;
                                }
                                node.text.append((char) d);
                                a = b;
                                b = d;
                            }
                        } else {
                            skipAfterBang();
                        }
                        continue;
                    }
                    if (p == '?') {
                        skipMarkup();
                        continue;
                    }
                    XmlNode child = new XmlNode(readName());
                    if (!readAttributes(child)) readContent(child);
                    node.children.add(child);
                } else {
                    node.text.append((char) c);
                }
            }
        }
    }
}
