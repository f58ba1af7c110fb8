/*
 * Parses one approver's notify list from JSON: the approver id, plus a comma-separated Users
 * string split into plain user ids and department ids.
 */
package leave;

import database.messengermodel.Model;

import java.util.ArrayList;

import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class NotifyUser {

    private interface Keys {
        String ID = "ID";
        String USERS = "Users";
    }

    public String approverId = "";
    public ArrayList<String> listUser = new ArrayList<>();
    public ArrayList<String> listDepartment = new ArrayList<>();

    NotifyUser(){}

    public void bind(JSONObject o ) {
        try {
            // Read as a long defaulting to 0, so a missing ID becomes "0".
            approverId =  "" + Model.getLong( o, Keys.ID,0L);
            // A failure here is swallowed, leaving whatever lists were filled so far.
            loadUser( Model.getString( o, Keys.USERS ) );
        } catch (Exception e) {}
    }

    // Entries are "id" for users or "id||category" for categorized entries
    private void loadUser( String usersJson ){
        // An empty string yields one empty entry, which is added to listUser as "".
        String[] s = usersJson.split( ",");
        String userKey = LeaveSettings.ApprovedUsersCategory.User.categoryValue;
        String departmentKey = LeaveSettings.ApprovedUsersCategory.Department.categoryValue;
        MyApplication.appInstance.getDataBaseAdapter();
        for ( String u: s ) {
            // Splits on a literal "||"; for "12,7||X", 12 goes to listUser, and 7 goes to
            // listDepartment only if X equals Department's categoryValue, ignoring case, otherwise
            // it is dropped.
            String ary[] = u.split( "\\|\\|");
            if ( ary.length == 1 ) {
                listUser.add( ary[0] );
            } else {
                if (ary[1].equalsIgnoreCase(departmentKey) ) {
                    listDepartment.add( ary[0] );
                }
            }
        }
    }
}
