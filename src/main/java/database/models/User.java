/*
 * Holds one user's fields as public strings, filled from a database cursor row or a JSON object
 * under the same key names. save writes them back through the DatabaseAdapter singleton as an
 * upsert keyed by user_id. Before that it compares the stored image with the current one and
 * clears the cached avatar through AvatarLoader when they differ.
 */
package database.models;

import android.content.ContentValues;
import android.database.Cursor;

import backend.AvatarLoader;

import database.DatabaseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends Model {

    public static final String TABLE_NAME = "User";

    public static final String USER_ID = "user_id";
    public static final String GROUP_NAME = "group_name";
    public static final String FIRST_NAME = "first_name";
    public static final String UID = "uid";
    public static final String USER_ROLE = "user_role";
    public static final String USER_IMAGE = "user_image";
    public static final String EMAIL = "email";

    public String user_id="";
    public String group_name="";
    public String first_name="";
    public String uid="";
    public String user_role="";
    public String user_image="";
    public String email="";

    public static User getInstance(){
        return new User();
    }

    /**
     * Each column is looked up by name, so the cursor must already sit on a row that has all seven
     * columns.
     */
    public void bind(Cursor cursor){

        this.user_id = cursor.getString(cursor.getColumnIndex(USER_ID));
        this.group_name = cursor.getString(cursor.getColumnIndex(GROUP_NAME));
        this.uid = cursor.getString(cursor.getColumnIndex(UID));
        this.email = cursor.getString(cursor.getColumnIndex(EMAIL));
        this.first_name = cursor.getString(cursor.getColumnIndex(FIRST_NAME));
        this.user_image = cursor.getString(cursor.getColumnIndex(USER_IMAGE));
        this.user_role = cursor.getString(cursor.getColumnIndex(USER_ROLE));

    }

    /**
     * getString throws JSONException on the first missing key. Fields assigned before that key
     * keep their new values and the rest keep their old ones.
     */
    public void bind(JSONObject jsonObject) throws JSONException {
        this.user_id = jsonObject.getString(USER_ID);
        this.group_name = jsonObject.getString(GROUP_NAME);
        this.uid = jsonObject.getString(UID);
        this.email = jsonObject.getString(EMAIL);
        this.first_name = jsonObject.getString(FIRST_NAME);
        this.user_image = jsonObject.getString(USER_IMAGE);
        this.user_role = jsonObject.getString(USER_ROLE);
    }

    /**
     * user_id is added to the values only in the insert branch, so an update never rewrites the
     * key column.
     */
    public void save() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(UID,uid);
        contentValues.put(GROUP_NAME,group_name);
        contentValues.put(FIRST_NAME,first_name);
        contentValues.put(EMAIL,email);
        contentValues.put(USER_IMAGE,user_image);
        contentValues.put(USER_ROLE,user_role);
        DatabaseAdapter databaseAdapter = DatabaseAdapter.getInstance();
        // Drop the cached avatar when the image has changed
        if(!databaseAdapter.getUserImage(user_id).equals(user_image)){
            AvatarLoader avatarLoader = AvatarLoader.getInstance();
            avatarLoader.deleteAvatar(user_id);
        }
        // For example, if user_id "7" already has a row, that row is updated in place; otherwise a
        // new row is inserted with user_id included.
        if(databaseAdapter.isUser(user_id)){
            databaseAdapter.updateUser(contentValues, user_id);
        }else{
            contentValues.put(USER_ID,user_id);
            databaseAdapter.insertUser(contentValues);
        }

    }

    public void update() {

    }

    public void delete() {

    }

    public void send() {

    }

    public void deleterequest() {

    }

    @Override
    public JSONObject prepareJsonObject() {
        return null;
    }

}
