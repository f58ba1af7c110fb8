/*
 * Holds the chat appearance (bubble style and shadow, bubble color keys, font, wallpaper) and
 * moves it between three places: a JSON string in the app preference "Pref_chat_theme", a server
 * payload built by send and read by save(JSONObject), and the drawables, bitmaps and colors handed
 * to views. bind loads the preference, resolving color keys through ColorConstants into
 * background, text and time colors and choosing icon resources; with no stored preference it uses
 * setUpDefaultValue. A color key is a base key, optionally followed by a gradient suffix such as
 * "color5-gbottom", and most getters split on "-" to get one part or the other.
 */
package appearance;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.privalia.srimaxutility.Result;

import database.messengermodel.Model;

import general.AppearanceUtil;
import general.OUMWallPaper;

import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class ChatTheme {

    /**
     * When true, send reports empty bubble colors, which save(JSONObject) reads back as the
     * defaults color7 and color19.
     */
    public boolean defaultStyleEnabled;
    public BubbleStyle bubbleStyle;
    public BubbleShadow bubbleShadow;
    /**
     * Color arrays from ColorConstants.getColorValue. They are set by bind or setUpDefaultValue
     * and are not recomputed by the setters or by save(JSONObject).
     */
    public int[] incomingColor;
    public int[] outgoingColor;
    public int outgoingTxtColor;
    public int incomingTxtColor;
    public int outgoingTimeColor;
    public int incomingTimeColor;

    public int resourceIncomingEditIcon;
    public int resourceIncomingDeleteIcon;
    public int resourceIncomingSecurityIcon;

    public int resourceOutgoingEditIcon;
    public int resourceOutgoingDeleteIcon;
    public int resourceOutgoingSecurityIcon;

    /**
     * Local-form keys, e.g. "color7" or "color5-gbottom"; the server form adds a "bcolor-s" or
     * "bcolor-r" prefix.
     */
    private String outgoingColorKey;
    private String incomingColorKey;

    /**
     * Field names of the JSON stored in the preference; renaming one makes previously stored
     * themes fail to load in bind.
     */
    private final String KEY_BUBBLE_STYLE = "bubble_style";
    private final String KEY_BUBBLE_SHADOW = "bubble_shadow";
    private final String KEY_BUBBLE_OUTGOING_COLOR = "bubble_outgoing_color";
    private final String KEY_BUBBLE_INCOMING_COLOR = "bubble_incoming_color";
    private final String KEY_DEFAULT_STYLE_ENABLED = "default_style_enabled";
    private final String KEY_FONT_FAMILY = "font_family";
    private final String KEY_FONT_SIZE = "font_size";
    private final String KEY_WALLPAPER = "wall_paper";

    private ColorConstants cc;
    /**
     * When true, bind also derives the text, time and icon values; otherwise it reads only bubble
     * colors, style, shadow, font and wallpaper.
     */
    private boolean fullyLoad = true;
    private String fontFamily = "";
    private String fontSize = "";
    private String wallPaperStr = "";

    public ChatTheme() {
        this.cc = ColorConstants.getInstance();
        bind();
    }

    /**
     * Passing true leaves every field unset, including bubbleStyle and both color keys. The caller
     * must assign them, for instance through save(JSONObject), before save, send or any drawable
     * getter.
     */
    public ChatTheme(boolean skipAutoBind) {
        this.cc = ColorConstants.getInstance();
        if (!skipAutoBind)
            bind();
    }

    /**
     * Style and shadow are stored as ordinals, so they are resolved with the FromInt lookups. A
     * malformed stored value is logged, and fields not yet assigned when the exception occurs keep
     * their initial values.
     */
    private void bind() {
        String chatThemeStr = MyApplication.appInstance.valueForKeyFromPreference("Pref_chat_theme");
        if (chatThemeStr != null) {
            try {
                JSONObject jsonObject = new JSONObject(chatThemeStr);
                this.defaultStyleEnabled = jsonObject.getBoolean(KEY_DEFAULT_STYLE_ENABLED);
                this.bubbleStyle = BubbleStyle.styleFromInt(jsonObject.getInt(KEY_BUBBLE_STYLE));
                this.bubbleShadow = BubbleShadow.shadowFromInt(jsonObject.getInt(KEY_BUBBLE_SHADOW));
                // The font values are trimmed, but the wallpaper string is kept as stored.
                this.fontFamily = Model.getString(jsonObject, KEY_FONT_FAMILY).trim();
                this.fontSize = Model.getString(jsonObject, KEY_FONT_SIZE).trim();
                this.wallPaperStr = Model.getString(jsonObject, KEY_WALLPAPER);

                // getString requires both color keys to be present; a missing one throws
                // JSONException and skips everything after it.
                this.outgoingColorKey = jsonObject.getString(KEY_BUBBLE_OUTGOING_COLOR).trim();
                this.incomingColorKey = jsonObject.getString(KEY_BUBBLE_INCOMING_COLOR).trim();

                // verifyColorKey runs before any lookup, so all derived colors come from the
                // checked key and not the raw stored one.
                this.outgoingColorKey = cc.verifyColorKey(outgoingColorKey);
                this.incomingColorKey = cc.verifyColorKey(incomingColorKey);

                this.outgoingColor = cc.getColorValue(outgoingColorKey);
                this.incomingColor = cc.getColorValue(incomingColorKey);

                if (fullyLoad) {
                    this.outgoingTxtColor = cc.getTextColorValue(outgoingColorKey);
                    this.incomingTxtColor = cc.getTextColorValue(incomingColorKey);
                    this.outgoingTimeColor = cc.getTimeColorValue(outgoingColorKey);
                    this.incomingTimeColor = cc.getTimeColorValue(incomingColorKey);

                    // For each side, the partially black icons are used when isBlackColor is true
                    // for that side's key, and white icons otherwise.
                    if (cc.isBlackColor(outgoingColorKey)) {
                        resourceOutgoingEditIcon = R.drawable.icon_message_edit_partially_black;
                        resourceOutgoingDeleteIcon = R.drawable.icon_message_delete_partially_black;
                        resourceOutgoingSecurityIcon = R.drawable.icon_securechat_symbol_partially_black;
                    } else {
                        resourceOutgoingEditIcon = R.drawable.icon_message_edit_white;
                        resourceOutgoingDeleteIcon = R.drawable.icon_message_delete_white;
                        resourceOutgoingSecurityIcon = R.drawable.icon_securechat_symbol_white;
                    }

                    if (cc.isBlackColor(incomingColorKey)) {
                        resourceIncomingEditIcon = R.drawable.icon_message_edit_partially_black;
                        resourceIncomingDeleteIcon = R.drawable.icon_message_delete_partially_black;
                        resourceIncomingSecurityIcon = R.drawable.icon_securechat_symbol_partially_black;
                    } else {
                        resourceIncomingEditIcon = R.drawable.icon_message_edit_white;
                        resourceIncomingDeleteIcon = R.drawable.icon_message_delete_white;
                        resourceIncomingSecurityIcon = R.drawable.icon_securechat_symbol_white;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else setUpDefaultValue();
    }

    public void setOutgoingColorKey(String outgoingColorKey) {
        this.outgoingColorKey = outgoingColorKey;
    }

    public void setIncomingColorKey(String incomingColorKey) {
        this.incomingColorKey = incomingColorKey;
    }

    /**
     * Used when no theme has been stored: default style and shadow, color7 outgoing, color19
     * incoming, and empty font and wallpaper. The icon resource fields are not assigned here and
     * remain zero.
     */
    private void setUpDefaultValue() {
        this.bubbleStyle = BubbleStyle.Default;
        this.bubbleShadow = BubbleShadow.Default;
        this.outgoingColorKey = "color7";
        this.incomingColorKey = "color19";
        this.outgoingColor = cc.getColorValue(outgoingColorKey);
        this.incomingColor = cc.getColorValue(incomingColorKey);
        this.outgoingTimeColor = cc.getTimeColorValue(outgoingColorKey);
        this.incomingTimeColor = cc.getTimeColorValue(incomingColorKey);
        this.outgoingTxtColor = cc.getTextColorValue(outgoingColorKey);
        this.incomingTxtColor = cc.getTextColorValue(incomingColorKey);
        this.fontFamily = "";
        this.fontSize = "";
        this.wallPaperStr = "";
        this.defaultStyleEnabled = true;
    }

    /**
     * Writes the local form: style and shadow as ordinals, and the color keys unchanged. Any
     * failure, such as a null bubbleStyle, is swallowed and nothing is written.
     */
    public void save() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_BUBBLE_STYLE, bubbleStyle.ordinal());
            jsonObject.put(KEY_BUBBLE_SHADOW, bubbleShadow.ordinal());
            jsonObject.put(KEY_BUBBLE_OUTGOING_COLOR, outgoingColorKey);
            jsonObject.put(KEY_BUBBLE_INCOMING_COLOR, incomingColorKey);
            jsonObject.put(KEY_DEFAULT_STYLE_ENABLED, defaultStyleEnabled);

            jsonObject.put(KEY_FONT_FAMILY, fontFamily);
            jsonObject.put(KEY_FONT_SIZE, fontSize);
            jsonObject.put(KEY_WALLPAPER, wallPaperStr);

            MyApplication.appInstance.saveToPreference("Pref_chat_theme", jsonObject.toString());
        } catch (Exception ignored) {
        }
    }

    /**
     * Applies a theme received in server form and then persists it with save(); for example,
     * "bcolor-scolor5-gbottom" becomes the outgoing key "color5-gbottom". The keys revert to the
     * defaults only when both colors parse to empty, so a single empty side keeps an empty key.
     * Any exception skips the final save, leaving the fields assigned so far in memory.
     */
    public void save(JSONObject data) {
        try {
            this.bubbleStyle = BubbleStyle.styleFromString(Model.getString(data, "ChatBubbleStyle"));

            this.bubbleShadow = BubbleShadow.shadowFromString(Model.getString(data, "ChatBubbleShadow"));
            this.fontFamily = Model.getString(data, "ChatBubbleFontFamily");
            this.fontSize = Model.getString(data, "ChatBubbleFontSize");
            this.wallPaperStr = Model.getString(data, "WallPaper");

            String sendColorStr = parseColor(Model.getString(data, "ChatBubbleSendColor"));
            String receiveColor = parseColor(Model.getString(data, "ChatBubbleReceiveColor"));

            if (sendColorStr.isEmpty() && receiveColor.isEmpty()) {
                defaultStyleEnabled = true;
                outgoingColorKey = "color7";
                incomingColorKey = "color19";

            } else {
                defaultStyleEnabled = false;
                outgoingColorKey = sendColorStr;
                incomingColorKey = receiveColor;
            }
            save();
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the server form, the inverse of save(JSONObject): style and shadow strings, plus
     * colors carrying their direction prefix unless defaultStyleEnabled is set. Exceptions are
     * returned as Result.Error instead of being thrown.
     */
    public Result send() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ChatBubbleStyle", bubbleStyle.getStyleValue());
            jsonObject.put("ChatBubbleShadow", bubbleShadow.getShadowValue());
            jsonObject.put("ChatBubbleFontFamily", fontFamily);
            jsonObject.put("ChatBubbleFontSize", fontSize);
            jsonObject.put("WallPaper", wallPaperStr);
            if (defaultStyleEnabled) {
                jsonObject.put("ChatBubbleSendColor", "");
                jsonObject.put("ChatBubbleReceiveColor", "");
            } else {
                jsonObject.put("ChatBubbleSendColor", outgoingColorFullForm());
                jsonObject.put("ChatBubbleReceiveColor", incomingColorFullForm());
            }

            return MyApplication.appInstance.client.saveChatAppearanceSetting(jsonObject.toString());
        } catch (Exception e) {
            return new Result.Error(e);
        }
    }

    /**
     * "color5-gbottom" becomes "bcolor-scolor5-gbottom", which parseColor turns back into
     * "color5-gbottom".
     */
    private String outgoingColorFullForm() {
        return "bcolor-s" + outgoingColorKey;
    }

    private String incomingColorFullForm() {
        return "bcolor-r" + incomingColorKey;
    }

    // Strips the "bcolor-s" / "bcolor-r" prefix, keeping any gradient suffix
    private String parseColor(String key) {
        if (key.isEmpty())
            return key;
        // Splitting "bcolor-rcolor19" gives ["bcolor","rcolor19"], and substring(1) drops the
        // direction letter to leave "color19". A third part is the gradient suffix and is
        // re-attached. A non-empty key without "-" throws ArrayIndexOutOfBoundsException.
        String[] split = key.split("-");
        if (split.length == 3) {
            String suffix = split[1].substring(1);
            return suffix + "-" + split[2];
        }
        return split[1].substring(1);
    }

    /**
     * Only a key with exactly one "-" can carry a gradient: "color5-gbottom" gives Bottom, while
     * "color7" or an unknown suffix gives None.
     */
    private GradientType getGradientType(String key) {
        String[] split = key.split("-");
        if (split.length == 2) {
            switch (split[1]) {
                case "gright":
                    return GradientType.Right;
                case "gbottom":
                    return GradientType.Bottom;
                case "gdiagonally":
                    return GradientType.Diagonally;
                case "gtop":
                    return GradientType.Top;
                case "gleft":
                    return GradientType.Left;
            }
        }
        return GradientType.None;
    }

    /**
     * There are three wallpaper modes from OUMWallPaper. None uses the default history background,
     * a solid color paints the background, and otherwise the bitmap for the current orientation is
     * shown over a transparent background. Clearing the bitmap in the first two modes removes any
     * image set by an earlier call on the same view.
     */
    public void setUpWallPaper(Resources resources, ImageView imgWallPaper) {
        final OUMWallPaper wp = OUMWallPaper.getInstance();
        if (wp.isNone()) {
            imgWallPaper.setBackgroundColor(resources.getColor(R.color.chathistorybgcolor));
            imgWallPaper.setImageBitmap(null);
        } else if (wp.isSolidColor()) {
            imgWallPaper.setBackgroundColor(wp.getColorCode());
            imgWallPaper.setImageBitmap(null);
        } else {
            imgWallPaper.setScaleType(ImageView.ScaleType.MATRIX);
            imgWallPaper.setBackgroundColor(0);
            imgWallPaper.setImageBitmap(wp.getBitmap(resources.getConfiguration().orientation));
        }
    }


    /**
     * The full key, gradient suffix included, goes to getColorValue, and the gradient direction is
     * derived from the same key separately.
     */
    public Drawable getOutgoingChatBubble(Context context) {
        return AppearanceUtil.createDrawable(context, cc.getColorValue(outgoingColorKey),
                bubbleStyle, bubbleShadow, getOutgoingColorGradientType());
    }

    public Drawable getIncomingChatBubble(Context context) {
        return AppearanceUtil.createDrawable(context, cc.getColorValue(incomingColorKey),
                bubbleStyle, bubbleShadow, getIncomingColorGradientType());
    }

    /**
     * The file variants differ only by a DrawablePadding chosen from the current shadow; the
     * group-chat incoming variant uses its own mapping.
     */
    public Drawable getOutgoingChatBubbleFile(Context context) {
        return AppearanceUtil.createDrawable(context, cc.getColorValue(outgoingColorKey),
                bubbleStyle, bubbleShadow, getOutgoingColorGradientType(), getPaddingType(bubbleShadow));
    }

    public Drawable getIncomingChatBubbleFile(Context context) {
        return AppearanceUtil.createDrawable(context, cc.getColorValue(incomingColorKey),
                bubbleStyle, bubbleShadow, getIncomingColorGradientType(), getPaddingType(bubbleShadow));
    }

    public Drawable getIncomingChatBubbleGCFile(Context context) {
        return AppearanceUtil.createDrawable(context, cc.getColorValue(incomingColorKey),
                bubbleStyle, bubbleShadow, getIncomingColorGradientType(), getInComingGCPaddingType(bubbleShadow));
    }

    /**
     * Full gives Type3, the other three plain shadows give Type4, and Default and both embossed
     * shadows give Type2.
     */
    public DrawablePadding getInComingGCPaddingType(BubbleShadow shadow) {
        switch (shadow) {
            case Full:
                return DrawablePadding.Type3;
            case Top:
            case Center:
            case Bottom:
                return DrawablePadding.Type4;
            default:
                return DrawablePadding.Type2;
        }
    }

    /**
     * Unlike the group-chat mapping, TopEmbossed has its own Type7, while Default and
     * BottomEmbossed give Type1.
     */
    public DrawablePadding getPaddingType(BubbleShadow shadow) {
        switch (shadow) {
            case Full:
                return DrawablePadding.Type5;
            case Top:
            case Center:
            case Bottom:
                return DrawablePadding.Type6;
            case TopEmbossed:
                return DrawablePadding.Type7;
            default:
                return DrawablePadding.Type1;
        }
    }

    /**
     * The status bitmaps test the outgoing base key with its gradient suffix stripped, and each
     * call decodes a new bitmap.
     */
    public Bitmap getLocalStatusBitmap(Resources resources) {
        if (cc.isBlackColor(getOutgoingValidColorKey()))
            return BitmapFactory.decodeResource(resources, R.drawable.icon_msg_local_partially_black);
        else
            return BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_local_partially_white);
    }

    public Bitmap getDeliveredToServerBitmap(Resources resources) {
        if (cc.isBlackColor(getOutgoingValidColorKey()))
            return BitmapFactory.decodeResource(resources, R.drawable.icon_msg_deliverdtoserver_partially_black);
        else
            return BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_deliverdtoserver_partially_white);
    }

    public Bitmap getDeliveredBitmap(Resources resources) {
        if (cc.isBlackColor(getOutgoingValidColorKey()))
            return BitmapFactory.decodeResource(resources, R.drawable.icon_msg_deliverd_partially_black);
        else
            return BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_deliverd_partially_white);
    }

    public Bitmap getDeniedBitmap(Resources resources) {
        if (cc.isBlackColor(getOutgoingValidColorKey()))
            return BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_denied);
        else
            return BitmapFactory.decodeResource(resources, R.drawable.icon_recent_msg_denied_white);
    }

    public Bitmap getDisplayedBitmap(Resources resources) {
        // Picks between two displayed-state icons by exact match on the outgoing base key; any key
        // not listed gets the default icon.
        switch (getOutgoingValidColorKey()) {
            case "color7":
            case "color8":
            case "color9":
            case "color10":
            case "color11":
            case "color12":
            case "color15":
            case "color16":
            case "color17":
                return BitmapFactory.decodeResource(resources, R.drawable.icon_msg_displayed_blue2);
            default:
                return BitmapFactory.decodeResource(resources, R.drawable.icon_msg_displayed_blue);
        }
    }

    /**
     * "color5-gbottom" gives "color5"; a key without "-" is returned whole.
     */
    public String getOutgoingValidColorKey() {
        return outgoingColorKey.split("-")[0];
    }

    public String getIncomingValidColorKey() {
        return incomingColorKey.split("-")[0];
    }

    public GradientType getOutgoingColorGradientType() {
        return getGradientType(outgoingColorKey);
    }

    public GradientType getIncomingColorGradientType() {
        return getGradientType(incomingColorKey);
    }


    /**
     * The default getters return fixed resources that do not depend on the theme's fields.
     */
    public int getDefaultBGColor(Context context) {
        return ContextCompat.getColor(context, R.color.chathistorybgcolor);
    }

    public int getDefaultTextColor(Context context) {
        return ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor);
    }

    public int getDefaultIncomingBubble() {
        return R.drawable.icon_bubble_youwhite;
    }

    public int getDefaultOutgoingBubble() {
        return R.drawable.icon_bubble_me_green;
    }

    public int getDefaultEditIcon() {
        return R.drawable.icon_message_edit;
    }

    public int getDefaultDeleteIcon() {
        return R.drawable.icon_message_delete;
    }

    public int getDefaultSecureChatIcon() {
        return R.drawable.icon_securechat_symbol;
    }

    /**
     * These pass the full key, gradient suffix included, to isBlackColor.
     */
    public boolean isIncomingTxtDarkColor() {
        return cc.isBlackColor(incomingColorKey);
    }

    public boolean isOutgoingTxtDarkColor() {
        return cc.isBlackColor(outgoingColorKey);
    }

}
