/*
 * Represents one user's reaction to a chat message, stored as a JSON object inside a per-message
 * JSON array in the database. The static update merges a batch of incoming reaction messages into
 * that array, and the instance update(Validation) does the same for this single reaction. Both
 * match existing entries by user id or by name according to Validation: an empty reaction removes
 * the matching entry, a matching entry gets its reaction replaced, and anything else is appended.
 * An empty array is stored as an empty string. isMy depends on setupMyReaction having been called.
 */
package model;

import android.graphics.Bitmap;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class Reaction {

    public interface Key {
        String REACTION = "reaction";
        String NAME = "name";
        String USER_ID = "user_id";
        String DATE = "date";
    }

    /**
     * Has no default value, so it must be set before update(Validation) is called.
     */
    public String messageId;

    public String reaction = "";

    public String name = "";
    public String userId = "";
    public String date = "";

    /**
     * Stays false until setupMyReaction runs; bind does not run it.
     */
    private boolean myReaction = false;

    public Bitmap bmpAvatar;

    /**
     * The map keys are user ids under USER_ID validation and display names under NAME. Each entry
     * goes through the public update(JSONArray, Validation) against one array that is read once
     * and written once.
     */
    public static void update(String messageId, LinkedHashMap<String, Message> reactions, Validation validation) {

        try {
            DataBaseAdapter database = MyApplication.appInstance.getDataBaseAdapter();
            // Message timestamps are parsed as GMT and stored as epoch-millisecond strings, so
            // "1970-01-01T00:00:10" becomes "10000".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            String pollVote = database.getReaction(messageId);
            JSONArray jsonArrayReactions;
            if (pollVote.isEmpty()) {
                jsonArrayReactions = new JSONArray();
            } else {
                jsonArrayReactions = new JSONArray(pollVote);
            }

            for (Map.Entry<String, Message> entry : reactions.entrySet()) {
                Message message = entry.getValue();
                Reaction reactionObject = new Reaction();
                if (validation == Validation.USER_ID) {
                    reactionObject.userId = entry.getKey();
                } else {
                    reactionObject.name = entry.getKey();
                }
                reactionObject.reaction = message.getReaction();
                try {
                    // On a parse failure the date keeps its default empty value.
                    reactionObject.date = "" + dateFormat.parse(message.getDt()).getTime();
                } catch (ParseException t) {
                }

                reactionObject.update(jsonArrayReactions, validation);
            }

            // An empty result is stored as "", matching the check that reads it back.
            pollVote = jsonArrayReactions.length() == 0 ? "" : jsonArrayReactions.toString();

            database.updateReaction(pollVote, messageId);
        } catch (JSONException ignore) {
        }

    }

    /**
     * Fields read before a JSONException stay set. Ownership is not worked out here; call
     * setupMyReaction afterwards.
     */
    public void bind(JSONObject jsonObject) {

        try {
            reaction = Model.getString(jsonObject, Key.REACTION);
            name = Model.getString(jsonObject, Key.NAME);
            userId = Model.getString(jsonObject, Key.USER_ID);
            date = Model.getString(jsonObject, Key.DATE);
        } catch (JSONException e) {
        }

    }

    public void setupMyReaction() {
        myReaction = calculateMyReaction();
    }


    public boolean isMy() {
        return myReaction;
    }

    /**
     * An empty userId with a display name that matches exactly, including case, counts as the
     * local user's reaction. Otherwise the userId is compared exactly with the stored user id.
     */
    private boolean calculateMyReaction() {

        MyApplication appInstance = MyApplication.appInstance;
        if (userId.isEmpty() && name.equals(appInstance.getMyDisplayName())) {
            return true;
        } else if (userId.equals(appInstance.getDataBaseAdapter().myuserid)) {
            return true;
        }

        return false;
    }

    /**
     * Changes the given array in place without saving it, so the caller must serialize and store
     * the result.
     */
    public void update(JSONArray jsonArrayReactions, Validation validation) {

        try {

            // An empty reaction removes only the first entry that matches on the field chosen by
            // validation.
            if (reaction.isEmpty()) {
                int index = -1;

                for (int i = 0; i < jsonArrayReactions.length(); i++) {
                    JSONObject jsonObject = jsonArrayReactions.getJSONObject(i);
                    if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                            || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    jsonArrayReactions.remove(index);
                }
                return;
            }

            // For an existing reactor only the reaction is replaced; the stored name and date stay
            // the same.
            for (int i = 0; i < jsonArrayReactions.length(); i++) {
                JSONObject jsonObject = jsonArrayReactions.getJSONObject(i);
                if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                        || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                    jsonObject.put(Key.REACTION, reaction);
                    return;
                }
            }

            // A reactor not found in the array is appended with all four fields.
            JSONObject jsonObject = toJSonObject();
            jsonArrayReactions.put(jsonObject);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Repeats the logic of update(JSONArray, Validation), then saves the result for messageId.
     */
    public void update(Validation validation) {

        if (messageId.isEmpty()) {
            return;
        }

        DataBaseAdapter database = MyApplication.appInstance.getDataBaseAdapter();
        String pollVote = database.getReaction(messageId);

        if (reaction.isEmpty()) {
            try {
                // The removal path parses the stored string directly, so an empty stored value
                // throws JSONException here and nothing is written.
                JSONArray jsonArrayReactions = new JSONArray(pollVote);
                int index = -1;
                for (int i = 0; i < jsonArrayReactions.length(); i++) {
                    JSONObject jsonObject = jsonArrayReactions.getJSONObject(i);
                    if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                            || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    jsonArrayReactions.remove(index);
                }
                pollVote = jsonArrayReactions.length() == 0 ? "" : jsonArrayReactions.toString();
                database.updateReaction(pollVote, messageId);
            } catch (JSONException e) {
            }
            return;
        }

        try {

            JSONArray jsonArrayReactions;

            // Adding or replacing starts from an empty array when nothing has been stored yet.
            if (pollVote.isEmpty()) {
                jsonArrayReactions = new JSONArray();
            } else {
                jsonArrayReactions = new JSONArray(pollVote);
            }

            JSONObject jsonObject;
            boolean alreadyExits = false;
            for (int i = 0; i < jsonArrayReactions.length(); i++) {
                jsonObject = jsonArrayReactions.getJSONObject(i);
                if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                        || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                    alreadyExits = true;
                    jsonObject.put(Key.REACTION, reaction);
                    break;
                }
            }

            // Appends a new entry only when no existing entry matched in the loop above.
            if (!alreadyExits) {
                jsonObject = toJSonObject();
                jsonArrayReactions.put(jsonObject);
            }

            // Since this path always leaves at least one entry, the stored value is never empty
            // here.
            pollVote = jsonArrayReactions.length() == 0 ? "" : jsonArrayReactions.toString();
            database.updateReaction(pollVote, messageId);

        } catch (JSONException e) {
        }
    }

    public JSONObject toJSonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(Key.REACTION, reaction);
            jsonObject.put(Key.NAME, name);
            jsonObject.put(Key.USER_ID, userId);
            jsonObject.put(Key.DATE, date);
        } catch (JSONException ignore) {
        }

        return jsonObject;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A separate type from PollVote.Validation, although it has the same constants.
     */
    public enum Validation {
        USER_ID,
        NAME
    }

    public void setBmpAvatar(Bitmap avatar) {
        bmpAvatar = avatar;
    }

}
