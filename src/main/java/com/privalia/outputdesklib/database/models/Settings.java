package com.privalia.outputdesklib.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privalia.outputdesklib.database.DatabaseAdapter;

/**
 * The single row of desk settings: the desk host and the operator credentials of the last
 * successful sign-in, and the notification choice. Fields are loaded once and kept in step by
 * update.
 */
public class Settings {
    public static final String TABLE_NAME = "Settings";
    public static final String C_HOST = "host";
    public static final String C_USERNAME = "username";
    public static final String C_PASSWORD = "password";
    public static final String C_TICKET_NOTIFICATION = "ticket_notification";

    public String host = "";
    public String username = "";
    public String password = "";
    /**
     * Position in the desk_notificaitonlist array, see TicketNotification.
     */
    public int ticketNotification = 0;

    /**
     * Which new tickets and messages raise a notification, in the order of the settings list.
     */
    public enum TicketNotification {
        ALL_TICKETS,
        MY_TICKETS,
        MY_CHATTICKETS,
        MYTICKETS_AND_UNASSIGNED_TICKETS,
        MYCHATTICKETS_AND_UNASSIGNED_CHATTICKETS;

        /**
         * A value outside the list means all tickets.
         */
        public static TicketNotification fromInteger(int value) {
            TicketNotification[] values = values();
            if (value < 0 || value >= values.length)
                return ALL_TICKETS;
            return values[value];
        }
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("create table " + TABLE_NAME + " (" + Model.ROW_ID + " integer primary key autoincrement,"
                + C_HOST + " text," + C_USERNAME + " text," + C_PASSWORD + " text,"
                + C_TICKET_NOTIFICATION + " integer)");
        ContentValues cv = new ContentValues();
        cv.put(C_HOST, "");
        cv.put(C_USERNAME, "");
        cv.put(C_PASSWORD, "");
        cv.put(C_TICKET_NOTIFICATION, 0);
        db.insert(TABLE_NAME, null, cv);
    }

    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
    }

    public void bind(Cursor cursor) {
        host = nonNull(cursor.getString(cursor.getColumnIndex(C_HOST)));
        username = nonNull(cursor.getString(cursor.getColumnIndex(C_USERNAME)));
        password = nonNull(cursor.getString(cursor.getColumnIndex(C_PASSWORD)));
        ticketNotification = cursor.getInt(cursor.getColumnIndex(C_TICKET_NOTIFICATION));
    }

    /**
     * Writes the given columns to the row and copies them into the fields.
     */
    public synchronized void update(ContentValues values) {
        DatabaseAdapter.getInstance().updateSettings(values);
        if (values.containsKey(C_HOST))
            host = nonNull(values.getAsString(C_HOST));
        if (values.containsKey(C_USERNAME))
            username = nonNull(values.getAsString(C_USERNAME));
        if (values.containsKey(C_PASSWORD))
            password = nonNull(values.getAsString(C_PASSWORD));
        if (values.containsKey(C_TICKET_NOTIFICATION))
            ticketNotification = values.getAsInteger(C_TICKET_NOTIFICATION);
    }

    /**
     * Saves the host and credentials of a successful operator sign-in.
     */
    public void saveLogin(String host, String username, String password) {
        ContentValues cv = new ContentValues();
        cv.put(C_HOST, host);
        cv.put(C_USERNAME, username);
        cv.put(C_PASSWORD, password);
        update(cv);
    }

    public void clearPassword() {
        ContentValues cv = new ContentValues();
        cv.put(C_PASSWORD, "");
        update(cv);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
