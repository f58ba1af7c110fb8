/*
 * Stand-in for the proprietary messenger server (which cannot be had): a tiny XML element tree and a
 * streaming reader for XMPP-like stanzas over a socket. Plain java.* only.
 */
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Xml {
    final String name;
    final Map<String, String> attrs = new LinkedHashMap<>();
    final List<Xml> children = new ArrayList<>();
    String text = "";

    Xml(String name) { this.name = name; }

    /** Builder helpers. */
    Xml attr(String k, String v) { if (v != null) attrs.put(k, v); return this; }
    Xml add(Xml child) { if (child != null) children.add(child); return this; }
    Xml child(String n) { Xml c = new Xml(n); children.add(c); return c; }
    Xml text(String t) { text = t == null ? "" : t; return this; }
    Xml addText(String n, String t) { if (t != null) child(n).text(t); return this; }

    String a(String k) { return attrs.get(k); }

    /** First child with the given local name (prefix ignored), or null. */
    Xml get(String n) {
        for (Xml c : children) if (local(c.name).equals(n)) return c;
        return null;
    }

    /** First child with name n whose xmlns is ns. */
    Xml get(String n, String ns) {
        for (Xml c : children) if (local(c.name).equals(n) && ns.equals(c.a("xmlns"))) return c;
        return null;
    }

    List<Xml> all(String n) {
        List<Xml> r = new ArrayList<>();
        for (Xml c : children) if (local(c.name).equals(n)) r.add(c);
        return r;
    }

    String childText(String n) { Xml c = get(n); return c == null ? null : c.text; }

    static String local(String n) { int i = n.indexOf(':'); return i < 0 ? n : n.substring(i + 1); }

    Xml copy() {
        Xml c = new Xml(name);
        c.attrs.putAll(attrs);
        c.text = text;
        for (Xml ch : children) c.children.add(ch.copy());
        return c;
    }

    @Override public String toString() { StringBuilder sb = new StringBuilder(); write(sb); return sb.toString(); }

    void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> e : attrs.entrySet())
            sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue(), true)).append('"');
        if (children.isEmpty() && text.isEmpty()) { sb.append("/>"); return; }
        sb.append('>').append(esc(text));
        for (Xml c : children) c.write(sb);
        sb.append("</").append(name).append('>');
    }

    static String esc(String s) { return esc(s, false); }

    /** Escapes markup; CR always, and LF/TAB too inside attribute values, become character references. */
    static String esc(String s, boolean attr) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default:
                    if (ch < 0x20 && (attr || ch == '\r' || (ch != '\n' && ch != '\t'))) sb.append("&#").append((int) ch).append(';');
                    else sb.append(ch);
            }
        }
        return sb.toString();
    }

    /** Parses a complete document from a string (for tests and data). */
    static Xml parse(String s) throws IOException {
        return new StanzaReader(new java.io.StringReader(s)).next();
    }

    /** Streaming reader: the stream's opening tag is returned open (depth 0), then each child stanza whole. */
    static final class StanzaReader {
        private final Reader in;
        private int peeked = -2;
        boolean streamClosed;

        StanzaReader(Reader in) { this.in = in; }

        private int read() throws IOException {
            if (peeked != -2) { int p = peeked; peeked = -2; return p; }
            return in.read();
        }
        private int peek() throws IOException { if (peeked == -2) peeked = in.read(); return peeked; }
        private int must() throws IOException { int c = read(); if (c < 0) throw new java.io.EOFException(); return c; }

        /**
         * Returns the next element. If it is a stream:stream start tag it is returned without children
         * (the caller treats it as the stream header). Returns null when the stream closes.
         */
        Xml next() throws IOException {
            while (true) {
                int c = read();
                if (c < 0) return null;
                if (c != '<') continue; // whitespace / stray text between stanzas
                int d = peek();
                if (d == '?' || d == '!') { skipDecl(); continue; }
                if (d == '/') { // closing of the stream
                    while (must() != '>') { }
                    streamClosed = true;
                    return null;
                }
                return element(true);
            }
        }

        /** At '?' or '!' right after '<'. */
        private void skipDecl() throws IOException {
            if (must() == '!') { skipBang(); return; }
            while (must() != '>') { }
        }

        /** After "<!": a comment, CDATA (skipped) or a declaration. */
        private String skipBang() throws IOException {
            int p = peek();
            if (p == '-') {
                int a = 0, b = 0;
                while (true) { int x = must(); if (x == '>' && a == '-' && b == '-') return null; a = b; b = x; }
            }
            if (p == '[') {
                for (int i = 0; i < 7; i++) must(); // [CDATA[
                int a = 0, b = 0;
                StringBuilder cd = new StringBuilder();
                while (true) {
                    int x = must();
                    if (x == '>' && a == ']' && b == ']') { cd.setLength(cd.length() - 2); return cd.toString(); }
                    cd.append((char) x); a = b; b = x;
                }
            }
            while (must() != '>') { }
            return null;
        }

        /** After '<' was read. */
        private Xml element(boolean top) throws IOException {
            StringBuilder nm = new StringBuilder();
            int c;
            while (!isSpace(c = must()) && c != '>' && c != '/') nm.append((char) c);
            Xml e = new Xml(nm.toString());
            // attributes
            while (true) {
                while (isSpace(c)) c = must();
                if (c == '/') { must(); return e; } // '/>'
                if (c == '>') break;
                StringBuilder k = new StringBuilder();
                while (c != '=' && !isSpace(c)) { k.append((char) c); c = must(); }
                while (c != '\'' && c != '"') c = must();
                int q = c;
                StringBuilder v = new StringBuilder();
                while ((c = must()) != q) v.append((char) c);
                e.attrs.put(k.toString(), unesc(v.toString()));
                c = must();
            }
            if (top && local(e.name).equals("stream")) return e;
            // content
            StringBuilder txt = new StringBuilder();
            while (true) {
                c = must();
                if (c != '<') { txt.append((char) c); continue; }
                int d = peek();
                if (d == '/') {
                    while (must() != '>') { }
                    e.text = unesc(txt.toString());
                    if (!e.children.isEmpty() && e.text.trim().isEmpty()) e.text = "";
                    return e;
                }
                if (d == '!') {
                    must();
                    String cd = skipBang();
                    if (cd != null) txt.append(esc(cd));
                    continue;
                }
                if (d == '?') { skipDecl(); continue; }
                e.children.add(element(false));
            }
        }

        private static boolean isSpace(int c) { return c == ' ' || c == '\n' || c == '\r' || c == '\t'; }
    }

    static String unesc(String s) {
        if (s.indexOf('&') < 0) return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            int semi;
            if (ch == '&' && (semi = s.indexOf(';', i)) > 0 && semi - i < 10) {
                String ent = s.substring(i + 1, semi);
                String r = null;
                switch (ent) {
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "amp": r = "&"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    default:
                        try {
                            if (ent.startsWith("#x")) r = new String(Character.toChars(Integer.parseInt(ent.substring(2), 16)));
                            else if (ent.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(ent.substring(1))));
                        } catch (NumberFormatException ignored) { }
                }
                if (r != null) { sb.append(r); i = semi; continue; }
            }
            sb.append(ch);
        }
        return sb.toString();
    }
}
