/*
 * Eleven fixed string names whose values sometimes differ from the constant names, so USERMESSAGES
 * is "UsersMessages" and DISPLAYNAME is "Displayname".
 */
package general;

public interface ReplyKeys {
    String USERMESSAGES = "UsersMessages";
    String PARENT_MESSAGE = "ParentMessage";
    String CHILD_MESSAGE = "ChildMessage";
    String ISFILE = "IsFile";
    String MESSAGE = "Message";
    String FILEID = "FileID";
    String FILEHASH = "FileHash";
    String DISPLAYNAME = "Displayname";
    String IS_DRIVE_FILE = "IsDriveFile";
    String DATE = "Date";
    String PARENTKEY = "ParentKey";
}
