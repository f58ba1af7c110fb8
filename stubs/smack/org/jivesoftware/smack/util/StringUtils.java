// Replacement for the modified Smack 3.x library (not served by any registry); written from the app's calls.
package org.jivesoftware.smack.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/** JID helpers ("node@domain/resource") and small encoders used by the library. */
public class StringUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] ALNUM = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    /** The node (user) part, "" when the JID has none. */
    public static String parseName(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        if (at <= 0) return "";
        return jid.substring(0, at);
    }

    /** The domain part. */
    public static String parseServer(String jid) {
        if (jid == null) return null;
        int at = jid.indexOf('@');
        String rest = at + 1 > jid.length() ? "" : jid.substring(at + 1);
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** The resource after the first '/', "" when absent. */
    public static String parseResource(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        if (slash < 0 || slash + 1 > jid.length()) return "";
        return jid.substring(slash + 1);
    }

    /** The JID without its resource. */
    public static String parseBareAddress(String jid) {
        if (jid == null) return null;
        int slash = jid.indexOf('/');
        if (slash < 0) return jid;
        if (slash == 0) return "";
        return jid.substring(0, slash);
    }

    /** True when the JID has node, domain and a non-empty resource. */
    public static boolean isFullJID(String jid) {
        if (jid == null) return false;
        return parseName(jid).length() > 0 && parseServer(jid).length() > 0 && parseResource(jid).length() > 0;
    }

    /** Random letters and digits of the given length (null for length < 1). */
    public static String randomString(int length) {
        if (length < 1) return null;
        char[] buf = new char[length];
        for (int i = 0; i < length; i++) buf[i] = ALNUM[RANDOM.nextInt(ALNUM.length)];
        return new String(buf);
    }

    /** Lower-case hex SHA-1 of the UTF-8 bytes. */
    public static String hash(String data) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] d = md.digest(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encodeBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] decodeBase64(String data) {
        return Base64.getMimeDecoder().decode(data == null ? "" : data.trim());
    }
}
