/*
 * Models one department row read from a database cursor, with a name taken from the "groupname"
 * column and a selection flag for the UI.
 */
package model;

import android.database.Cursor;

import com.privalia.outputtaskkotlinlib.util.CursorExtenstionKt;

public class OUMDepartment {
    public String name = "";
    public boolean selected = false;

    public void bind (Cursor c) {
        name = CursorExtenstionKt.extStringNullValueCheck(c, "groupname");
    }
}
