/*
 * Models a chat poll: bind reads the question, the option list and the multi-answer flag from a
 * JSON definition, and bindVote loads every participant's PollVote from a separate JSON array.
 * getVote groups those votes by option index for display. addMyVote and removeMyVote edit the
 * local user's entry by changing its comma-separated index string. toJsonString writes back only
 * the definition, so the votes and messageId are not included in its output.
 */
package model;

import database.messengermodel.Model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class Poll {

    /**
     * JSON key names, shared by bind and toJsonString so that parsing and serializing use the same
     * definition format.
     */
    public interface Keys {
        String QUESTION = "Question";
        String OPTIONS = "Options";
        String MULTI_ANSWER = "MultiAnswer";
    }

    public String question = "";
    public boolean isMultiAnswer = false;
    public ArrayList<String> listOptions = new ArrayList<>();
    /**
     * Each entry's vote field is a comma-separated list of option indexes, for example "0,2" for a
     * voter who chose the first and third options.
     */
    private ArrayList<PollVote> listVotes = new ArrayList<>();
    private String messageId = null;

    /**
     * Appends to the existing options instead of replacing them, so binding twice duplicates the
     * list. A JSONException stops parsing partway and keeps whatever fields were already filled.
     */
    public void bind(String json) {

        try {
            JSONObject jsonObject = new JSONObject(json);

            question = Model.getString(jsonObject, Keys.QUESTION);

            JSONArray jsonArray = Model.getJsonArray(jsonObject, Keys.OPTIONS);
            for (int index = 0; index < jsonArray.length(); index++) {
                listOptions.add(jsonArray.getString(index));
            }

            // Only the value 1 turns the flag on, and nothing here turns it back off.
            int multiAnswer = Model.getInt(jsonObject, Keys.MULTI_ANSWER, 0);
            if (multiAnswer == 1) {
                isMultiAnswer = true;
            }

        } catch (JSONException ignore) {
        }

    }

    /**
     * An empty string adds no votes. Malformed JSON keeps any votes parsed before the error.
     */
    public void bindVote(String json) {

        if (!json.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    PollVote pollVote = new PollVote();
                    pollVote.bind(jsonObject);
                    listVotes.add(pollVote);
                }
            } catch (JSONException ignore) {
            }
        }

    }

    public void addOption(String message) {
        listOptions.add(message);
    }

    public String getAllOptions() {
        return String.join("\n", listOptions);
    }

    /**
     * Returns null, not an empty list, when no vote contains the index. Example: votes "0,2" and
     * "2" with index 2 give a list of both voters.
     */
    public ArrayList<PollVote> getVote(int index) {

        ArrayList<PollVote> list = null;
        String optionIndex = "" + index;

        for (PollVote pollVote : listVotes) {
            String[] arrayVotes = pollVote.vote.split(",");
            // The break stops once a match is found, so a vote string that repeats an index, such
            // as "2,2", still adds its voter only once.
            for (String vote: arrayVotes) {
                if (vote.equals(optionIndex)) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(pollVote);
                    break;
                }
            }
        }

        return list;
    }

    public boolean isMultipleAnswerAllowed() {
        return isMultiAnswer;
    }

    public String getOptionAtIndex(int index) {
        return listOptions.get(index);
    }

    /**
     * Reuses the local user's existing entry when isMy finds one. Otherwise it creates a new entry
     * named after the user, adds the user id only under USER_ID validation, and appends it to
     * listVotes.
     */
    public PollVote addMyVote(int index, PollVote.Validation validation) {

        PollVote myVote = null;

        for (PollVote pollVote: listVotes) {
            if (pollVote.isMy()) {
                myVote = pollVote;
                break;
            }
        }

        if (null == myVote) {
            MyApplication appInstance = MyApplication.appInstance;
            myVote = new PollVote();
            myVote.name = appInstance.getMyDisplayName();
            if (validation == PollVote.Validation.USER_ID) {
                myVote.userId = appInstance.getDataBaseAdapter().myuserid;
            }
            myVote.setupMyVote();
            listVotes.add(myVote);
        }

        // Appends without checking for duplicates: an existing vote of "1" plus index 3 becomes
        // "1,3".
        if (myVote.vote.isEmpty()) {
            myVote.vote = "" + index;
        } else {
            myVote.vote += "," + index;
        }

        // The timestamp is stored as epoch milliseconds in string form.
        myVote.date = "" + System.currentTimeMillis();

        return myVote;
    }

    /**
     * Returns the local user's updated entry, or null if that user has not voted; that entry can
     * be left with an empty vote string.
     */
    public PollVote removeMyVote(int index) {

        for (PollVote pollVote: listVotes) {
            if (pollVote.isMy()) {
                pollVote.vote = removeValueFromString(pollVote.vote, ("" + index));
                return pollVote;
            }
        }

        return null;
    }

    /**
     * Removes every occurrence, not just the first: "1,3,1" with "1" gives "3", and "1" with "1"
     * gives "".
     */
    private String removeValueFromString(String originalString, String valueToRemove) {
        String[] parts = originalString.split(",");
        StringBuilder result = new StringBuilder();

        for (String part : parts) {
            if (!part.equals(valueToRemove)) {
                result.append(part).append(",");
            }
        }

        // Drops the trailing comma that the loop adds after each kept part.
        if (result.length() > 0) {
            result.setLength(result.length() - 1);
        }

        return result.toString();
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getMessageId() {
        return messageId;
    }

    public PollVote getMyVote() {
        for (PollVote pollVote: listVotes) {
            if (pollVote.isMy()) {
                return pollVote;
            }
        }
        return null;
    }

    /**
     * Any failure while building the JSON returns an empty string.
     */
    public String toJsonString() {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(Keys.QUESTION, question);
            JSONArray array = new JSONArray();
            for (String option: listOptions) {
                array.put(option);
            }
            jsonObject.put(Keys.OPTIONS, array);

            // Writes 1 or 0 so that bind, which treats only 1 as true, reads the flag back
            // correctly.
            if (isMultipleAnswerAllowed()) {
                jsonObject.put(Keys.MULTI_ANSWER, 1);
            } else {
                jsonObject.put(Keys.MULTI_ANSWER, 0);
            }

            return jsonObject.toString();
        } catch (Exception ignore) {
        }

        return "";
    }
}
