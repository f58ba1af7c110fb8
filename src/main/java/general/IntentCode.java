/*
 * Fixes the integer request codes that pair a started activity or picker with the result it
 * returns: 3000 through 3009 in sequence, plus 50 for the voice-call activity. Every value differs
 * from the others and from the permission code 1 in Info.
 */
package general;

public interface IntentCode {


    public static final int REQUEST_CODE_RINGTONE_PICKER        = 3000;
    public static final int REQUEST_CODE_WALLPAPER_PICKER       = 3001;
    public static final int REQUEST_CODE_WALLPAPER_RESET        = 3002;
    public static final int REQUEST_CODE_ANNOUNCEMENT_ATTACHMENT        = 3003;
    public static final int REQUEST_CODE_ROOM_PHOTO        = 3004;
    public static final int REQUEST_CODE_ROOM_CAMERA        = 3005;
    public static final int REQUEST_CODE_WALLPAPER_PREVIEW        = 3006;

    public static final int REQUEST_CODE_FILE_ACCESS        = 3007;
    public static final int REQUEST_CODE_PICKER_DRIVE       = 3008;

    public static final int REQUEST_CODE_PICKER_RECEIVED_FILE       = 3009;

    public static final int REQUEST_CODE_ACTIVITY_VOICECALL       = 50;



}
