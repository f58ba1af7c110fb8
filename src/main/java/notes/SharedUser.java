package notes;

import android.content.ContentValues;
import android.database.Cursor;

import database.DataBaseAdapter;

import privalia.outputmessenger.MyApplication;

/**
 * A user a note or reminder is shared with: one row of NotesSharedUsers. For notes the role is "O"
 * (owner, may edit and share) or "R" (read only); for reminders "R" marks a user who is reminded.
 */
public class SharedUser {
    private static final String ROLE_READ = "R";
    private static final String ROLE_OWNER = "O";

    public String userId = "";
    public String messageid = "";
    public String role = "";
    public String name = "";
    public boolean active = true;
    public String remoteServerId = "";
    public long noteUserId = 0;

    public SharedUser(String userId, String messageid) {
        this.userId = userId;
        this.messageid = messageid;
    }

    public SharedUser(Cursor cursor) {
        userId = string(cursor, "userid");
        messageid = string(cursor, "messageid");
        role = string(cursor, "role");
        name = string(cursor, "name");
        int index = cursor.getColumnIndex("active");
        active = index < 0 || cursor.isNull(index) || cursor.getShort(index) != 0;
        remoteServerId = string(cursor, "remoteserverid");
        index = cursor.getColumnIndex("noteuserid");
        noteUserId = index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        if (index < 0 || cursor.isNull(index)) {
            return "";
        }
        return cursor.getString(index);
    }

    private static DataBaseAdapter dbAdapter() {
        return MyApplication.appInstance.getDataBaseAdapter();
    }

    public boolean isMyUserId() {
        return userId != null && userId.equals(dbAdapter().myuserid);
    }

    public boolean isRead() {
        return ROLE_READ.equalsIgnoreCase(role);
    }

    public boolean isOwner() {
        return ROLE_OWNER.equalsIgnoreCase(role);
    }

    /** Changes the role in memory; update() or save() stores it. */
    public void changeRole(String role) {
        this.role = role;
    }

    private ContentValues values() {
        ContentValues values = new ContentValues();
        values.put("role", role);
        values.put("name", name);
        values.put("active", active);
        values.put("remoteserverid", remoteServerId);
        values.put("noteuserid", noteUserId);
        return values;
    }

    public void save() {
        ContentValues values = values();
        values.put("userid", userId);
        values.put("messageid", messageid);
        dbAdapter().insertEntrySharedUsers(values);
    }

    /** Stores the role and active flag (the name shown here may be the local "Me"). */
    public void update() {
        ContentValues values = new ContentValues();
        values.put("role", role);
        values.put("active", active);
        dbAdapter().updateEntrySharedUsers(values, messageid, userId);
    }

    public void delete() {
        dbAdapter().deleteNotesSharedUser(messageid, userId);
    }
}
