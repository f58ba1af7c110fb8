package com.privalia.srimaxutility.emoji;

/**
 * One emoji of the picker: its text (one or more UTF-16 units, with any variation selector) and
 * an optional English name.
 */
public class Emojicon {

    public String emoji;
    public String name;

    private Emojicon(String emoji, String name) {
        this.emoji = emoji;
        this.name = name;
    }

    /**
     * For code points above 0xFFFF, which need a surrogate pair.
     */
    public static Emojicon fromCodePoint(int codePoint) {
        return new Emojicon(new String(Character.toChars(codePoint)), "");
    }

    public static Emojicon fromChar(char ch) {
        return new Emojicon(Character.toString(ch), "");
    }

    public static Emojicon fromString(String emoji) {
        return new Emojicon(emoji, "");
    }

    public static Emojicon fromString(String emoji, String name) {
        return new Emojicon(emoji, name);
    }
}
