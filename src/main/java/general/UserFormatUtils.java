/*
 * Loads and holds, in one shared instance, the colors, text spans, status icons and localized
 * presence labels that screens use to style user entries. A caller first creates the instance
 * through initialize or getInstance(Context). That decodes every bitmap, builds the spans and
 * reads the label strings once. Later callers read the ready-made spans and bitmaps from the
 * public fields and getters. reloadColors rebuilds only the color spans and the two static colors
 * it touches. The Presence.Mode mapping and the numbered icon lookups turn raw mode names and
 * integers into a label or a bitmap, with "" or null for anything unmatched.
 */
package general;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

import org.jivesoftware.smack.packet.Presence;

import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.R;

public class UserFormatUtils {
    /**
     * These static colors are shared by every instance and by callers that never obtain one. Only
     * COLOR_DETAILTEXT and COLOR_HIGHLIGHT are changed later, by reloadColors.
     */
    public static int COLOR_ONLINE = Color.parseColor("#000000");
    public static int COLOR_OFFLINE = Color.parseColor("#9c9e9c");

    public static int COLOR_STATUS = Color.parseColor("#ff8c00");
    public static int COLOR_STATUS_OFFLINE = Color.parseColor("#e5e5e5");

    /**
     * Starts with the light-mode value. reloadColors may overwrite it with the night-mode value,
     * so read it after the instance is set up.
     */
    public static int COLOR_DETAILTEXT = Color.parseColor("#9c9e9c");
    /**
     * Stays 0 until reloadColors first runs, so getHighLightColor and highlightColorSpan give 0 if
     * called before the instance is created.
     */
    private static int COLOR_HIGHLIGHT;

    /**
     * Fixed English labels. They are separate from the instance's ONLINE and OFFLINE fields, which
     * init fills from localized resources.
     */
    public static String TXT_ENG_ONLINE = "Online";
    public static String TXT_ENG_OFFLINE = "Offline";


    /**
     * Shared instance. It stays null until initialize or getInstance(Context) runs.
     */
    private static UserFormatUtils formatutils = null;

    /**
     * Always builds a fresh instance and replaces any earlier one, so bitmaps and spans are
     * decoded again. Callers that kept the old instance or its span fields keep using the old
     * objects.
     */
    public static void initialize(Context context) {
        UserFormatUtils.formatutils = new UserFormatUtils();
        UserFormatUtils.formatutils.init(context);
    }

    /**
     * Creates the instance only on the first call. Later calls ignore the context and return the
     * existing object, even if it came from a different context.
     */
    public static UserFormatUtils getInstance(Context context) {
        if (formatutils == null) {
            UserFormatUtils.formatutils = new UserFormatUtils();
            UserFormatUtils.formatutils.init(context);
        }
        return formatutils;
    }

    /**
     * Returns null until one of the two methods above has run, so callers must set up the instance
     * first.
     */
    public static UserFormatUtils getInstance() {
        return formatutils;
    }

    /**
     * Called once per new instance, right after the constructor. Field initializers such as "=
     * null" have already run by then, so the values assigned here are not overwritten by the
     * declarations further down.
     */
    private void init(Context context) {
        Resources resources = context.getResources();

        // Runs before the bitmaps are decoded. It needs MyApplication.appInstance to exist,
        // because reloadColors asks it for the night-mode flag.
        reloadColors(context);

        // Each decodeResource call decodes a bitmap once here. The getters and image spans then
        // hand out these same Bitmap objects rather than decoding on each use.
        bitmap_online = BitmapFactory.decodeResource(resources, R.drawable.icon_status_online);
        bitmap_offline = BitmapFactory.decodeResource(resources, R.drawable.icon_status_offline);
        bitmap_status = BitmapFactory.decodeResource(resources, R.drawable.icon_status_idle);
        bitmap_announcement = BitmapFactory.decodeResource(resources, R.drawable.icon_announcement);
        bitmap_mobile = BitmapFactory.decodeResource(resources, R.drawable.icon_status_mobile);

        bitmap_mobile_online = BitmapFactory.decodeResource(resources, R.drawable.icon_status_mobile_online);

        bmp_user_mOnline = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mobile_online_n);
        bmp_user_mOffline = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_mobile_n);

        // The 17 numbered bitmaps fill a table that getNidBitmap reads by index 1 to 17.
        bitmap_nid_one = BitmapFactory.decodeResource(resources, R.drawable.icon_network_one);
        bitmap_nid_two = BitmapFactory.decodeResource(resources, R.drawable.icon_network_two);
        bitmap_nid_three = BitmapFactory.decodeResource(resources, R.drawable.icon_network_three);
        bitmap_nid_four = BitmapFactory.decodeResource(resources, R.drawable.icon_network_four);
        bitmap_nid_five = BitmapFactory.decodeResource(resources, R.drawable.icon_network_five);
        bitmap_nid_six = BitmapFactory.decodeResource(resources, R.drawable.icon_network_six);
        bitmap_nid_seven = BitmapFactory.decodeResource(resources, R.drawable.icon_network_seven);
        bitmap_nid_eight = BitmapFactory.decodeResource(resources, R.drawable.icon_network_eight);
        bitmap_nid_nine = BitmapFactory.decodeResource(resources, R.drawable.icon_network_nine);
        bitmap_nid_ten = BitmapFactory.decodeResource(resources, R.drawable.icon_network_ten);
        bitmap_nid_eleven = BitmapFactory.decodeResource(resources, R.drawable.icon_network_eleven);
        bitmap_nid_twelve = BitmapFactory.decodeResource(resources, R.drawable.icon_network_twelve);
        bitmap_nid_thirteen = BitmapFactory.decodeResource(resources, R.drawable.icon_network_thirteen);
        bitmap_nid_fourteen = BitmapFactory.decodeResource(resources, R.drawable.icon_network_fourteen);
        bitmap_nid_fifteen = BitmapFactory.decodeResource(resources, R.drawable.icon_network_fifteen);
        bitmap_nid_sixteen = BitmapFactory.decodeResource(resources, R.drawable.icon_network_sixteen);
        bitmap_nid_seventeen = BitmapFactory.decodeResource(resources, R.drawable.icon_network_seventeen);

        // The second set of 17, suffixed _w, is read by getNidBitmapWhite with the same 1 to 17
        // numbering.
        bitmap_nid_one_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_one_w);
        bitmap_nid_two_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_two_w);
        bitmap_nid_three_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_three_w);
        bitmap_nid_four_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_four_w);
        bitmap_nid_five_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_five_w);
        bitmap_nid_six_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_six_w);
        bitmap_nid_seven_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_seven_w);
        bitmap_nid_eight_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_eight_w);
        bitmap_nid_nine_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_nine_w);
        bitmap_nid_ten_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_ten_w);
        bitmap_nid_eleven_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_eleven_w);
        bitmap_nid_twelve_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_twelve_w);
        bitmap_nid_thirteen_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_thirteen_w);
        bitmap_nid_fourteen_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_fourteen_w);
        bitmap_nid_fifteen_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_fifteen_w);
        bitmap_nid_sixteen_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_sixteen_w);
        bitmap_nid_seventeen_w = BitmapFactory.decodeResource(resources, R.drawable.icon_network_seventeen_w);


        // Each ImageSpan wraps one of the bitmaps decoded above and aligns it to the text
        // baseline. These span objects are created once and shared through the public fields.
        online_imagespan = new ImageSpan(context, bitmap_online, ImageSpan.ALIGN_BASELINE);
        offline_imagespan = new ImageSpan(context, bitmap_offline, ImageSpan.ALIGN_BASELINE);
        status_imagespan = new ImageSpan(context, bitmap_status, ImageSpan.ALIGN_BASELINE);
        status_mobilespan = new ImageSpan(context, bitmap_mobile, ImageSpan.ALIGN_BASELINE);

        status_mobileonlinespan = new ImageSpan(context, bitmap_mobile_online, ImageSpan.ALIGN_BASELINE);

        announcement_imagespan = new ImageSpan(context, bitmap_announcement, ImageSpan.ALIGN_BASELINE);

        // This span is built from its own decoded bitmap, which is not stored in a field. It
        // differs from announcement_imagespan, which wraps bitmap_announcement.
        imgSpanAnnouncement = new ImageSpan(context, BitmapFactory.decodeResource(resources, R.drawable.icon_announcement_2), ImageSpan.ALIGN_BASELINE);


        // Scales the spanned text to 85 percent of its size. For example, 20sp text is drawn at
        // 17sp.
        spn_personalmsg_size = new RelativeSizeSpan(0.85f);

        // Replaces the English defaults declared below with strings from the app's resources.
        // These are the texts that getString, getOnline and getOffline return.
        AWAY = resources.getString(R.string.idle);
        XA = resources.getString(R.string.stepped_out);
        LUNCH = resources.getString(R.string.lunch);
        MEET = resources.getString(R.string.meeting);
        DND = resources.getString(R.string.do_not_disturb);
        MOBILE = resources.getString(R.string.mobile);
        ONLINE = resources.getString(R.string.online);
        OFFLINE = resources.getString(R.string.offline);
    }

    /**
     * Rebuilds the color-dependent spans and resets the two static colors. A caller can run it
     * again, for example after the night-mode setting changes. Only the span fields are replaced:
     * spans already attached to text and bitmaps keep their old look.
     */
    public void reloadColors(Context context)
    {
        final Resources resources = context.getResources();
        // Read from resources on every reload, so the accent color follows the current
        // configuration of the given context.
        COLOR_HIGHLIGHT = resources.getColor(com.privalia.outputobo.R.color.colorAccent);
        // Night mode takes COLOR_DETAILTEXT from resources. Otherwise the field is set back to
        // the value set at startup.
        if(MyApplication.appInstance.isNightMode()) {
            COLOR_DETAILTEXT = Color.parseColor(resources.getString(com.privalia.outputobo.R.string.util_detail_txt_color));
        } else {
            COLOR_DETAILTEXT = Color.parseColor("#9c9e9c");
        }
        // Takes its color from a resource, not from COLOR_ONLINE. So it can differ from the spans
        // that onlineColorSpan and presenceTypeColorSpan create.
        online_foregroundcolorspan = new ForegroundColorSpan(
                ContextCompat.getColor(context, com.privalia.outputobo.R.color.util_textReadableColor));

        // Same accent color as COLOR_HIGHLIGHT, held as a single span object. highlightColorSpan
        // instead creates a new span on each call.
        highlight_fgcspn = new ForegroundColorSpan(resources.getColor(com.privalia.outputobo.R.color.colorAccent));
        offline_foregroundcolorspan = new ForegroundColorSpan(COLOR_OFFLINE);
        status_foregroundcolorspan = new ForegroundColorSpan(COLOR_STATUS);
        white_foregroundcolorspan = new ForegroundColorSpan(Color.WHITE);
        fgcspn_persnalmsg = new ForegroundColorSpan(COLOR_OFFLINE);
    }

    /**
     * Gives the value from the last reloadColors call, or 0 before any call.
     */
    public int getHighLightColor() {
        return  COLOR_HIGHLIGHT;
    }


    /**
     * Shared span instances that reloadColors assigns. They stay null on an instance until its
     * init has run.
     */
    public ForegroundColorSpan online_foregroundcolorspan = null;
    public ForegroundColorSpan white_foregroundcolorspan = null;
    public ForegroundColorSpan highlight_fgcspn = null;

    public ForegroundColorSpan offline_foregroundcolorspan = null;
    public ForegroundColorSpan status_foregroundcolorspan = null;
    public ForegroundColorSpan fgcspn_persnalmsg = null;


    /**
     * Static, so it works without an instance. It creates a new span each call, using the fixed
     * offline gray.
     */
    public static ForegroundColorSpan statusMessageColorSpan() {
        return new ForegroundColorSpan(COLOR_OFFLINE);
    }

    /**
     * These factories each return a new span on every call. A caller can then attach them to
     * several pieces of text without sharing one span object.
     */
    public ForegroundColorSpan onlineColorSpan() {
        return new ForegroundColorSpan(COLOR_ONLINE);
    }

    public ForegroundColorSpan offlineColorSpan() {
        return new ForegroundColorSpan(COLOR_OFFLINE);
    }

    public ForegroundColorSpan highlightColorSpan() {
        return new ForegroundColorSpan(COLOR_HIGHLIGHT);
    }

    /**
     * Chooses between the two fixed colors: true gives COLOR_ONLINE and false gives COLOR_OFFLINE.
     * The theme-based online_foregroundcolorspan is not used here.
     */
    public ForegroundColorSpan presenceTypeColorSpan(boolean online) {
        if (online) {
            return onlineColorSpan();
        } else {
            return offlineColorSpan();
        }
    }

    /**
     * Assigned in init and not rebuilt by reloadColors.
     */
    public ImageSpan online_imagespan = null;
    public ImageSpan offline_imagespan = null;
    public ImageSpan status_imagespan = null;
    public ImageSpan announcement_imagespan = null;


    public ImageSpan status_mobilespan = null;
    public ImageSpan status_mobileonlinespan = null;

    public ImageSpan imgSpanAnnouncement = null;

    /**
     * Set once in init to the 0.85 scale span.
     */
    public RelativeSizeSpan spn_personalmsg_size = null;


    /**
     * English defaults that init always replaces with resource strings. They are visible only
     * before init runs.
     */
    private String AWAY = "Idle";
    private String XA = "Stepped Out";
    private String LUNCH = "Lunch";
    private String MEET = "Meeting";
    private String DND = "Busy";
    private String MOBILE = "Mobile";
    private String ONLINE = "Online";
    private String OFFLINE = "Offline";

    /**
     * Decoded in init and handed out through the getters below or through getNidBitmap and
     * getNidBitmapWhite.
     */
    private Bitmap bitmap_offline = null;
    private Bitmap bitmap_online = null;
    private Bitmap bitmap_status = null;

    private Bitmap bmp_user_mOnline;
    private Bitmap bmp_user_mOffline;

    private Bitmap bitmap_announcement = null;
    private Bitmap bitmap_mobile = null;
    private Bitmap bitmap_mobile_online = null;
    private Bitmap bitmap_nid_one = null;
    private Bitmap bitmap_nid_two = null;
    private Bitmap bitmap_nid_three = null;
    private Bitmap bitmap_nid_four = null;
    private Bitmap bitmap_nid_five = null;
    private Bitmap bitmap_nid_six = null;
    private Bitmap bitmap_nid_seven = null;
    private Bitmap bitmap_nid_eight = null;
    private Bitmap bitmap_nid_nine = null;
    private Bitmap bitmap_nid_ten = null;
    private Bitmap bitmap_nid_eleven = null;
    private Bitmap bitmap_nid_twelve = null;
    private Bitmap bitmap_nid_thirteen = null;
    private Bitmap bitmap_nid_fourteen = null;
    private Bitmap bitmap_nid_fifteen = null;
    private Bitmap bitmap_nid_sixteen = null;
    private Bitmap bitmap_nid_seventeen = null;

    private Bitmap bitmap_nid_one_w = null;
    private Bitmap bitmap_nid_two_w = null;
    private Bitmap bitmap_nid_three_w = null;
    private Bitmap bitmap_nid_four_w = null;
    private Bitmap bitmap_nid_five_w = null;
    private Bitmap bitmap_nid_six_w = null;
    private Bitmap bitmap_nid_seven_w = null;
    private Bitmap bitmap_nid_eight_w = null;
    private Bitmap bitmap_nid_nine_w = null;
    private Bitmap bitmap_nid_ten_w = null;
    private Bitmap bitmap_nid_eleven_w = null;
    private Bitmap bitmap_nid_twelve_w = null;
    private Bitmap bitmap_nid_thirteen_w = null;
    private Bitmap bitmap_nid_fourteen_w = null;
    private Bitmap bitmap_nid_fifteen_w = null;
    private Bitmap bitmap_nid_sixteen_w = null;
    private Bitmap bitmap_nid_seventeen_w = null;


    public Bitmap getOnlineBitmap() {
        return bitmap_online;
    }

    public Bitmap getOfflineBitmap() {
        return bitmap_offline;
    }

    public Bitmap getStatusBitmap() {
        return bitmap_status;
    }

    public Bitmap getAnnouncementBitmap() {
        return bitmap_announcement;
    }

    public Bitmap getMobileOnlineBitmap() {
        return bitmap_mobile_online;
    }

    /**
     * Returns bitmap_mobile, the plain mobile icon. The online variant is a separate bitmap.
     */
    public Bitmap getMobileOfflineBitmap() {
        return bitmap_mobile;
    }

    public Bitmap getUserMobileOnline() {
        return bmp_user_mOnline;
    }

    public Bitmap getUserMobileOffline() {
        return bmp_user_mOffline;
    }

    /**
     * Maps the six handled modes to their localized labels. Any other mode falls through to the
     * default. A null mode throws NullPointerException in the switch.
     */
    private String getString(final Presence.Mode mode) {
        switch (mode) {
            case away:
                return AWAY;

            case xa:
                return XA;

            case dnd:
                return DND;


            case lunch:
                return LUNCH;

            case meet:
                return MEET;

            case mobile:
                return MOBILE;

            // Modes without a label of their own give an empty string, so callers can test isEmpty
            // instead of null.
            default:
                return "";
        }
    }

    /**
     * Converts the text to an enum constant by exact, case-sensitive name. So "lunch" gives the
     * lunch label, while "Lunch" or "" cause IllegalArgumentException and return "". A null
     * argument throws NullPointerException from valueOf, and that exception is not caught here.
     */
    public String getString(String mode) {
        try {
            return getString(Presence.Mode.valueOf(mode));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    public String getOnline() {
        return ONLINE;
    }

    public String getOffline() {
        return OFFLINE;
    }

    /**
     * Gives the numbered icon for 1 to 17. For example, 3 returns bitmap_nid_three. Zero, negative
     * values and anything above 17 return null, so callers must check for null before use.
     */
    public Bitmap getNidBitmap(int Nid) {
        Bitmap bitmap = null;
        switch (Nid) {
            case 1:
                bitmap = bitmap_nid_one;
                break;
            case 2:
                bitmap = bitmap_nid_two;
                break;

            case 3:
                bitmap = bitmap_nid_three;
                break;

            case 4:
                bitmap = bitmap_nid_four;
                break;

            case 5:
                bitmap = bitmap_nid_five;
                break;

            case 6:
                bitmap = bitmap_nid_six;
                break;

            case 7:
                bitmap = bitmap_nid_seven;
                break;

            case 8:
                bitmap = bitmap_nid_eight;
                break;

            case 9:
                bitmap = bitmap_nid_nine;
                break;

            case 10:
                bitmap = bitmap_nid_ten;
                break;

            case 11:
                bitmap = bitmap_nid_eleven;
                break;

            case 12:
                bitmap = bitmap_nid_twelve;
                break;

            case 13:
                bitmap = bitmap_nid_thirteen;
                break;

            case 14:
                bitmap = bitmap_nid_fourteen;
                break;

            case 15:
                bitmap = bitmap_nid_fifteen;
                break;

            case 16:
                bitmap = bitmap_nid_sixteen;
                break;

            case 17:
                bitmap = bitmap_nid_seventeen;
                break;

            // The catch-all case that makes out-of-range numbers return null.
            default:
                bitmap = null;
                break;

        }
        return bitmap;
    }

    /**
     * Uses the same numbering as getNidBitmap but returns the _w bitmaps. For example, 17 gives
     * bitmap_nid_seventeen_w and 18 gives null.
     */
    public Bitmap getNidBitmapWhite(int Nid) {
        Bitmap bitmap = null;
        switch (Nid) {
            case 1:
                bitmap = bitmap_nid_one_w;
                break;
            case 2:
                bitmap = bitmap_nid_two_w;
                break;

            case 3:
                bitmap = bitmap_nid_three_w;
                break;

            case 4:
                bitmap = bitmap_nid_four_w;
                break;

            case 5:
                bitmap = bitmap_nid_five_w;
                break;

            case 6:
                bitmap = bitmap_nid_six_w;
                break;

            case 7:
                bitmap = bitmap_nid_seven_w;
                break;

            case 8:
                bitmap = bitmap_nid_eight_w;
                break;

            case 9:
                bitmap = bitmap_nid_nine_w;
                break;

            case 10:
                bitmap = bitmap_nid_ten_w;
                break;

            case 11:
                bitmap = bitmap_nid_eleven_w;
                break;

            case 12:
                bitmap = bitmap_nid_twelve_w;
                break;

            case 13:
                bitmap = bitmap_nid_thirteen_w;
                break;

            case 14:
                bitmap = bitmap_nid_fourteen_w;
                break;

            case 15:
                bitmap = bitmap_nid_fifteen_w;
                break;

            case 16:
                bitmap = bitmap_nid_sixteen_w;
                break;

            case 17:
                bitmap = bitmap_nid_seventeen_w;
                break;

            default:
                bitmap = null;
                break;

        }
        return bitmap;
    }

    /**
     * True only when the text is exactly the name of the mobile constant. Null, empty and unknown
     * names give false, and so does a different case such as "MOBILE".
     */
    public boolean isMobileMode(String strMode) {
        boolean res = false;

        // The null check must come before isEmpty and valueOf, because both would throw on null.
        if (strMode == null) return false;

        if (strMode.isEmpty()) return res;

        try {
            // Enum constants are singletons, so comparing with == is enough once valueOf has
            // matched the name.
            res = Presence.Mode.mobile == Presence.Mode.valueOf(strMode);
        } catch (IllegalArgumentException e) {
            res = false;
        }

        return res;
    }


    /**
     * Creates a new bold span on each call, so each piece of text can have its own span object.
     */
    public StyleSpan boldSpan() {
        return new StyleSpan(Typeface.BOLD);
    }
}
