/*
 * Represents one participant's answer to a poll, stored as a JSON object inside a per-message JSON
 * array in the database. The static update merges a batch of incoming vote messages into that
 * stored array, and the instance update does the same for a single vote. Both go through the
 * private update, which removes, edits or appends entries and matches them by user id or by name
 * depending on Validation. An empty array is stored as an empty string. setupMyVote marks the
 * entry that belongs to the local user so that Poll can find it.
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

public class PollVote {

    public enum Validation {
        USER_ID,
        NAME
    }

    public interface Key {
        String VOTE = "vote";
        String NAME = "name";
        String USER_ID = "user_id";
        String DATE = "date";
    }

    /**
     * Only the instance update(Validation) reads this, and it does nothing while the value is
     * empty.
     */
    public String messageId = "";
    /**
     * A comma-separated list of option indexes. An empty value means the vote is withdrawn.
     */
    public String vote = "";

    public String name = "";
    public String userId = "";
    public String date = "";

    /**
     * Set only by setupMyVote, so the flag stays false until that runs.
     */
    private boolean myVote = false;

    private Bitmap bmpAvatar;

    private String readableDate;

    /**
     * The map keys are user ids under USER_ID validation and display names under NAME. Entries are
     * applied in map order to one array that is read once and written once.
     */
    public static void update(String messageId, LinkedHashMap<String, Message> votes, Validation validation) {

        try {
            DataBaseAdapter database = MyApplication.appInstance.getDataBaseAdapter();
            // Message timestamps are parsed as GMT, so "1970-01-01T00:00:10" becomes the string
            // "10000".
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

            String pollVote = database.getPollVote(messageId);
            JSONArray jsonArrayPollVotes;

            if (pollVote.isEmpty()) {
                jsonArrayPollVotes = new JSONArray();
            } else {
                jsonArrayPollVotes = new JSONArray(pollVote);
            }

            for (Map.Entry<String, Message> entry : votes.entrySet()) {
                Message message = entry.getValue();
                PollVote pollVoteObject = new PollVote();
                if (validation == Validation.USER_ID) {
                    pollVoteObject.userId = entry.getKey();
                } else {
                    pollVoteObject.name = entry.getKey();
                }
                pollVoteObject.vote = message.getVote();
                try {
                    pollVoteObject.date = "" + dateFormat.parse(message.getDt()).getTime();
                } catch (ParseException t) {
                    // An unparseable timestamp leaves the date empty instead of stopping the
                    // batch.
                    pollVoteObject.date = "";
                }

                pollVoteObject.update(jsonArrayPollVotes, validation);
            }

            // An empty result is stored as "", matching the check that reads it back.
            pollVote = jsonArrayPollVotes.length() == 0 ? "" : jsonArrayPollVotes.toString();
            database.updatePollVote(pollVote, messageId);
        } catch (JSONException ignore) {
        }
    }

    /**
     * Calls setupMyVote after reading the fields, so isMy reflects the loaded identity. If reading
     * fails partway, the fields read before the error stay set and setupMyVote does not run.
     */
    public void bind(JSONObject jsonObject) {

        try {
            vote = Model.getString(jsonObject, Key.VOTE);
            name = Model.getString(jsonObject, Key.NAME);
            userId = Model.getString(jsonObject, Key.USER_ID);
            date = Model.getString(jsonObject, Key.DATE);
            setupMyVote();
        } catch (JSONException ignore) {
        }

    }

    public JSONObject toJSonObject() {

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(Key.VOTE, vote);
            jsonObject.put(Key.NAME, name);
            jsonObject.put(Key.USER_ID, userId);
            jsonObject.put(Key.DATE, date);
        } catch (JSONException ignore) {
        }

        return jsonObject;
    }

    /**
     * Reads, edits and writes back the stored array for messageId. Any exception, including
     * malformed stored JSON, is swallowed and nothing is written.
     */
    public void update(Validation validation) {

        if (messageId.isEmpty()) {
            return;
        }

        DataBaseAdapter database = MyApplication.appInstance.getDataBaseAdapter();
        String pollVote = database.getPollVote(messageId);

        try {

            JSONArray jsonArrayPollVotes;

            if (pollVote.isEmpty()) {
                jsonArrayPollVotes = new JSONArray();
            } else {
                jsonArrayPollVotes = new JSONArray(pollVote);
            }

            update(jsonArrayPollVotes, validation);

            pollVote = jsonArrayPollVotes.length() == 0 ? "" : jsonArrayPollVotes.toString();
            database.updatePollVote(pollVote, messageId);


        } catch (Exception ignore) {
        }

    }

    /**
     * Changes the given array in place; callers serialize it afterwards.
     */
    private void update(JSONArray jsonArrayPollVotes, Validation validation) {

        try {

            // An empty vote withdraws the vote by removing the first entry that matches on the
            // field selected by validation.
            if (vote.isEmpty()) {
                int index = -1;

                for (int i = 0; i < jsonArrayPollVotes.length(); i++) {
                    JSONObject jsonObject = jsonArrayPollVotes.getJSONObject(i);
                    if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                            || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                        index = i;
                        break;
                    }
                }
                if (index != -1) {
                    jsonArrayPollVotes.remove(index);
                }
                return;
            }

            // For an existing voter only the vote value is replaced; the stored name and date stay
            // the same.
            for (int i = 0; i < jsonArrayPollVotes.length(); i++) {
                JSONObject jsonObject = jsonArrayPollVotes.getJSONObject(i);
                if ((validation == Validation.USER_ID && userId.equals(Model.getString(jsonObject, Key.USER_ID)))
                        || (validation == Validation.NAME && name.equals(Model.getString(jsonObject, Key.NAME)))) {
                    jsonObject.put(Key.VOTE, vote);
                    return;
                }
            }

            // A voter not found in the array is appended with all four fields.
            jsonArrayPollVotes.put(toJSonObject());

    } catch (JSONException ignore) {}
    }

    /**
     * An empty userId falls back to a case-insensitive display-name match. A non-empty userId is
     * compared case-insensitively with the stored user id.
     */
    public void setupMyVote() {
        MyApplication appInstance = MyApplication.appInstance;
        if (userId.isEmpty() && name.equalsIgnoreCase(appInstance.getMyDisplayName())) {
            myVote = true;
        } else if (!userId.isEmpty() && userId.equalsIgnoreCase(appInstance.getDataBaseAdapter().myuserid)) {
            myVote = true;
        } else {
            myVote = false;
        }
    }

    public boolean isMy() {
        return myVote;
    }

    public void setAvatar(Bitmap avatar) {
        bmpAvatar = avatar;
    }

    public Bitmap getAvatar() { return bmpAvatar; }

    public void setName(String name) {
        this.name = name;
    }

    public void setReadableDate(String readableTime) {
        readableDate = readableTime;
    }

    public String getReadableDate() {
        return readableDate;
    }

    /**
     * Each vote counts as one, whatever the number of options it lists.
     */
    public int getCount() {
        return 1;
    }

}
