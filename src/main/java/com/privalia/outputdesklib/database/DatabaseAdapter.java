package com.privalia.outputdesklib.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privalia.outputdesklib.common.TicketLocalCategory;
import com.privalia.outputdesklib.database.models.Settings;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.database.models.TicketOperator;

/**
 * The desk's own database: settings, tickets, their messages and the operators. Tickets of the
 * queues have local category None; search results, mentions and recent tickets are separate rows
 * with their own category.
 */
public class DatabaseAdapter {
    private static final String DATABASE_NAME = "OutputDesk.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseAdapter instance;

    private final SQLiteDatabase db;
    public final Settings settings;

    /**
     * Each call replaces the shared instance; getInstance returns null before the first call.
     */
    public static void initialize(Context context) {
        instance = new DatabaseAdapter(context);
    }

    public static DatabaseAdapter getInstance() {
        return instance;
    }

    private DatabaseAdapter(Context context) {
        db = new DatabaseHelper(context).getWritableDatabase();
        settings = new Settings();
        Cursor cursor = db.query(Settings.TABLE_NAME, null, null, null, null, null, null);
        if (cursor.moveToFirst())
            settings.bind(cursor);
        cursor.close();
    }

    private static String categoryNone() {
        return String.valueOf(TicketLocalCategory.None.ordinal());
    }

    // -------------------------------------------------- Settings

    public int updateSettings(ContentValues values) {
        return db.update(Settings.TABLE_NAME, values, null, null);
    }

    // -------------------------------------------------- Tickets

    /**
     * Empties tickets, messages and operators; the settings stay.
     */
    public void deleteAll() {
        db.delete(Ticket.TABLE_NAME, null, null);
        db.delete(TicketMessage.TABLE_NAME, null, null);
        db.delete(TicketOperator.TABLE_NAME, null, null);
    }

    public void deleteTicketsAndMessages() {
        db.delete(Ticket.TABLE_NAME, null, null);
        db.delete(TicketMessage.TABLE_NAME, null, null);
    }

    /**
     * Inserts a queue ticket. Returns 0 without inserting when a queue row with the same ticket
     * code already exists, so the caller updates that row instead.
     */
    public long insertTicket(ContentValues values) {
        long count = DatabaseUtils.queryNumEntries(db, Ticket.TABLE_NAME,
                Ticket.C_TICKET_CODE + " = ? and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{values.getAsString(Ticket.C_TICKET_CODE), categoryNone()});
        if (count > 0)
            return 0;
        return db.insert(Ticket.TABLE_NAME, null, values);
    }

    /**
     * Always inserts; used for search results, mentions and recent tickets.
     */
    public long forceInsertTicket(ContentValues values) {
        return db.insert(Ticket.TABLE_NAME, null, values);
    }

    /**
     * Updates the queue row with this ticket code.
     */
    public int updateTicket(int ticketCode, ContentValues values) {
        return db.update(Ticket.TABLE_NAME, values, Ticket.C_TICKET_CODE + " = ? and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{String.valueOf(ticketCode), categoryNone()});
    }

    /**
     * Updates every row of this ticket id, whatever its category.
     */
    public int updateTicket(String ticketId, ContentValues values) {
        return db.update(Ticket.TABLE_NAME, values, Ticket.C_TICKET_ID + " = ?", new String[]{ticketId});
    }

    /**
     * Queue tickets with this status, latest activity first.
     */
    public Cursor getAllTickets(String status) {
        return db.query(Ticket.TABLE_NAME, null, Ticket.C_STATUS + " = ? and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{status, categoryNone()}, null, null, Ticket.C_C_UPDATEDON + " DESC");
    }

    public Cursor getAllTickets(String selection, String[] selectionArgs) {
        return db.query(Ticket.TABLE_NAME, null, selection, selectionArgs, null, null, Ticket.C_C_UPDATEDON + " DESC");
    }

    public Cursor getAllTickets(TicketLocalCategory category) {
        return db.query(Ticket.TABLE_NAME, null, Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{String.valueOf(category.ordinal())}, null, null, Ticket.C_C_UPDATEDON + " DESC");
    }

    public Cursor getSearchedTicket() {
        return getAllTickets(TicketLocalCategory.Search_Result);
    }

    public void deleteTicket(String status) {
        db.delete(Ticket.TABLE_NAME, Ticket.C_STATUS + " = ? and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{status, categoryNone()});
    }

    public void deleteTicket(TicketLocalCategory category) {
        db.delete(Ticket.TABLE_NAME, Ticket.C_LOCAL_CATEGORY + " = ?", new String[]{String.valueOf(category.ordinal())});
    }

    public void deleteSearchTicket() {
        deleteTicket(TicketLocalCategory.Search_Result);
    }

    /**
     * The queue row of this ticket when there is one, else any row of it; an empty ticket when
     * none is stored.
     */
    public Ticket getTicket(String ticketId) {
        Ticket ticket = new Ticket();
        Cursor cursor = db.query(Ticket.TABLE_NAME, null, Ticket.C_TICKET_ID + " = ?", new String[]{ticketId},
                null, null, Ticket.C_LOCAL_CATEGORY + " ASC", "1");
        if (cursor.moveToFirst())
            ticket.bind(cursor);
        cursor.close();
        return ticket;
    }

    public boolean isTicketThere(String ticketId) {
        return DatabaseUtils.queryNumEntries(db, Ticket.TABLE_NAME, Ticket.C_TICKET_ID + " = ?", new String[]{ticketId}) > 0;
    }

    /**
     * Latest updatedon of the queue tickets, "" when there are none.
     */
    public String getMaxUpdatedOn() {
        return stringForQuery("select max(" + Ticket.C_UPDATEDON + ") from " + Ticket.TABLE_NAME
                + " where " + Ticket.C_LOCAL_CATEGORY + " = ?", new String[]{categoryNone()});
    }

    /**
     * Oldest updatedon of the queue tickets with this status, "" when there are none.
     */
    public String getMinUpdatedOn(String status) {
        return stringForQuery("select min(" + Ticket.C_UPDATEDON + ") from " + Ticket.TABLE_NAME
                + " where " + Ticket.C_STATUS + " = ? and " + Ticket.C_LOCAL_CATEGORY + " = ?", new String[]{status, categoryNone()});
    }

    public int getCountUnseenTicket(String status) {
        return (int) DatabaseUtils.queryNumEntries(db, Ticket.TABLE_NAME,
                Ticket.C_STATUS + " = ? and " + Ticket.C_SEENBYME + " = 0 and " + Ticket.C_LOCAL_CATEGORY + " = ?",
                new String[]{status, categoryNone()});
    }

    private String stringForQuery(String sql, String[] args) {
        Cursor cursor = db.rawQuery(sql, args);
        String value = "";
        if (cursor.moveToFirst() && !cursor.isNull(0))
            value = cursor.getString(0);
        cursor.close();
        return value;
    }

    // -------------------------------------------------- Operators

    public long insertTicketOperator(ContentValues values) {
        return db.insert(TicketOperator.TABLE_NAME, null, values);
    }

    public void deleteAllOperators() {
        db.delete(TicketOperator.TABLE_NAME, null, null);
    }

    public Cursor getAllOperator() {
        return db.query(TicketOperator.TABLE_NAME, null, null, null, null, null, TicketOperator.C_USERNAME + " COLLATE NOCASE ASC");
    }

    // -------------------------------------------------- Messages

    public long insertTicketMessage(ContentValues values) {
        return db.insert(TicketMessage.TABLE_NAME, null, values);
    }

    public int updateTicketMessage(ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(TicketMessage.TABLE_NAME, values, whereClause, whereArgs);
    }

    public int deleteTicketMessage(String whereClause, String[] whereArgs) {
        return db.delete(TicketMessage.TABLE_NAME, whereClause, whereArgs);
    }

    /**
     * The attachment text of a message, "" when it has none or is not stored.
     */
    public String getTicketMessageAttachments(String messageId) {
        Cursor cursor = db.query(TicketMessage.TABLE_NAME, new String[]{TicketMessage.C_ATT}, TicketMessage.C_MESSAGEID + " = ?",
                new String[]{messageId}, null, null, null, "1");
        String att = "";
        if (cursor.moveToFirst() && !cursor.isNull(0))
            att = cursor.getString(0);
        cursor.close();
        return att;
    }

    /**
     * The messages of a ticket, oldest first.
     */
    public Cursor getAllTicketMessage(String ticketId) {
        return db.query(TicketMessage.TABLE_NAME, null, TicketMessage.C_TICKETID + " = ?", new String[]{ticketId},
                null, null, TicketMessage.C_POSTEDON + " ASC");
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Settings.createTable(db);
            Ticket.createTable(db);
            TicketOperator.createTable(db);
            TicketMessage.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Settings.dropTable(db);
            Ticket.dropTable(db);
            TicketOperator.dropTable(db);
            TicketMessage.dropTable(db);
            onCreate(db);
        }
    }
}
