/*
 * Maps one help-desk operator between a SQLite row, a JSON object and ContentValues, and keeps
 * process-wide lookup caches of operator names and photo names. An instance is filled by bind from
 * either a Cursor or JSON, then save passes every column to DatabaseAdapter for insertion.
 * createTable and dropTable use the same column constants as bind and save, so the schema and the
 * mappings stay aligned. The static caches are separate from the table and are guarded by the
 * class lock through synchronized methods.
 */
package com.privalia.outputdesklib.database.models;

import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privalia.outputdesklib.R;
import com.privalia.outputdesklib.database.DatabaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketOperator extends Model
{
	public String username 		= "";
	public String email 			= "";
	public String role 			= "";
	public String status 			= "";
	public String online 			= "";
	public String accessToken 	= "";
	public String photo 			= "";
	public String signature 		= "";
	/**
	 * Holds the departments JSON array in its text form, which is written to the departments
	 * column unchanged.
	 */
	public String array_deparments = "";
	public String operatorid = "";

	/**
	 * Ordered list of distinct names, shared by all callers and touched only inside synchronized
	 * static methods, which all lock the TicketOperator class.
	 */
	private static ArrayList<String>		names 				  = new ArrayList<>();
	/**
	 * Operator id to display name; a later put for the same id replaces the earlier name.
	 */
	private static HashMap<String, String> operators 			  = new HashMap<>();
	private static HashMap<String, String> operators_photoname  = new HashMap<>();

	/**
	 * Skips a name already present, so adding the same name twice leaves one entry; the contains
	 * check is a linear scan of the list.
	 */
	public static synchronized void addOperatorNames(String name)
	{
		if(names.contains(name) == false)
			names.add(name);
	}

	/**
	 * Returns a copy so the caller can iterate or change it without holding the lock and without
	 * affecting the shared list.
	 */
	public static synchronized ArrayList<String> operatorNames()
	{
		ArrayList<String> temp = new ArrayList<>();
		temp.addAll(names);
		return temp;
	}

	public static synchronized void clearAllNames()
	{
		names.clear();
	}

	public static synchronized void addOperaotorIdAndNames(String operator_id, String name)
	{
		operators.put(operator_id, name);
	}

	/**
	 * Returns null for an id that was never added or was removed by clearAllOperatorIdandNames.
	 */
	public static synchronized String getNameFromOperatorId(String operator_id)
	{
		return operators.get(operator_id);
	}

	public static synchronized void clearAllOperatorIdandNames()
	{
		operators.clear();
	}

	public static synchronized void addPhotoName(String operatorid, String photoname)
	{
		operators_photoname.put(operatorid, photoname);
	}

	public static synchronized void clearAllPhotonames()
	{
		operators_photoname.clear();
	}

	public static synchronized String getPhotoname(String operatorid)
	{
		return operators_photoname.get(operatorid);
	}

	public enum Role
	{
		ADMINISTRATOR("A"),
		CONTACT("C"),
		OPERATOR("O");
		private String role;
		Role(String r)
		{
			this.role = r;
		}

		/**
		 * Any code other than A, C or O falls back to OPERATOR, so an unknown value such as "X"
		 * reads as an operator.
		 */
		public static Role valueFromString(String role_value)
		{
			switch (role_value) {
				case "A":
					return ADMINISTRATOR;
				case "C":
					return CONTACT;
				case "O":
					return OPERATOR;
				default:
					return OPERATOR;
			}
		}
		/**
		 * Looks up the localized label from string resources; the empty-string branch is reached
		 * only if a role is added without a case here.
		 */
		public static String stringDescription(Resources resources, Role role)
		{

			switch (role)
			{
				case ADMINISTRATOR: return resources.getString(R.string.desk_administrator);
				case CONTACT: return resources.getString(R.string.desk_contact);
				case OPERATOR: return resources.getString(R.string.desk_operator);
				default:
					return "";
			}
		}
	}

	/**
	 * These column names are shared by createTable, both bind overloads and save; renaming one
	 * changes the schema, so the table must be dropped and recreated to match.
	 */
	public static String TABLE_NAME 			=		"TicketOperator";
	public static String C_OPERATORID			= 	"operatorid";
	public static String C_USERNAME			= 	"username";
	public static String C_EMAIL				= 	"email";
	public static String C_ROLE				= 	"role";
	public static String C_STATUS				= 	"status";
	public static String C_ONLINE				= 	"online";
	public static String C_ACCESSTOKEN		= 	"accessToken";
	public static String C_PHOTO				= 	"photo";
	public static String C_SIGNATURE			= 	"signature";
	public static String C_DEPARTMENTS		=		"departments";

	public TicketOperator()
	{

	}

	public TicketOperator(Cursor cursor)
	{
		bind(cursor);
	}

	public static void dropTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	}

	public static void createTable(SQLiteDatabase db)
	{
		// ROW_ID comes from Model and is an autoincrementing key; every other column is text, so
		// values are stored as the strings held in the fields.
		db.execSQL("create table " + TABLE_NAME + " (" + ROW_ID + " integer primary key autoincrement," + C_OPERATORID + " text,"
		 + C_USERNAME + " text," + C_EMAIL + " text," + C_ROLE +" text," + C_STATUS +" text," + C_ONLINE +" text,"+ C_ACCESSTOKEN+" text,"+ C_PHOTO+" text,"+ C_SIGNATURE+" text,"
		+C_DEPARTMENTS+" text)");
	}

	@Override
	public void bind(Cursor cursor)
	{
		// Reads by column name rather than position, so column order in the table does not matter
		// here.
		this.operatorid = cursor.getString(cursor.getColumnIndex(C_OPERATORID));
		this.username = cursor.getString(cursor.getColumnIndex(C_USERNAME));
		this.email = cursor.getString(cursor.getColumnIndex(C_EMAIL));
		this.role = cursor.getString(cursor.getColumnIndex(C_ROLE));
		this.status = cursor.getString(cursor.getColumnIndex(C_STATUS));
		this.online = cursor.getString(cursor.getColumnIndex(C_ONLINE));
		this.accessToken = cursor.getString(cursor.getColumnIndex(C_ACCESSTOKEN));
		this.photo = cursor.getString(cursor.getColumnIndex(C_PHOTO));
		this.signature = cursor.getString(cursor.getColumnIndex(C_SIGNATURE));
		this.array_deparments = cursor.getString(cursor.getColumnIndex(C_DEPARTMENTS));
	}

	@Override
	public void bind(JSONObject data) throws JSONException
	{
		// The id comes from the JSON key named by Model.jsonkey__id rather than an operatorid key,
		// while the other fields use the column names as JSON keys.
		this.operatorid = getString(data, Model.jsonkey__id);
		this.username = getString(data, C_USERNAME);
		this.email = getString(data, C_EMAIL);
		this.role = getString(data, C_ROLE);
		this.status = getString(data, C_STATUS);
		this.online = getString(data, C_ONLINE);
		this.accessToken = getString(data, C_ACCESSTOKEN);
		this.photo = getString(data, C_PHOTO);
		this.signature = getString(data, C_SIGNATURE);
		// The departments array is turned back into text so it fits the text column.
		this.array_deparments = getJsonArray(data, C_DEPARTMENTS).toString();
	}

	@Override
	public void save()
	{
		// Every column is filled from the current fields, so save should follow a bind or explicit
		// assignment; untouched fields are written as their empty-string defaults.
		ContentValues contentValues = new ContentValues();
		contentValues.put(C_OPERATORID, operatorid);
		contentValues.put(C_USERNAME, username);
		contentValues.put(C_EMAIL, email);
		contentValues.put(C_ROLE, role);
		contentValues.put(C_STATUS, status);
		contentValues.put(C_ONLINE, online);
		contentValues.put(C_ACCESSTOKEN, accessToken);
		contentValues.put(C_PHOTO, photo);
		contentValues.put(C_SIGNATURE, signature);
		contentValues.put(C_DEPARTMENTS, array_deparments);

		DatabaseAdapter.getInstance().insertTicketOperator(contentValues);

	}

	@Override
	public void update()
	{

	}

	@Override
	public void delete()
	{

	}
}
