package database.messengermodel;

import android.database.Cursor;

/**
 * One row of the Rooms table: the room's key (its JID), name and photo key.
 */
public class Room extends Model {
    public String rkey = null;
    public String rname = null;
    public String pkey = null;

    public Room(Cursor c) {
        bind(c);
    }

    @Override
    public void bind(Cursor c) {
        rkey = columnString(c, "key");
        rname = columnString(c, "name");
        pkey = columnString(c, "pkey");
    }
}
