/*
 * Holds each emoji category tab's emoji list, its default emoji and a drawable id for its icon, as
 * mutable state on the enum constants that all callers share. The recent category starts with no
 * list and no default. loadRecent fills both from a JSON array of strings kept in UtilPreference,
 * so it must run before that category is read. fromInt maps a stored position back to a constant.
 */
package com.privalia.srimaxutility.emoji.model;

import com.privalia.srimaxutility.R;
import com.privalia.srimaxutility.UtilPreference;
import com.privalia.srimaxutility.emoji.Emojicon;

import org.json.JSONArray;

public enum EmojiType
{
    RecentEmoji(null, null, R.drawable.icon_util_emoji_recent),
    PeopleEmoji(People.DATA, People.DATA[0], R.drawable.icon_util_emoji_smileys),
    NatureEmoji(Nature.DATA, Nature.DATA[0], R.drawable.icon_util_emoji_animal),
    FoodEmoji(Foods.DATA, Foods.DATA[0], R.drawable.icon_util_emoji_food),
    ActivityEmoji(Activity.DATA, Activity.DATA[0], R.drawable.icon_util_emoji_activity),
    /**
     * Unlike the other categories, the default for objects is the entry at index 11 rather than
     * the first.
     */
    ObjectsEmoji(Objects.DATA, Objects.DATA[11], R.drawable.icon_util_emoji_objects),
    PlacesEmoji(Places.DATA, Places.DATA[0], R.drawable.icon_util_emoji_places),
    SymbolsEmoji(Symbols.DATA, Symbols.DATA[0], R.drawable.icon_util_emoji_symbol),
    FlagsEmoji(Flags.DATA, Flags.DATA[0], R.drawable.icon_util_emoji_flags);

    /**
     * Only setEmojiCon replaces this list, and loadRecent calls it for the recent category.
     */
    private Emojicon[] DATA;
    private Emojicon emojicon;
    private int bmpResourceId;

    private EmojiType(Emojicon[] data, Emojicon emojicon, int bmpResourceId) {
        this.DATA = data;
        this.emojicon = emojicon;
        this.bmpResourceId = bmpResourceId;
    }

    /**
     * Values 0 to 8 follow declaration order, so fromInt(3) gives FoodEmoji, matching its ordinal;
     * any other value, such as -1 or 9, gives null.
     */
    public static EmojiType fromInt(int value)
    {
        switch (value) {
            case 0:
                return RecentEmoji;
            case 1:
                return PeopleEmoji;
            case 2:
                return NatureEmoji;
            case 3:
                return FoodEmoji;
            case 4:
                return ActivityEmoji;
            case 5:
                return ObjectsEmoji;
            case 6:
                return PlacesEmoji;
            case 7:
                return SymbolsEmoji;
            case 8:
                return FlagsEmoji;
            default:
                return null;
        }
    }

    public static void loadRecent()
    {
        final String recent = UtilPreference.getInstance().getAllRecentEmoji();
        final EmojiType recentType = EmojiType.RecentEmoji;
        final Emojicon defaultEmojiCon = Emojicon.fromString("\uD83D\uDD53");

        // An empty stored string yields a zero-length list rather than null, so the tab can still
        // be iterated.
        if (recent.isEmpty()) {
            recentType.setEmojiCon(new Emojicon[0]);
            recentType.setDefaultEmojiCon(defaultEmojiCon);
            return;
        }

        try {
            final JSONArray array = new JSONArray(recent);
            Emojicon[] emojiCons = new Emojicon[array.length()];
            for (int i = 0; i < array.length(); i++) {
                final String emoji = array.getString(i);
                emojiCons[i] = Emojicon.fromString(emoji);
            }
            // The list is stored only after every entry converts, so an entry that fails never
            // leaves a half-filled list.
            recentType.setEmojiCon(emojiCons);
            // The default is the same fixed emoji as in the empty case, whatever the list holds.
            recentType.setDefaultEmojiCon(defaultEmojiCon);
        } catch (Exception e) {
            // a malformed stored list leaves the recent entry unchanged
        }
    }

    public void setEmojiCon(Emojicon[] data) {
        this.DATA = data;
    }

    public void setDefaultEmojiCon(Emojicon emojicon) {
        this.emojicon = emojicon;
    }

    public Emojicon[] getEmojiCons() {
        return DATA;
    }

    public Emojicon getDefaultEmojiCon() {
        return emojicon;
    }

    public int getBitmapResourceId() {
        return bmpResourceId;
    }
}
