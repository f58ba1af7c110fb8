package database.models;

import android.content.ContentValues;
import android.database.Cursor;

import backend.OutputWallHandler;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.Award;

/**
 * One wall post: a message (M), announcement (A), poll (P) or award (W). The same names serve as
 * table columns and JSON keys. Likes, acknowledgements and poll results are kept as text lists of
 * user ids ("u1,u2"; for a poll "userid#answerid,...").
 */
public class Post extends Model {
	public static final String TABLE_NAME = "Post";

	public static final String C_POST_ID = "post_id";
	public static final String C_POST_BY = "post_by";
	public static final String C_POST_TYPE = "post_type";
	public static final String C_POST_SUBJECT = "post_subject";
	public static final String C_POST_MESSAGE = "post_message";
	public static final String C_POST_CONTENT = "post_content";
	public static final String C_POST_INPUT = "post_input";
	public static final String C_POST_DATE = "post_date";
	public static final String C_COMMENTS_COUNT = "comments_count";
	public static final String C_LIKE_COUNT = "like_count";
	public static final String C_IS_LIKED = "is_liked";
	public static final String C_LIKED = "liked";
	public static final String C_IS_VOTED = "is_voted";
	public static final String C_AWARD_USERNAME = "award_username";
	public static final String C_ACK_COUNT = "ack_count";
	public static final String C_IS_ACKNOWLEDGE = "is_acknowledge";
	public static final String C_ACK = "ack";
	public static final String C_ATTACHMENTS = "attachments";
	public static final String C_NAME = "name";

	/**
	 * Ids of posts with a like/unlike, acknowledgement or poll vote request in flight; the lists
	 * show a progress bar for them until the result is stored.
	 */
	private static final ArrayList<Long> likeCollection = new ArrayList<Long>();
	private static final ArrayList<Long> ackCollection = new ArrayList<Long>();
	private static final ArrayList<Long> voteCollection = new ArrayList<Long>();

	public static synchronized boolean containsInLike(long postid) {
		return likeCollection.contains(postid);
	}

	public static synchronized void removeFromLikeCollection(long postid) {
		likeCollection.remove(postid);
	}

	public static synchronized boolean containsInAck(long postid) {
		return ackCollection.contains(postid);
	}

	public static synchronized void removeFromAckCollection(long postid) {
		ackCollection.remove(postid);
	}

	public static synchronized boolean containsInVoteCollection(long postid) {
		return voteCollection.contains(postid);
	}

	private static synchronized void addTo(ArrayList<Long> collection, long postid) {
		if (!collection.contains(postid))
			collection.add(postid);
	}

	public static synchronized void clearAllCollections() {
		likeCollection.clear();
		ackCollection.clear();
		voteCollection.clear();
	}

	public static void deleteAll() {
		DatabaseAdapter.getInstance().delete(TABLE_NAME, null, null);
	}

	public static Post getInstance() {
		return new Post();
	}

	public long post_id = 0;
	public String post_by = "";
	public String post_type = "M";
	public String post_subject = "";
	public String post_message = "";
	public String post_content = "";
	public String post_input = "";
	public int comments_count = 0;
	public int like_count = 0;
	public boolean is_liked = false;
	public String liked = "";
	public boolean is_voted = false;
	public String award_username = "";
	public int ack_count = 0;
	public boolean is_acknowledge = false;
	public String ack = "";
	/** The attachments as a JSON array text; "" when the post has none. */
	public String attchments = "";
	public String name = "";
	/** Seconds, as the wall sends it. */
	private long post_date = 0;

	/** Set on a post being written: the picked files, their uploads and the broadcast on success. */
	private ArrayList<String> filescollection = new ArrayList<String>();
	private ArrayList<PostAttachments> attachments = new ArrayList<PostAttachments>();
	private String broadcast = "";

	@Override
	public void bind(Cursor c) {
		autoid = c.getLong(c.getColumnIndex(C_ID));
		post_id = c.getLong(c.getColumnIndex(C_POST_ID));
		post_by = c.getString(c.getColumnIndex(C_POST_BY));
		post_type = c.getString(c.getColumnIndex(C_POST_TYPE));
		post_subject = c.getString(c.getColumnIndex(C_POST_SUBJECT));
		post_message = c.getString(c.getColumnIndex(C_POST_MESSAGE));
		post_content = c.getString(c.getColumnIndex(C_POST_CONTENT));
		post_input = c.getString(c.getColumnIndex(C_POST_INPUT));
		post_date = c.getLong(c.getColumnIndex(C_POST_DATE));
		comments_count = c.getInt(c.getColumnIndex(C_COMMENTS_COUNT));
		like_count = c.getInt(c.getColumnIndex(C_LIKE_COUNT));
		is_liked = c.getShort(c.getColumnIndex(C_IS_LIKED)) != 0;
		liked = c.getString(c.getColumnIndex(C_LIKED));
		is_voted = c.getShort(c.getColumnIndex(C_IS_VOTED)) != 0;
		award_username = c.getString(c.getColumnIndex(C_AWARD_USERNAME));
		ack_count = c.getInt(c.getColumnIndex(C_ACK_COUNT));
		is_acknowledge = c.getShort(c.getColumnIndex(C_IS_ACKNOWLEDGE)) != 0;
		ack = c.getString(c.getColumnIndex(C_ACK));
		attchments = c.getString(c.getColumnIndex(C_ATTACHMENTS));
		name = c.getString(c.getColumnIndex(C_NAME));
	}

	/**
	 * Reads a post of the wall's replies; absent or null keys keep the defaults. Ids may come as
	 * numbers or as quoted numbers.
	 */
	@Override
	public void bind(JSONObject json) throws JSONException {
		post_id = Long.parseLong(json.getString(C_POST_ID));
		post_by = text(json, C_POST_BY);
		if (!post_by.isEmpty())
			name = dbAdapter.getName(post_by);
		post_type = json.isNull(C_POST_TYPE) ? "M" : json.getString(C_POST_TYPE);
		post_subject = text(json, C_POST_SUBJECT);
		post_message = text(json, C_POST_MESSAGE);
		post_content = text(json, C_POST_CONTENT);
		post_input = text(json, C_POST_INPUT);
		post_date = json.isNull(C_POST_DATE) ? 0 : json.getLong(C_POST_DATE);
		comments_count = json.isNull(C_COMMENTS_COUNT) ? 0 : json.getInt(C_COMMENTS_COUNT);
		like_count = json.isNull(C_LIKE_COUNT) ? 0 : json.getInt(C_LIKE_COUNT);
		is_liked = !json.isNull(C_IS_LIKED) && json.getInt(C_IS_LIKED) != 0;
		liked = text(json, C_LIKED);
		is_voted = !json.isNull(C_IS_VOTED) && json.getInt(C_IS_VOTED) != 0;
		award_username = text(json, C_AWARD_USERNAME);
		ack_count = json.isNull(C_ACK_COUNT) ? 0 : json.getInt(C_ACK_COUNT);
		is_acknowledge = !json.isNull(C_IS_ACKNOWLEDGE) && json.getInt(C_IS_ACKNOWLEDGE) != 0;
		ack = text(json, C_ACK);
	}

	/** A key's value as text (a JSON array or object as its JSON text); "" when absent or null. */
	private static String text(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? "" : json.getString(key);
	}

	public void bindAttachments(String attachments) {
		attchments = attachments;
	}

	private ContentValues values() {
		ContentValues cv = new ContentValues();
		cv.put(C_IS_LIKED, is_liked);
		cv.put(C_LIKE_COUNT, like_count);
		cv.put(C_LIKED, liked);
		cv.put(C_IS_ACKNOWLEDGE, is_acknowledge);
		cv.put(C_ACK_COUNT, ack_count);
		cv.put(C_ACK, ack);
		cv.put(C_IS_VOTED, is_voted);
		cv.put(C_POST_INPUT, post_input);
		return cv;
	}

	/** Stores the post, replacing the stored copy of the same post id. */
	@Override
	public void save() {
		String formatmessage = post_message;
		// If emoji conversion fails, the raw message is stored.
		try {
			formatmessage = parseEmojiTextToEmoji(post_message);
		} catch (Exception e) {
		}
		ContentValues cv = values();
		cv.put(C_POST_ID, post_id);
		cv.put(C_POST_BY, post_by);
		cv.put(C_POST_TYPE, post_type);
		cv.put(C_POST_SUBJECT, post_subject);
		cv.put(C_POST_MESSAGE, formatmessage);
		cv.put(C_POST_CONTENT, post_content);
		cv.put(C_POST_DATE, post_date);
		cv.put(C_COMMENTS_COUNT, comments_count);
		cv.put(C_AWARD_USERNAME, award_username);
		cv.put(C_ATTACHMENTS, attchments);
		cv.put(C_NAME, name);
		autoid = dbAdapter.insertPost(cv);
	}

	/** Writes the like, acknowledgement and vote state of this post to its stored row. */
	@Override
	public void update() {
		dbAdapter.update(TABLE_NAME, values(), C_POST_ID + " = ?", new String[]{"" + post_id});
	}

	/** Removes the post and its comments, and lets both wall screens redraw. */
	@Override
	public void delete() {
		dbAdapter.delete(TABLE_NAME, C_POST_ID + " = ?", new String[]{"" + post_id});
		dbAdapter.delete(Comment.TABLE_NAME, Comment.C_MODULE_ID + " = ?", new String[]{"" + post_id});
		OutputWallHandler handler = OutputWallHandler.getInstance();
		handler.refreshwall();
		handler.sendBroadCastAction("wall_post_user_refresh");
	}

	@Override
	public void send() {
		OutputWallHandler.getInstance().sendPost(this);
	}

	@Override
	public void deleterequest() {
		OutputWallHandler.getInstance().deletePost(this);
	}

	/** Besides the roles that may delete any post, the author may delete his own. */
	@Override
	public boolean permissionToDelete() {
		return super.permissionToDelete() || OutputWallConfig.getInstance().myuserid.equals(post_by);
	}

	/** The body of post_save; null when it cannot be built. */
	@Override
	public JSONObject prepareJsonObject() {
		try {
			JSONObject post = new JSONObject();
			post.put(C_POST_TYPE, post_type);
			post.put(C_POST_SUBJECT, post_subject);
			post.put(C_POST_MESSAGE, parseEmojiToEmojiText(post_message));
			post.put(C_POST_CONTENT, post_content);
			post.put(C_POST_INPUT, post_input);
			post.put("post_to", "all");
			JSONArray files = new JSONArray();
			for (PostAttachments attachment : attachments) {
				files.put(attachment.toJSONObject());
			}
			post.put("attachments", files);
			return post;
		} catch (JSONException e) {
			return null;
		}
	}

	public long getPost_date() {
		return post_date * 1000;
	}

	public boolean isSubjectEmpty() {
		return post_subject == null || post_subject.trim().isEmpty();
	}

	public Award getAward() {
		return Award.fromString(post_content);
	}

	public void setBroadCast(String broadcast) {
		this.broadcast = broadcast;
	}

	public String getBroadCast() {
		return broadcast;
	}

	public void setFilecollection(ArrayList<String> files) {
		filescollection = new ArrayList<String>(files);
	}

	public ArrayList<String> getFilescollection() {
		return filescollection;
	}

	public boolean isHaveFiles() {
		return !filescollection.isEmpty();
	}

	public void setAttachments(ArrayList<PostAttachments> attachments) {
		this.attachments = attachments;
	}

	public void like() {
		addTo(likeCollection, post_id);
		OutputWallHandler.getInstance().sendPostLike(this);
	}

	public void unlike() {
		addTo(likeCollection, post_id);
		OutputWallHandler.getInstance().sendPostUnlike(this);
	}

	/** The wall accepted a like (true) or an unlike (false) of the current user. */
	public void liked(boolean likestatus) {
		String myuserid = OutputWallConfig.getInstance().myuserid;
		is_liked = likestatus;
		if (likestatus) {
			like_count += 1;
			liked = liked.isEmpty() ? myuserid : liked + "," + myuserid;
		} else {
			if (like_count > 0)
				like_count -= 1;
			liked = removeMyidFromString(liked);
		}
		update();
		removeFromLikeCollection(post_id);
	}

	public void acknowledge() {
		addTo(ackCollection, post_id);
		OutputWallHandler.getInstance().sendPostAcknowledge(this);
	}

	/** The wall recorded the current user's acknowledgement. */
	public void acknowledged(boolean status) {
		if (status && !is_acknowledge) {
			String myuserid = OutputWallConfig.getInstance().myuserid;
			ack_count += 1;
			ack = ack.isEmpty() ? myuserid : ack + "," + myuserid;
		}
		is_acknowledge = status;
		update();
		removeFromAckCollection(post_id);
	}

	/** Sends the current user's choice: the ids of the chosen answers. */
	public void pollVote(ArrayList<String> answerids) {
		addTo(voteCollection, post_id);
		OutputWallHandler.getInstance().postPollVote(this, new ArrayList<String>(answerids));
	}

	/**
	 * The wall's reply to a vote: the poll's votes after it ("userid#answerid,..." in post_input).
	 * The post now shows its results.
	 */
	public void pollVoteResult(JSONObject data) throws JSONException {
		post_input = data.getString(C_POST_INPUT);
		is_voted = true;
		update();
		synchronized (Post.class) {
			voteCollection.remove(post_id);
		}
		OutputWallHandler.getInstance().refreshwall();
	}
}
