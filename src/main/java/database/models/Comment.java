/*
 * Represents one wall comment as a Comment table row, filled either from a cursor or from server
 * JSON. It keeps the row, the parent Post's comments_count and the wall display in step through
 * DatabaseAdapter and OutputWallHandler. Server requests go out through send, deleterequest, like
 * and unlike, and the matching callbacks are updateCommentid, delete and liked. A static list
 * tracks comment ids whose like request is still pending.
 */
package database.models;

import android.content.ContentValues;
import android.database.Cursor;

import backend.OutputWallHandler;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends Model {
	public static final String TABLE_NAME = "Comment";
	
	public static final String C_ATTACHMENTS = "attachments";
	public static final String C_COMMENT_ID = "comment_id";
	public static final String C_COMMENT_NUMBER = "comment_number";
	public static final String C_CREATED_BY = "created_by";
	public static final String C_CREATED_DATE = "created_date";
	public static final String C_IS_LIKED = "is_liked";
	public static final String C_LIKE_COUNT = "like_count";
	public static final String C_LIKED = "liked";
	public static final String C_MESSAGE = "message";
	public static final String C_MODULE_ID = "module_id";
	public static final String C_MODULE_TYPE = "module_type";
	public static final String C_REPLY_COUNT = "reply_count";
	public static final String C_NAME = "name";
	
	/**
	 * Holds ids of comments whose like or unlike request has been sent and not yet answered. The
	 * list is shared by all instances and kept free of duplicates.
	 */
	private static ArrayList<Long> likeCollection = new ArrayList<Long>();
	
	public static void addToLikeCollection(long Commentid)
	{
		if(!containsInLikeCollection(Commentid))
		likeCollection.add(Commentid);
	}
	
	public static boolean containsInLikeCollection(long Commentid)
	{
		if(likeCollection.contains(Commentid))
			return true;
		else
			return false;
	}
	
	public static void removeFromLikeCollection(long Commentid)
	{
		// Because a long cannot narrow to int, this call boxes the id and resolves to
		// remove(Object), so it removes by value, not by index.
		likeCollection.remove(Commentid);
	}
	
	public static void clearAllCollection()
	{
		likeCollection.clear();
	}
	
	public static void deleteAll(){
		DatabaseAdapter.getInstance().delete(TABLE_NAME, null, null);
	}

	public static Comment getInstance(){
		return new Comment();
	}

	public String attachments = "";	
	public String message = "";
	public String comment_number = "";
	public String created_by = "";
	public String liked = "";
	public String module_type = "";
	public String reply_count = "";
	public int like_count = 0;
	public long comment_id = 0;
	public long module_id = 0;
	public boolean is_liked = false;
	private long created_date = 0;
	public String  name = "";

	@Override
	public void bind(Cursor c) {
		name = c.getString(c.getColumnIndex(C_NAME));
		message = c.getString(c.getColumnIndex(C_MESSAGE));
		created_by = c.getString(c.getColumnIndex(C_CREATED_BY));
		liked = c.getString(c.getColumnIndex(C_LIKED));
		module_type = c.getString(c.getColumnIndex(C_MODULE_TYPE));
		like_count = c.getInt(c.getColumnIndex(C_LIKE_COUNT));
		is_liked = c.getShort(c.getColumnIndex(C_IS_LIKED)) != 0;
		autoid = c.getLong(c.getColumnIndex(C_ID));
		comment_id = c.getLong(c.getColumnIndex(C_COMMENT_ID));
		module_id = c.getLong(c.getColumnIndex(C_MODULE_ID));
		created_date = c.getLong(c.getColumnIndex(C_CREATED_DATE));
	}

	@Override
	public void bind(JSONObject json) throws JSONException {
		if (json.isNull("attachments")) attachments = "";
		else attachments = json.getString("attachments");

		if (json.isNull(C_COMMENT_ID)) comment_id = 0;
		else comment_id = Long.parseLong(json.getString(C_COMMENT_ID));

		if (json.isNull(C_COMMENT_NUMBER)) comment_number = "";
		else comment_number = json.getString(C_COMMENT_NUMBER);

		if (json.isNull(C_CREATED_BY)) created_by = "";
		else {
			created_by = json.getString(C_CREATED_BY);
			// The display name is looked up locally from the author id and is only refreshed when
			// the author is present.
			name = dbAdapter.getName(created_by);
		}

		if (json.isNull(C_CREATED_DATE)) created_date = 0;
		else created_date = json.getLong(C_CREATED_DATE);

		if (json.isNull(C_IS_LIKED)) is_liked = false;
		else is_liked = json.getInt(C_IS_LIKED) != 0;

		if (json.isNull(C_LIKE_COUNT)) like_count = 0;
		else like_count = Integer.parseInt(json.getString(C_LIKE_COUNT));

		if (json.isNull(C_LIKED)) liked = "";
		else liked = json.getString(C_LIKED);

		if (json.isNull(C_MESSAGE)) message = "";
		else message = json.getString(C_MESSAGE);

		if (json.isNull(C_MODULE_ID)) module_id = 0;
		else module_id = Long.parseLong(json.getString(C_MODULE_ID));

		if (json.isNull(C_MODULE_TYPE)) module_type = "";
		else module_type = json.getString(C_MODULE_TYPE);

		if (json.isNull(C_REPLY_COUNT)) reply_count = "";
		else reply_count = json.getString(C_REPLY_COUNT);
	}

	@Override
	public void save() {
		String formatmessages = message;
		try {
			// If emoji conversion fails for any reason, the raw message is stored instead.
			formatmessages = parseEmojiTextToEmoji(message);
		} catch (Exception e) {
		}
		ContentValues cv = new ContentValues();
		cv.put(C_ATTACHMENTS, attachments);
		cv.put(C_COMMENT_ID, comment_id);
		cv.put(C_COMMENT_NUMBER, comment_number);
		cv.put(C_CREATED_BY, created_by);
		cv.put(C_CREATED_DATE, created_date);
		cv.put(C_IS_LIKED, is_liked);
		cv.put(C_LIKE_COUNT, like_count);
		cv.put(C_LIKED, liked);
		cv.put(C_MESSAGE, formatmessages);
		cv.put(C_MODULE_ID, module_id);
		cv.put(C_MODULE_TYPE, module_type);
		cv.put(C_REPLY_COUNT, reply_count);
		cv.put(C_NAME, name);
		// Keeps the new row's local id so that updateCommentid can find this row before a server
		// id exists.
		autoid = dbAdapter.insertComment(cv);
	}

	public int update(ContentValues cv){
		// Matches rows by the server comment id, so it can reach a row only after comment_id has
		// been set.
		return dbAdapter.update(TABLE_NAME, cv, "comment_id = ?", new String[]{""+comment_id});
	}

	@Override
	public void update() {
	}
	
	@Override
	public void delete(){
		dbAdapter.delete(TABLE_NAME, "comment_id = ?", new String[]{""+comment_id});
		OutputWallHandler.getInstance().refreshComments(module_id);
		// The post's count is read through getCommentCountForPost after the row is removed. One is
		// then taken off, never below zero, before it is written to the Post row whose post_id
		// equals module_id.
		int numofcomments = dbAdapter.getCommentCountForPost(module_id);
		if(numofcomments>0)
			numofcomments-=1;
		ContentValues cv = new ContentValues();
		cv.put("comments_count", numofcomments);
		dbAdapter.update("Post", cv, "post_id = ?", new String[]{""+module_id});
		OutputWallHandler.getInstance().refreshwall();
	}
	
	public void send(){
		OutputWallHandler.getInstance().sendComment(this);
	}
	
	public void deleterequest(){
		OutputWallHandler.getInstance().deleteComment(this);
	}
	
	@Override
	public boolean permissionToDelete(){
		boolean permissionToDelete = super.permissionToDelete();
		if(!permissionToDelete)
		{
			permissionToDelete = OutputWallConfig.getInstance().myuserid.equals(created_by);
		}
		return permissionToDelete;
	}
	
	public void setCreatedDate(long time){
		// Takes milliseconds and stores whole seconds, so precision is lost: 1234567 ms is stored
		// as 1234, and getCreatedDate returns 1234000.
		created_date = time / 1000;
	}
	
	public long getCreatedDate(){
		return created_date * 1000;
	}
	
	@Override
	public JSONObject prepareJsonObject() {
		try{
			JSONObject comment = new JSONObject();
			// A new comment is sent with id 0 and the fixed module type "O". The server assigns
			// the real id, which comes back through updateCommentid. A JSON failure yields null.
			comment.put(C_COMMENT_ID, 0);
			comment.put(C_MESSAGE, parseEmojiToEmojiText(message));
			comment.put(C_MODULE_ID, module_id);
			comment.put(C_MODULE_TYPE, "O");
			return comment;
		}
		catch (JSONException e) {
			return null;
		}
	}
	
	public void updateCommentid(long commentid){
		comment_id = commentid;
		ContentValues cv = new ContentValues();
		cv.put(Comment.C_COMMENT_ID, comment_id);
		// The row is matched by its local _id because it was saved before the server id was known.
		// The post's comment count is then read and raised by one.
		dbAdapter.update(Comment.TABLE_NAME, cv, "_id = ?", new String[]{""+autoid});
		cv.clear();
		int numofcomments = dbAdapter.getCommentCountForPost(module_id);
		numofcomments+=1;
		cv.put("comments_count", numofcomments);
		dbAdapter.update("Post", cv, "post_id = ?", new String[]{""+module_id});
		OutputWallHandler.getInstance().refreshwall();
	}
	
	public void like(){
		addToLikeCollection(comment_id);
		OutputWallHandler.getInstance().commentLike(this, true);
	}
	
	public void unlike(){
		// Unlike also marks the id as pending. The boolean passed to commentLike is what tells the
		// two requests apart.
		addToLikeCollection(comment_id);
		OutputWallHandler.getInstance().commentLike(this, false);
	}
	
	public void liked(boolean likestatus){
		is_liked = likestatus;
		// The liked field is a comma-separated list of user ids. Liking appends the current user,
		// for example "u1" becomes "u1,me".
		if(likestatus){
			like_count += 1;
			if(liked.isEmpty())
				liked = OutputWallConfig.getInstance().myuserid;
			else
				liked = liked+","+OutputWallConfig.getInstance().myuserid;
		}else{
			if(like_count > 0)
				like_count -= 1;
			// Unliking keeps like_count at zero or above and strips every occurrence of the
			// current user's id from the list.
			liked = removeMyidFromString(liked);
		}
		ContentValues cv = new ContentValues();
		cv.put(C_LIKED, liked);
		cv.put(C_IS_LIKED, is_liked);
		cv.put(C_LIKE_COUNT, like_count);
		update(cv);
		// The server answer has arrived, so the id leaves the pending list before the comment list
		// is redrawn.
		removeFromLikeCollection(comment_id);
		
		OutputWallHandler.getInstance().refreshComments(module_id);
	}
}
