package emoji;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts emoji between the text form of wall messages on the server (numeric character
 * references, e.g. "&#x1F600;") and the characters shown on the device.
 */
public class EmojiUtil {
    private static final Pattern REFERENCE = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);");

    private static EmojiUtil instance = null;

    public static synchronized EmojiUtil getInstance() {
        if (instance == null) {
            instance = new EmojiUtil();
        }
        return instance;
    }

    /** Server text to display text: every numeric reference becomes its character. */
    public String parseEmojiTextToEmojiWallMessage(String message) {
        if (message == null || message.indexOf("&#") < 0) {
            return message;
        }
        Matcher matcher = REFERENCE.matcher(message);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String number = matcher.group(1);
            int codePoint;
            try {
                codePoint = number.charAt(0) == 'x'
                        ? Integer.parseInt(number.substring(1), 16)
                        : Integer.parseInt(number);
            } catch (NumberFormatException e) {
                continue;
            }
            if (!Character.isValidCodePoint(codePoint)) {
                continue;
            }
            matcher.appendReplacement(sb, Matcher.quoteReplacement(new String(Character.toChars(codePoint))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /** Display text to server text: every emoji character becomes a numeric reference. */
    public String parseEmojiToEmojiTextWallMessage(String message) {
        if (message == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(message.length());
        int i = 0;
        while (i < message.length()) {
            int codePoint = message.codePointAt(i);
            if (isEmoji(codePoint)) {
                sb.append("&#x").append(Integer.toHexString(codePoint).toUpperCase()).append(';');
            } else {
                sb.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /** Pictographs outside the basic plane, symbol blocks, and the emoji joiners and selectors. */
    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)
                || codePoint == 0x200D
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F);
    }
}
