/*
 * Provides the common base for database-backed models, each of which binds from a cursor or JSON,
 * saves, updates, deletes and sends itself. The constructor takes the shared DatabaseAdapter and
 * EmojiUtil singletons for subclasses to use. It also supplies helpers for editing like lists,
 * checking role-based delete rights and converting emoji.
 */
package database.models;

import android.database.Cursor;
import android.text.TextUtils;

import config.OutputWallConfig;

import database.DatabaseAdapter;

import emoji.EmojiUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Model{
	public static final String C_ID = "_id";
	protected DatabaseAdapter dbAdapter = null;
	private EmojiUtil emojiUtil = null;
	public long autoid = 0;

	protected String removeMyidFromString(String likes){
		String myuserid = OutputWallConfig.getInstance().myuserid;
		// Splits on commas, drops empty parts and the current user's id, then rejoins the rest.
		// For example, "a,me,,b" becomes "a,b".
		String[] parts = likes.split(",");
		ArrayList<String> newarraystring = new ArrayList<String>();
		for (short i = 0; i < parts.length; i++){
			if(!(parts[i].isEmpty() || parts[i].equals(myuserid)))
				newarraystring.add(parts[i]);
		}
		return TextUtils.join(",", newarraystring);
	}

	public Model(){
		dbAdapter = DatabaseAdapter.getInstance();
		emojiUtil = EmojiUtil.getInstance();
	}

	public abstract void bind(Cursor c);
	public abstract void bind(JSONObject json) throws JSONException;
	public abstract void save();
	public abstract void update();
	public abstract void delete();
	public abstract void send();
	public abstract void deleterequest();
	public abstract JSONObject prepareJsonObject();
	
	public boolean permissionToDelete(){
		OutputWallConfig config = OutputWallConfig.getInstance();
		// Any role other than empty or "U" may delete. Subclasses can widen this check.
		if(!config.user_role.equals("") && !config.user_role.equals("U"))
			return true;
		return false;
	}
	
	protected String parseEmojiTextToEmoji(String message){
		return emojiUtil.parseEmojiTextToEmojiWallMessage(message);
	}
	
	protected String parseEmojiToEmojiText(String message){
		return emojiUtil.parseEmojiToEmojiTextWallMessage(message);
	}
	
	public boolean shortTobool(short value){
		// Only 1 maps to true. Any other value, including 2 or -1, gives false.
		return value == 1;
	}
}
