package com.privalia.srimaxutility;

import android.database.Cursor;

public class CursorUtil {

    /**
     * Returns "" when the column is not in the cursor or holds null, so optional columns can be read
     * from older tables.
     */
    public static String getString(Cursor cursor, String columnName) {
        int index = cursor.getColumnIndex(columnName);
        if (index < 0 || cursor.isNull(index))
            return "";
        return cursor.getString(index);
    }
}
