/*
 * Holds fixed string names as constants, so code that implements or references this interface
 * shares one spelling for each name.
 */
package general;

public interface StringAttributes {
    String OP_MTABLE = "mtable";
    String OP_YEAR_MONTH = "yearmonth";
    String OP_MODE = "mode";
    String OP_UDATE = "udate";
    String OP_MINIFY = "minify";
    /**
     * Unlike the other values, this one is an upper-case letter, and mixed-case text appears only
     * in OP_MISSING_USERS, so the exact case is part of each value.
     */
    String OP_G = "G";
    String OP_RSSINGLECHAT = "rssinglechat";
    String OP_RSID = "rsid";
    String OP_RID = "rid";
    String OP_SYNCDATE = "syncdate";
    /**
     * The two OP_MYGROUP_ constants hold the plain words "updateddate" and "refreshdate", with no
     * group prefix in the value.
     */
    String OP_MYGROUP_UPDATEDDATE = "updateddate";
    String OP_MYGROUP_REFRESHDATE = "refreshdate";
    String OP_SYNCPERSONALMESSAGE = "syncpersonalmessage";
    String OP_SVAL = "sval";
    String OP_FD = "fd";
    String OP_PKEY = "pkey";
    String OP_VKEY = "vkey";
    String OP_TDT = "tdt";
    String OP_DT = "dt";
    String OP_TD = "td";
    String OP_DNAME = "dname";
    String OP_DTYPE = "dtype";
    String OP_CALL = "call";
    String OP_TMSG = "tmsg";
    String OP_LOCATION = "location";
    String OP_TZ = "tz";
    String OP_HASH = "hash";
    String OP_FNAME = "fname";
    String OP_GKEY = "gkey";
    String OP_CHATROOMKEY = "chatroomkey";
    String OP_CHATROOMNAME = "chatroomname";
    String OP_ADMIN_ONLY_CHAT = "adminonlychat";
    String OP_LEAVEMODE = "leavemode";
    String OP_ADMIN = "admin";
    String OP_TITLE = "title";
    String OP_VERSION = "version";
    String OP_RM = "rm";
    String OP_REMOTESERVER = "remoteserver";
    String OP_RTIME = "rtime";
    String OP_VM = "vm";
    String OP_SHARE_NOTE = "sharenote";
    String OP_DRIVE_FILE = "drivefile";
    String OP_STATUS_ID = "statusid";

    /**
     * Values below are mostly lowercase words joined with no separator, and some differ in wording
     * from their names, such as "drivemodifyfile" under OP_DRIVE_MODIFIED_FILE.
     */
    String OP_AUTODOWNLOAD = "autodownload";
    String OP_NO_FILE_DOWNLOAD = "nofiledownload";
    String OP_NO_OFFLINE_FILE = "noofflinefile";
    String OP_DRIVE_V_KEY = "drivevkey";
    String OP_DRIVE_MODIFIED_FILE = "drivemodifyfile";
    /**
     * The value is "userscount", with an s that the constant name lacks.
     */
    String OP_USERCOUNT = "userscount";
    String OP_MISSING_USERS = "missingUsers";
    String OP_PLUGING_ID = "pluginid";
    String OP_FILEID = "fileid";
    String OP_ORG_HASH = "orghash";
    String OP_FOLDER = "folder";
    String OP_FILENAME = "filename";
    String OP_ORDER_BY = "orderby";
    String OP_ORDER_TYPE = "ordertype";
    String OP_UPDATE_ONLY = "updateonly";
    String OP_TRASH = "trash";
    String OP_ROOMS = "rooms";
    String OP_TASKTYPE = "tasktype";
}
