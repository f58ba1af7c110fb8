package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import database.models.Comment;
import database.models.User;

import privalia.outputmessenger.MyApplication;

/**
 * The local database of the wall: its users (with their images) and the comments of its posts.
 * The table and column names are those of the models in database.models.
 */
public class DatabaseAdapter {
    private static final String DATABASE_NAME = "OUTPUT WALL";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseAdapter instance = null;
    private final SQLiteDatabase db;

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("create table " + User.TABLE_NAME + " (" + Comment.C_ID + " integer primary key autoincrement, "
                    + User.USER_ID + " text unique, " + User.GROUP_NAME + " text, " + User.FIRST_NAME + " text, "
                    + User.UID + " text, " + User.USER_ROLE + " text, " + User.USER_IMAGE + " text, " + User.EMAIL + " text)");
            db.execSQL("create table " + Comment.TABLE_NAME + " (" + Comment.C_ID + " integer primary key autoincrement, "
                    + Comment.C_ATTACHMENTS + " text, " + Comment.C_COMMENT_ID + " integer, " + Comment.C_COMMENT_NUMBER + " text, "
                    + Comment.C_CREATED_BY + " text, " + Comment.C_CREATED_DATE + " integer, " + Comment.C_IS_LIKED + " boolean, "
                    + Comment.C_LIKE_COUNT + " integer, " + Comment.C_LIKED + " text, " + Comment.C_MESSAGE + " text, "
                    + Comment.C_MODULE_ID + " integer, " + Comment.C_MODULE_TYPE + " text, " + Comment.C_REPLY_COUNT + " text, "
                    + Comment.C_NAME + " text)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // the first version: there is no older layout to convert
        }
    }

    private DatabaseAdapter(Context context) {
        db = new Helper(context).getWritableDatabase();
    }

    public static synchronized DatabaseAdapter getInstance() {
        if (instance == null) {
            instance = new DatabaseAdapter(MyApplication.appInstance);
        }
        return instance;
    }

    public int delete(String table, String where, String[] args) {
        return db.delete(table, where, args);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return db.update(table, values, where, args);
    }

    // ---------------------------------------------------------------- users

    public long insertUser(ContentValues values) {
        return db.insert(User.TABLE_NAME, null, values);
    }

    public int updateUser(ContentValues values, String userId) {
        return db.update(User.TABLE_NAME, values, User.USER_ID + " = ?", new String[]{userId});
    }

    public boolean isUser(String userId) {
        Cursor cursor = db.query(User.TABLE_NAME, new String[]{User.USER_ID}, User.USER_ID + " = ?", new String[]{userId}, null, null, null);
        boolean found = cursor.getCount() > 0;
        cursor.close();
        return found;
    }

    /** "" when the user or the image is unknown. */
    public String getUserImage(String userId) {
        return userColumn(userId, User.USER_IMAGE);
    }

    /** The user's first name, "" when unknown. */
    public String getName(String userId) {
        return userColumn(userId, User.FIRST_NAME);
    }

    private String userColumn(String userId, String column) {
        Cursor cursor = db.query(User.TABLE_NAME, new String[]{column}, User.USER_ID + " = ?", new String[]{userId}, null, null, null);
        String value = "";
        if (cursor.moveToFirst() && !cursor.isNull(0)) {
            value = cursor.getString(0);
        }
        cursor.close();
        return value;
    }

    public Cursor getAllUser(String[] columns) {
        return db.query(User.TABLE_NAME, columns, null, null, null, null, User.FIRST_NAME);
    }

    /** The users with these ids, by name. */
    public Cursor getUsers(String[] userIds) {
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < userIds.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
        }
        return db.query(User.TABLE_NAME, null, User.USER_ID + " in (" + placeholders + ")", userIds, null, null, User.FIRST_NAME);
    }

    // ---------------------------------------------------------------- comments

    public long insertComment(ContentValues values) {
        return db.insert(Comment.TABLE_NAME, null, values);
    }

    /** The comments of a post, oldest first. */
    public Cursor getComments(long postId) {
        return db.query(Comment.TABLE_NAME, null, Comment.C_MODULE_ID + " = ?", new String[]{String.valueOf(postId)},
                null, null, Comment.C_CREATED_DATE + ", " + Comment.C_ID);
    }

    public int getCommentCountForPost(long postId) {
        Cursor cursor = db.rawQuery("select count(*) from " + Comment.TABLE_NAME + " where " + Comment.C_MODULE_ID + " = ?",
                new String[]{String.valueOf(postId)});
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
