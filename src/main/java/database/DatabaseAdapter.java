package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import database.models.Comment;
import database.models.Post;
import database.models.User;

import privalia.outputmessenger.MyApplication;

/**
 * The local database of the wall: its users (with their images), its posts and their comments.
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
            db.execSQL("create table " + Post.TABLE_NAME + " (" + Post.C_ID + " integer primary key autoincrement, "
                    + Post.C_POST_ID + " integer unique, " + Post.C_POST_BY + " text, " + Post.C_POST_TYPE + " text, "
                    + Post.C_POST_SUBJECT + " text, " + Post.C_POST_MESSAGE + " text, " + Post.C_POST_CONTENT + " text, "
                    + Post.C_POST_INPUT + " text, " + Post.C_POST_DATE + " integer, " + Post.C_COMMENTS_COUNT + " integer, "
                    + Post.C_LIKE_COUNT + " integer, " + Post.C_IS_LIKED + " boolean, " + Post.C_LIKED + " text, "
                    + Post.C_IS_VOTED + " boolean, " + Post.C_AWARD_USERNAME + " text, " + Post.C_ACK_COUNT + " integer, "
                    + Post.C_IS_ACKNOWLEDGE + " boolean, " + Post.C_ACK + " text, " + Post.C_ATTACHMENTS + " text, "
                    + Post.C_NAME + " text)");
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

    // ---------------------------------------------------------------- posts

    /** Stores a post; a stored post with the same post id is replaced. */
    public long insertPost(ContentValues values) {
        return db.insertWithOnConflict(Post.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every stored post, newest first. */
    public Cursor getPosts() {
        return db.query(Post.TABLE_NAME, null, null, null, null, null, Post.C_POST_ID + " desc");
    }

    /** The stored posts of one user, newest first. */
    public Cursor getUserPosts(String userId) {
        return db.query(Post.TABLE_NAME, null, Post.C_POST_BY + " = ?", new String[]{userId}, null, null, Post.C_POST_ID + " desc");
    }

    // ---------------------------------------------------------------- comments

    /** Stores a comment; a stored copy of the same wall comment id (not 0, a new one) is replaced. */
    public long insertComment(ContentValues values) {
        Long commentId = values.getAsLong(Comment.C_COMMENT_ID);
        if (commentId != null && commentId != 0) {
            db.delete(Comment.TABLE_NAME, Comment.C_COMMENT_ID + " = ?", new String[]{String.valueOf(commentId)});
        }
        return db.insert(Comment.TABLE_NAME, null, values);
    }

    /** The comments of a post, oldest first. */
    public Cursor getComments(long postId) {
        return db.query(Comment.TABLE_NAME, null, Comment.C_MODULE_ID + " = ?", new String[]{String.valueOf(postId)},
                null, null, Comment.C_CREATED_DATE + ", " + Comment.C_ID);
    }

    public int getCommentCountForPost(long postId) {
        Cursor cursor = db.rawQuery("select " + Post.C_COMMENTS_COUNT + " from " + Post.TABLE_NAME + " where " + Post.C_POST_ID + " = ?",
                new String[]{String.valueOf(postId)});
        int count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return count;
    }
}
