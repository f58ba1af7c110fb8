/*
 * Holds one leave type's id, name, color and default flag, filled from a JSON object by bind.
 */
package leave;

import database.messengermodel.Model;

import org.json.JSONObject;

public class LeaveType {
    public static String KEY_COLOR = "Color";
    public static String KEY_ID = "Id";
    public static String KEY_IS_DEFAULT = "IsDefault";
    public static String KEY_NAME = "Name";

    public int id = 0;
    public String name = "";
    public String color = "#ff3344";
    public boolean isDefault = false;

    public void bind( JSONObject o ) {
        // Any exception is swallowed; if Id is missing, getInt throws first and every field keeps
        // its default.
        try {
            id = o.getInt( KEY_ID );
            name = Model.getString( o, KEY_NAME );
            color = Model.getString( o, KEY_COLOR );
            isDefault = Model.getBoolean( o, KEY_IS_DEFAULT, false);
        } catch (Exception e) {

        }

    }
}
