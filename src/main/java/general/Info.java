/*
 * Holds shared constants that other code reads by referencing or implementing this interface. They
 * cover text separators and their regex forms for splitting, tag and broadcast names, numeric
 * codes kept as strings, preference keys, extra keys and date patterns. Every field of an
 * interface is implicitly public, static and final, so the repeated modifiers change nothing, and
 * an implementing class can use the names unqualified. Nothing here holds state or runs code.
 * Matching happens by comparing these exact values, so two pieces of code agree only when both use
 * the same constant.
 */
package general;

public interface Info {

    /**
     * A lone apostrophe; inside a SimpleDateFormat pattern such as DATE_FORMAT this same character
     * opens and closes literal text, which is how the T there is kept apart from the field
     * letters.
     */
    public static final String SINGEQUOTE = "'";

    public static final String CONFERENCE = "conference";

    public static final String EMPTY = "";
    public static final String SPACE_ONE = " ";
    /**
     * Regex form of the caret, meant for String.split: "a^b".split(CAP) gives a and b, whereas
     * "a^b".split(SEPARATOR_CAP) returns the input whole, because a bare caret is a start-of-input
     * anchor; join with SEPARATOR_CAP and split with this one.
     */
    public static final String CAP = "\\^";
    /**
     * Three characters, a hyphen with one space on each side, so text built with it must be
     * searched or split on the full spaced form, not on a bare hyphen.
     */
    public static final String HYPHEN = " - ";
    public static final String SEPARATOR_CAP = "^";
    public static final String BUZZ = "BUZZ!";
    /**
     * The at sign is not a regex metacharacter, so it can be passed to String.split as it is.
     */
    public static final String SEPARATOR = "@";
    /**
     * Two bars meant as literal text; passed straight to String.split it is read as a regex of
     * empty alternatives, so "a||b" would split into a, |, | and b, so look for it with indexOf or
     * contains, or quote it first.
     */
    public static final String SEPARATOR_OR = "||";
    /**
     * Same value as COMMA, so the two are interchangeable wherever only the string value counts.
     */
    public static final String SEPARATOR_COMMA = ",";
    /**
     * Literal bar for building strings; the matching split pattern is VERTICALBAR:
     * "a|b".split(VERTICALBAR) yields a and b, while splitting on this bare bar matches the empty
     * string and yields a, | and b.
     */
    public static final String SEPARATOR_VERTICALBAR = "|";

    public static final String SEPARATOR_SLASH = "/";

    public static final  String BROADCAST_NETWORK_STATUS  = "NetworkStatus";

    public static final String SERVERVERSION = "ServerVersion";
    public static final String USERUPDATEDDATE = "userupdateddate";
    public static final String GROUPUPDATEDDATE = "groupupdateddate";
    public static final String SINGLEJABBERID = "single@jabberid";
    public static final String REFRESHDATE = "refreshdate";
    /**
     * Colon and, two lines down, semicolon are not regex metacharacters, so both can go to
     * String.split unchanged, unlike the bar, the caret and the dot.
     */
    public static final String COLUN = ":";
    public static final String COMMA = ",";
    public static final String SEMICOLUN = ";";
    /**
     * The doubled backslash in source becomes one backslash in the string, giving the pattern that
     * matches a literal bar; it is the split-side partner of SEPARATOR_VERTICALBAR.
     */
    public static final String VERTICALBAR = "\\|";

    public static final String UNDERSCORE = "_";
    /**
     * As a regex a lone dot matches any character, so "a.b".split(DOT) leaves only empty strings
     * and returns an empty array; Media.getExtension splits on the escaped form instead.
     */
    public static final String DOT = ".";

    public static final String GC_TIME = "code000t";

    public static final String TMSG = "tmsg";
    /**
     * Multi-character token of letters and digits only, so as a split pattern it matches
     * literally; any field text that itself contained this token would be cut there as well.
     */
    public static final String GC_SEPARATOR = "code000split0";
    public static final String CONST_GROUPFILE_COM = "groupfile.com";

    public static final String ANNOUNCEMENT = "A";
    /**
     * Holds "1", the same value as FORWARD_MESSAGE and LOGDAY, so a bare comparison with "1"
     * cannot tell these apart; the field being read decides which one is meant.
     */
    public static final String SYMBOL_FORWARD = "1";
    /**
     * Parentheses are regex group markers, so this text needs Pattern.quote before use with split
     * or replaceAll, while contains and replace take it literally.
     */
    public static final String SYMBOL_LOCK = "(SC)";


    /**
     * User-visible sentence held as fixed English text; GROUPCHAT_MESSAGE further down is the same
     * kind of value.
     */
    public static final String FILE_BLOCKED_MESSAGE = "Sending Files feature is blocked in Output Server.";
    /**
     * None of the TAG_ values in this block repeats, and some contain spaces, so a lookup by exact
     * string always finds a single tag and the spaces are part of it.
     */
    public static final String TAG_ANNOUNCEMENT = "ANNOUNCEMENT";
    public static final String TAG_PREVIEW = "PREVIEW";
    public static final String TAG_VOICECALL = "VOICECALL";
    public static final String TAG_AUDIOSETTINGS = "AudioSettings";
    public static final String TAG_CHAT = "CHAT";
    public static final String TAG_CHANGEPASSWORD = "ChangePassword";
    public static final String TAG_LIST = "LIST";
    public static final String TAG_MYVIEW = "MYVIEW";
    public static final String TAG_PROFILE = "PROFILE";
    public static final String TAG_TASK = "Oum_OutputTask";
    public static final String TAG_TICKETDETAIL = "Oum_OutputDesk_TicketDetail";
    /**
     * This value is the leading part of TAG_TICKETDETAIL's value, so a startsWith test on it also
     * matches the ticket-detail tag; compare with equals.
     */
    public static final String TAG_DESK = "Oum_OutputDesk";
    public static final String TAG_VIEWINFO = "View Info";
    public static final String TAG_SETTINGS = "SETTINGS";
    public static final String TAG_PARTICIPANTS = "PARTICIPANTS";
    public static final String TAG_SETTINGSPROFILE = "SETTINGSPROFILE";
    public static final String TAG_FILTER = "Filter";
    public static final String TAG_POPUPWINDOW = "POPUPWINDOW";
    public static final String TAG_CHATNOTIFY = "ChatNotify";
    public static final String TAG_SELECTION = "SELECTION";
    public static final String TAG_DRIVE  = "OUM_DRIVE";
    public static final String TAG_FORGOTPASSWORD  = "FORGOTPASSWORD";
    public static final String TAG_OUM_WALLPAPER =  "OUM_WALLPAPER";
    public static final String TAG_OUM_SOLIDCOLOR =  "OUM_SOLIDCOLOR";
    public static final String TAG_OUM_MEDIA = "OUM_MEDIA";
    public static final String TAG_OUM_NEWGROUP = "OUM_NEWGROUP";
    /**
     * Differs from BROADCAST_DOODLE only in case, so an equalsIgnoreCase check would treat this
     * tag and that broadcast name as one.
     */
    public static final String TAG_DOODLE =  "DOODLE";
    public static final String TAG_NOTES =  "OUMNOTES";
    public static final String TAG_NOTESVIEW =  "OUMNOTES_VIEW";
    public static final String TAG_WALL = "OUMWALL";
    public static final String TAG_OUM_MYGROUPLIST = "OUM_MYGROUPLIST";
    public static final String TAG_MAIL = "MAIL";
    public static final String TAG_SELECT_USER = "SELECT USER";
    public static final String TAG_OUM_ANNOUNCEMENTUSERS = "OUM_ANNOUNCEMENTUSERS";
    public static final String TAG_OUM_EDITGROUP = "OUM_EDITGROUP";
    public static final String TAG_DOWNLOADLOG = "DOWNLOADLOG";
    /**
     * The BROADCAST_ names from here on are plain phrases, many with spaces and mixed case;
     * because matching is by exact string, case and every space are part of the name, and a
     * retyped literal that differs by one character never matches, so code should refer to the
     * constant.
     */
    public static final String BROADCAST_INFO = "Show message";
    public static final String BROADCAST_ACCOUNT = "Account Validation";
    public static final String BROADCAST_OD_UPDATE_SUBJECT = "OutputDesk Update Subject";
    public static final String BROADCAST_RESET_TABS = "ResetBottomTabs";
    public static final  String BROADCAST_UPDATE_TITLE  = "Update Title";
    public static final  String BROADCAST_SHOWTYPING  = "Show Typing";
    public static final  String BROADCAST_LOGIN_AUTHENTICATE  = "LoginScreen_Authenticate";
    public static final String BROADCAST_FRAGMENT_LIST_REFRESH_TABS = "fragment_List_RefreshTabs";
    public static final  String BROADCAST_UPDATE_ACKINDICATOR  = "Acknowledge Indicator";
    public static final  String BROADCAST_UPDATE_STATUS_INCHAT  = "Update Status in Chat";
    public static final  String BROADCAST_UPDATEPHOTO  = "UpdatePhoto";
    public static final  String BROADCAST_UPDATENAME  = "UpateName";
    public static final  String BROADCAST_MYPHOTO  = "MyPHOTO";
    public static final  String BROADCAST_MYNAME  = "MYNAME";
    public static final  String BROADCAST_USERINFO_PHOTO  = "UserInfo_photo";
    public static final  String BROADCAST_USERINFO_DEVICE  = "UserInfo_Device";
    public static final  String BROADCAST_USERINFO_GENERAL  = "UserInfo_info";
    public static final String BROADCAST_UPDATE_CALLRINGTONETITLE = "Call Ringtone Title";
    public static final String BROADCAST_MESSAGE_REFRESH = "Message Refresh";
    public static final String BROADCAST_REFRESH_MAIL = "RefreshMail";
    public static final String BROADCAST_MESSAGE_CHAT = "MessageChat";
    public static final String BROADCAST_STOPREFRESH = "StopRefresh";
    public static final String BROADCAST_USER_LOADING = "User Loading";
    public static final String BROADCAST_USER_LOADED = "USER LOADED";
    public static final String BROADCAST_REFRESH_USERLIST_RECEIVER = "RefreshUserList";
    public static final String BROADCAST_CLOSE = "CloseActivity";
    public static final String BROADCAST_FORCE_CLOSE = "ForceClose";
    /**
     * The only broadcast name here written in dotted package style; it still matches only by its
     * exact value.
     */
    public static final String BROADCAST_VOIP = "com.privalia.voipaction";
    public static final String BROADCAST_SHOWCHATS = "Show Chats";
    public static final String BROADCAST_SHOWSTATUS = "Show Status";
    public static final String BROADCAST_POPUP_MESSAGE = "Popup Message";
    public static final String BROADCAST_POPUP_DISMISS = "Popup Dismiss";

    /**
     * Begins with the full text of BROADCAST_POPUP_MESSAGE, so a prefix test on that name also
     * matches this one.
     */
    public static final String BROADCAST_POPUP_MESSAGECOLLECTION = "Popup Message Collection";

    public static final String BROADCAST_GCJOINED = "gcjoined";
    public static final String BROADCAST_GCNOTJOIN = "gcnotjoined";
    public static final String BROADCAST_REFRESH_CHATLIST = "ChatListRefresh";
    public static final String BROADCAST_YOU_REMOVED = "YouRemoved";
    public static final String BROADCAST_REQUEST_MESSAGESTATUS = "Request Message Status";
    public static final String BROADCAST_REFRESH_WALL = "Refresh Output Wall";
    public static final String BROADCAST_UNBIND_TEAMTALKSERVICE = "UnBindTeamTalkService";
    public static final String BROADCAST_BIND_TEAMTALKSERVICE = "BindTeamTalkService";
    public static final String BROADCAST_VOICE_CHAT_CREATECHANNEL = "Voice Chat Create Channel";
    public static final String BROADCAST_VOICE_CHAT_ACCEPTED = "Voice Chat Accepted";
    public static final String BROADCAST_VOICE_CHAT_CANCEL = "Voice Chat Cancel";
    public static final String BROADCAST_VOICE_CHAT_CLOSE = "Voice Chat Close";
    public static final String BROADCAST_VOICE_CHAT_START_TEAMTALK = "Voice Chat Start Team Talk";
    public static final String BROADCAST_VOICE_CHAT_CONNECTIONLOST = "Voice Chat ConnectionLost";
    public static final String BROADCAST_VOICE_CHAT_DISCONNECT = "Voice Chat Disconnect";
    public static final String BROADCAST_UPDATE_GROUPCHATCOUNT  = "GroupChatCount";
    public static final  String BROADCAST_REFRESH_MYHISTORY = "Privalia-Refresh MyHistory";

    public static final  String BROADCAST_REFRESH_ROOMLIST  = "Refresh Room list";
    public static final  String BROADCAST_REFRESH_POPUPITEMS  = "Refresh Popup Items";
    public static final  String BROADCAST_DISPLAY_ROOMPHOTO  = "Display Room Photo";
    public static final  String BROADCAST_ANNOUNCEMENT_MESSAGE = "Announcement Information Message";
    public static final  String BROADCAST_AVATAR_CHANGED = "AvatarChanged";
    public static final  String BROADCAST_AVATAR_CLEAR = "AvatarClear";
    public static final  String BROADCAST_ONGOING_VOICECALL = "OuputVoiceCallOnGoing";
    public static final  String BROADCAST_NOTES_REFRESH = "Notes Refresh";
    public static final  String BROADCAST_NOTES_SYNC_START = "Notes Sync Start";
    public static final  String BROADCAST_NOTES_SYNC_DONE = "Notes Sync Done";
    public static final  String BROADCAST_NOTES_SYNC_FAILED = "Notes Sync Failed";
    public static final  String BROADCAST_ANNOUNCEMENT_CLOSE = "Close Announcement Window";
    public static final  String BROADCAST_DOWNLOADLOG_DOWNLOADREQUESTSTATUS  = "DownloadRequestStatus";
    public static final  String BROADCAST_UPDATE_CHAT_WALLPAPER  = "update Chat WallPaper";
    public static final  String BROADCAST_PREVIEW_TRANSPARENT_HIDE  = "HIDE transparent";
    public static final  String BROADCAST_PREVIEW_TRANSPARENT_VISIBLE  = "Show transparent";
    public static final  String BROADCAST_DISABLE_ATTACHMENTS  = "Disable Attachments";
    public static final  String BROADCAST_DEVICE_MESSAGE_RECEIVED  = "Device Message Received";
    public static final  String BROADCAST_DEVICE_REGISTERED  = "Device Registered";
    public static final  String BROADCAST_DEVICE_UNREGISTERED  = "Device UnRegistered";
    public static final String BROADCAST_UNBIND_RECEIVER  = "unbind_service";
    public static final String BROADCAST_BIND_RECEIVER  = "bind_service";
    public static final String BROADCAST_CHAT_UNREAD_WINDOWCOUNT  = "UnReadChatWindowCount";
    public static final String BROADCAST_LAUNCH_LOGIN  = "Launch Login";
    public static final String BROADCAST_PERSONALMESSAGE_CHANGED = "Personal Message";
    public static final String BROADCAST_DISPLAYED_STATUS = "Displayed Status";
    public static final  String BROADCAST_RESET_GC  = "Reset Gc";
    public static final String BROADCAST_MSG_NOT_DELIVERD = "Message not Delivered";
    public static final String BROADCAST_SHOW_BOTTOMNAVIGATIONBAR = "ShowBottomNavigationbar";
    public static final String BROADCAST_HIDE_BOTTOMNAVIGATIONBAR = "HideBottomNavigationbar";
    /**
     * Begins with the full text of BROADCAST_MESSAGE_REFRESH, so only an equals check keeps the
     * two apart.
     */
    public static final String BROADCAST_MESSAGE_REFRESH_NOTSCROLL = "Message Refresh not Scroll";
    public static final String BROADCAST_DOODLE = "Doodle";
    public static final String BROADCAST_SHOW_MSGBOX_INFO = "Show Info To User";
   public static final String BROADCAST_SECUREMODE = "Securemode";
    public static final String BROADCAST_POPUPALERT = "popupAlertAction";
    /**
     * Begins with the full text of BROADCAST_SECUREMODE, so a prefix test on that name matches
     * both.
     */
    public static final String BROADCAST_SECUREMODE_VALUE = "Securemodevalue";
    public static final String BROADCAST_STATUS_CHANGE = "ActiveUserStatusChange";



    public static final String MESSAGE_FROM_CURRENT_DEVICE = "messagefrommydevice";

    //MT Types
    public static final String MT_LOG_REQUEST = "15";
    /**
     * Type codes are kept as decimal strings and compared with equals, not numerically, so "02"
     * would not match MT_2.
     */
    public static final String MT_2 = "2" ;

    /**
     * Command codes use the same string form, and some names share a value: CMD_MAIL also holds 8
     * and CMD_NOUPDATECLIENT also holds 52, so a string switch cannot use both names of such a
     * pair as case labels, and a match on one is a match on the other.
     */
    public static final String CMD_8 = "8";
    public static final String CMD_56 = "56";
    public static final String CMD_52 = "52";
    public static final  String CMD_13 = "13";
    public static final String CMD_LOG = "11";
    public static final String CMD_MAIL = "8";
    public static final String CMD_OTHERS = "5";
    public static final String CMD_REGISTERID = "42";
    public static final String CMD_ROOMLOG = "62";
    public static final String CMD_ROOM_AVAILABLE = "44";
    public static final String CMD_UPDATECLIENT = "41";
    public static final String CMD_FILE_REQUEST = "57";
    public static final String CMD_NOUPDATECLIENT = "52";
    /**
     * Not the same value as MT_LOG_REQUEST (15), even though both names mention a log request.
     */
    public static final String CMD_LOG_REQUEST = "43";
    public static final String CMD_65 = "65";
    public static final String CMD_66 = "66";
    public static final String CMD_67 = "67";
    public static final String CMD_70 = "70";
    public static final String CMD_71 = "71";
    public static final String CMD_68 = "68";
    public static final String CMD_69 = "69";
    public static final String CMD_74 ="74";

    public static final String CMD_80 = "80";
    public static final String CMD_86 = "86";
    public static final String CMD_89 = "89";


    public static final String CMD_87 = "87";

    public static final String CMD_94 = "94";

    /**
     * A code in the same string form as the CMD_ values but without that prefix, so a search by
     * prefix will not find it.
     */
    public static final String LOG_FINISHED ="61";
    public static final String LOGDAY = "1";
    /**
     * What makes two preference keys the same entry is only their string value, so renaming a
     * constant is harmless, while changing a value means anything saved under the old string is no
     * longer found.
     */
    public static final String PREFERENCE_MY_GROUP_REFRESHDATE = "pref_mygroup_refreshdate";
    public static final String PREFERENCE_MY_GROUP_UPDATEDDATE = "pref_mygroup_updateddate";

    public static final String PREFERENCE_LAST_LOGIN_DATE= "pref_last_login_date";
    public static final String PREFERENCE_IPRANGE_INFO = "pref_iprange_info";

    public static final String PREFERENCE_IPRANGE_UDATE = "pref_iprange_udate";

    public static final String PREFERENCE_WALLPAPER = "pref_wallpaper";
    public static final String PREFERENCE_WALLURL = "PreferenceWallUrl";
    public static final String PREFERENCE_SELECTED_LANGUAGE = "pref_selected_language";

    /**
     * A second run of command codes, not in numeric order; before adding one, check every CMD_
     * value in this interface, since equal strings cannot be told apart.
     */
    public static final String CMD_106 = "106";
    public static final String CMD_105 = "105";
    public static final String CMD_90 = "90";
    public static final String CMD_100 = "100";
    public static final String CMD_101 = "101";

    public static final String CMD_110 = "110";
    public static final String CMD_111 = "111";
    public static final String CMD_103  = "103";
    public static final String CMD_104 = "104";
    public static final String CMD_109 = "109";

    public static final String MDAY  = "mday";
    public static final  String CMD_108 = "108";
    public static final String ALL = "All";
    public static final  String TODAY  = "today";
    /**
     * Declared as short, so it is widened to int in any arithmetic: ZERO + 1 is an int.
     */
    public static final short ZERO = 0;
    public static final  String PREFERENCE_DESK_CONFIG  = "PreferenceDeskConfig";
    public static final String OUTPUTDESK     = "Output Desk";
    public static final String ME = "Me";
    public static final  String NEWLINE = "\n";
    /**
     * Short value 60; SECONDS * 1000 is computed as an int and gives 60000, equal to
     * ONE_MINUTE_IN_MILLIS.
     */
    public static final short SECONDS = 60;


    /**
     * Both brackets are regex metacharacters, and passing either one alone to String.split throws
     * PatternSyntaxException, so quote them or search with indexOf.
     */
    public static final  String BRACKET_OPEN  = "(";
    public static final  String BRACKET_CLOSE  = ")";



    /**
     * These extra keys carry the "privalia.outputmessenger." prefix, which sets them apart from bare
     * keys such as KEY_ACK ("ack") and KEY_HOST ("host").
     */
    public static final String KEY_JABBERID              = "privalia.outputmessenger.jabberid";
    public static final String KEY_USERID                = "privalia.outputmessenger.userid";
    public static final String KEY_TIME                  = "privalia.outputmessenger.time";
    public static final String KEY_MESSAGEID             = "privalia.outputmessenger.messageid";
    public static final String KEY_MESSAGE_TYPE          = "privalia.outputmessenger.messagetype";
    public static final String KEY_ACK                   = "ack";
    public static final String KEY_MESSAGE               = "privalia.outputmessenger.msg";
    public static final String KEY_ERROR_MSG             = "privalia.outputmessenger.errormsg";
    public static final String KEY_EMAIL_ADDRESS          = "privalia.outputmessenger.emailaddress";
    public static final String KEY_NAME                  = "privalia.outputmessenger.name";
    public static final String KEY_MT                    = "privalia.outputmessenger.mt";
    public static final String KEY_SHOW_ONGOINGCALL      = "privalia.outputmessenger.showongoingcall";
    public static final String KEY_OFF_THE_RECORD        = "privalia.outputmessenger.off-the-record";
    public static final String KEY_FILEPATH              = "privalia.outputmessenger.filepath";
    public static final String KEY_PARENTKEY             = "privalia.outputmessenger.parentkey";
    public static final String KEY_GROUP                 = "sriamx.outputmessenger.groupname";
    public static final String KEY_COLLECTIONS           = "privalia.outputmessenger.collections";
    public static final String KEY_VOICECALL_TYPE        = "privalia.outputmessenger.voicecalltype";
    public static final String KEY_CHANNEL_NAME          = "privalia.outputmessenger.channelname";
    public static final String KEY_HOST                  = "host";
    public static final String KEY_DEVICEINFO            = "privalia.outputmessenger.deviceinfo";
    public static final String KEY_DEVICELOCATION        = "privalia.outputmessenger.devicelocation";

    /**
     * GMT is a zone id that TimeZone.getTimeZone recognises, with zero offset and no daylight
     * saving; an id it did not recognise would fall back to GMT as well.
     */
    public static final  String TIMEZONE = "GMT";

    public static final String kEY_PREVIEW_TITILE       = "privalia.outputmessenger.previewtitle";
    public static final String KEY_INFO                  = "privalia.outputmessenger.info";
    public static final String KEY_SHOWTASKPROFILE       = "privalia.outputmessenger.showtaskprofile";
    public static final String KEY_FILEID                = "privalia.outputmessenger.fileid";
    public static final String KEY_FDESCRIPTION          = "privalia.outputmessenger.fdescription";
    public static final String ATTACHMENT_SUPPORT = "attachmentsupport";
    public static final  String PREFERENCE_LAST_MESSAGESTATUS_CATEGORYID  = "messagestatuscateogryid";
    public static final String SYNCFREQUENCY = "syncfrequency";
    /**
     * Dotted version text; equals and compareTo on such strings work character by character, so a
     * numeric ordering needs each part parsed first.
     */
    public static final String SERVER_VERSION_NUMBER = "1.0.69.0";
    public static final String APP_EXISTING_VERSION = "appExistingVersion";


    /**
     * Short 5; 5 * ONE_MINUTE_IN_MILLIS is computed in int as 300000 and fits easily.
     */
    public static final short  SYNC_MIN =  5;


    public static final String FORWARD_MESSAGE = "1";
    public static final  String TXT_FILE = "FILE";

    /**
     * Counts held as strings, like TOTOL_MSG_20 below, need Integer.parseInt before arithmetic:
     * "5" + 1 concatenates to "51".
     */
    public static final String TOTAL_MSG = "5";

    /**
     * 60 seconds times 1000 milliseconds as an int; multiplying it by more than 35791 minutes
     * exceeds Integer.MAX_VALUE and wraps, unless one operand is made long first.
     */
    public static final int ONE_MINUTE_IN_MILLIS = 60000;

    public static final short DISTANCE = 5;
    public static final  String CLIP_LABEL = "filepath";
    public static final String GROUPCHAT_MESSAGE ="Current group chat can not be continued. Create a new one.";

    public static final String TOTOL_MSG_20 = "20";
    /**
     * The two names differ, so storage opened under one does not see entries written under the
     * other.
     */
    public static final  String PREFERENCE_NAME = "OutputPrefrences";
    public static final  String PREFERENCE_DESKCHAT = "OutputDeskPrefrences";
    public static final  String PREFERENCE_AUDIO_VOICECALL_RINGTONE = "pref_audio_voicecallringtone";
    public static final  String PREFERENCE_AUDIO_VOICEACTIVATION_LEVEL = "pref_audio_voiceactivationlevel";
    public static final  String PREFERENCE_AUDIO_MASTER_VOLUME = "pref_audio_mastervolume";
    public static final  String PREFERENCE_CHANGEPASSWORD = "changepassword";
    public static final  String PREFERENCE_DISPLAYNAME = "displayname";

    public static final  String PREFERENCE_FILESAVED = "filesaved";

    /**
     * Each message-id key in this group has a companion key whose value is the same text with
     * _date added, so the id and its date are stored as two separate entries.
     */
    public static final  String PREFERENCE_SERVER_LAST_SYNCED_MESSAGEID = "serverlastsyncedmessageid";
    public static final  String PREFERENCE_LAST_STATUS_MESSAGEID = "laststatus_messageid";
    public static final  String PREFERENCE_LAST_READED_MESSAGEID = "laststatus_read_messageid";
    public static final  String PREFERENCE_LAST_STATUS_MESSAGEID_DATE = "laststatus_messageid_date";
    public static final  String PREFERENCE_LAST_READED_MESSAGEID_DATE = "laststatus_read_messageid_date";
    public static final  String PREFERENCE_LAST_ACKNOWLEDGED_MESSAGEID = "last_acknowledged_messageid";
    public static final  String PREFERENCE_LAST_ACKNOWLEDGED_DATE = "last_acknowledged_date";


    public static final  String KEY_CHATID = "privalia.outputmessenger.chatid";
    public static final  String KEY_ROWID = "privalia.outputmessenger.rowid";
    public static final  String KEY_CHATTYPE = "privalia.outputmessenger.chattype";
    /**
     * Keys with the "xmpp." prefix form a separate family from the "privalia.outputmessenger." keys.
     */
    public static final  String KEY_CHAT_MESSAGE = "xmpp.Message";
    public static final  String KEY_CHAT_FROM = "xmpp.From";
    /**
     * Same string as KEY_DISPLAYED_JABBERID, so in any key-value map both names address one entry,
     * and a put under either overwrites the other.
     */
    public static final  String KEY_XMPP_JABBERID = "xmpp.jabberid";
    public static final  String KEY_DISPLAYED_JABBERID = "xmpp.jabberid";
    public static final  String KEY_XMPP_PRESENCE_TYPE = "xmpp.presencetype";
    public static final  String KEY_XMPP_PRESENCE_MODE = "xmpp.presencemode";
    public static final  String KEY_CHAT_PACKETID = "xmpp.packetid";
    public static final  String KEY_DOWNLOADLOG_REQUESTSTATUS = "xmpp.downloadlogrequeststatus";

    public static final  String KEY_ROOM_TITLE = "privalia.outputmessenger.roomtitle";


    /**
     * Four-digit year, month and day, a quoted literal T, then 24-hour hours, minutes and seconds;
     * the pattern has no zone or milliseconds, so the zone comes from the formatter's own setting.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Same pattern text as DATE_FORMAT, so both format and parse identical strings, yet either can
     * be changed without touching the other.
     */
    public static final String DATE_FORMAT_REMINDER = "yyyy-MM-dd'T'HH:mm:ss";

    public static final String KEY_EDIT_MESSAGE = "privalia.outputmessenger.editmessage";
    public static final  String KEY_EDIT_PMESSAGE = "privalia.outputmessenger.pmessage";
    public static final  String KEY_EDIT_MESSAGEID = "privalia.outputmessenger.editmessageid";
    public static final  String KEY_EDIT_PMESSAGEID = "privalia.outputmessenger.pmessageid";
    public static final  String KEY_EDIT_PNAME = "privalia.outputmessenger.pname";

    public static final  String KEY_EDIT_PTIME = "privalia.outputmessenger.ptime";

    public static final  String KEY_SEARCH_TEXT  = "privalia.outputmessenger.searchtext";
    public static final  String KEY_POPUP_TITLE  = "privalia.outputmessenger.popuptitle";
    public static final  String KEY_POPUP_MESSAGELIST  = "privalia.outputmessenger.popupmessagelist";
    public static final  String KEY_CLOSE  = "privalia.outputmessenger.close";

    public static final  String KEY_RESTRICTED_JABBERID  = "privalia.outputmessenger.retrictedjabberid";

    public static final String KEY_NOTIFICATION = "privalia.outputmessenger.notification";

    public static final  String KEY_FILEHASH= "privalia.outputmessenger.filehash";

    public static final  String KEY_FILE= "privalia.outputmessenger.file";

    public static final String KEY_DRIVE_FILE = "privalia.outputmessenger.drivefile";

    public static final  String KEY_MAILID = "privalia.outputmessenger.mailid";

    public static final  String KEY_NOTES_MESSAGEID = "privalia.outputmessenger.notesmessageid";

    public static final  String KEY_NOTES_MODE = "privalia.outputmessenger.notesmode";
    public static final  String PUSH_FIRED = "pushfired";

    /**
     * A bare key without the dotted prefix, like KEY_SHARENOTES_REVISION below; the two values
     * differ, so the two revision entries stay separate.
     */
    public static final  String KEY_NOTES_REVISION  = "notes_revision";

    public static final  String KEY_SHARENOTES_REVISION  = "sharenotes_revision";


    public static final  String KEY_ADDACCOUNT  = "privalia.outputmessenger.addaccount";

    /**
     * 1 lies outside the 3000 range and the 50 used in IntentCode, so its results cannot be
     * mistaken for theirs, and like those it fits in the lower 16 bits that Android's support
     * library requires of request codes.
     */
    public static final int REQUEST_CODE_APPPERMISSION = 1;

}
