/*
 * Parses a leave-settings JSON response into in-memory lookups and answers calendar and approval
 * queries from them. bind fills approvers, approved users, notify users, leave types, holidays,
 * the office start time and non-working weekday names, clearing each collection before refilling
 * it. The query methods read these collections, so bind must run before they return anything
 * useful. Raw responses and sync dates are kept in app preferences under keys suffixed by the
 * remote server id. Approver names are fetched from the local database only when the approver
 * lists are requested.
 */
package leave;

import android.database.Cursor;

import database.DataBaseAdapter;
import database.messengermodel.Model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import privalia.outputmessenger.MyApplication;

public class LeaveSettings {

    public static String KEY_APPROVERS = "Approvers";
    public static String KEY_LEAVETYPES = "LeaveTypes";
    public static String KEY_NOTIFY_USERS = "NotifyUsers";
    public static String KEY_NON_WORKING_DAYS = "NonWorkingDays";
    public static String KEY_HOLIDAYS = "Holidays";
    public static String KEY_SELF_APPROVAL = "SelfApproval";
    public static String KEY_APPROVED_USERS = "ApprovedUsers";
    public static String KEY_CALENDER = "Calendar";
    public static String KEY_OFFICE_START_TIME = "OfficeStartTime";
    /**
     * Set by bind to whether the response had an ApprovedUsers key at all, so callers can tell an
     * absent list from an empty one.
     */
    private boolean approvedUsersKeyFound;
    private final String TXT_UNKNOWN = "UnKnown";
    private final String DEFAULT_LEAVE_TYPE_COLOR ="#ff00ff";
    /**
     * Approvers are keyed by user id string, and the LinkedHashMap keeps response order, so
     * defaultApprover returns the first entry.
     */
    private LinkedHashMap<String,Approver> mapApprover;
    /**
     * Filled by loadApprovedUsers and keyed by user id, so a user reached through several entries
     * appears only once.
     */
    private LinkedHashMap<String,Approver> mapApprovedUsers;
    /**
     * Leave types by numeric id in response order; the first one is the default leave type.
     */
    private LinkedHashMap<Integer,LeaveType> mapLeaveType;
    /**
     * Holidays are keyed by their date string, so of two holidays on the same date only the later
     * one remains, in the earlier one's position.
     */
    private LinkedHashMap<String,Holiday> mapHoliday;
    /**
     * Weekday names, compared in isNonWorkingDay against the full weekday name in the default
     * locale.
     */
    private ArrayList<String> nonWorkingDayList;
    private ArrayList<NotifyUser> listNotifyUser;
    private MyApplication application;
    private String remoteServerId,officeStartTime="";

    public LeaveSettings(MyApplication application, String remoteServerId) {
        this.application = application;
        this.remoteServerId = remoteServerId;
        mapApprover = new LinkedHashMap<>();
        mapApprovedUsers = new LinkedHashMap<>();
        mapLeaveType = new LinkedHashMap<>();
        mapHoliday = new LinkedHashMap<>();
        nonWorkingDayList = new ArrayList<>();
        listNotifyUser = new ArrayList<>();
    }

    public static LeaveSettings getInstance(){
        return LeaveSettingsHandler.getInstance().getLocalServerLeaveSettings();
    }

    /**
     * An empty server id selects the unsuffixed key; any other id is appended, so "42" gives
     * "pref_leave_settings_42". A null id throws on isEmpty.
     */
    public static String getLeaveSettingsKey(String remoteServerId) {
        if(remoteServerId.isEmpty())
            return "pref_leave_settings";
        else
            return "pref_leave_settings_"+remoteServerId;
    }

    /**
     * Uses the same suffixing as getLeaveSettingsKey, so each server's sync date is stored
     * separately.
     */
    public static String getSyncDateKey(String remoteServerId) {
        if(remoteServerId.isEmpty())
            return "pref_leave_settings_sync_date";
        else
            return "pref_leave_settings_sync_date_"+remoteServerId;
    }

    /**
     * Passes "" as the fallback value for a missing preference.
     */
    public static String getSyncDate(MyApplication application,String remoteServerId){
        return application.valueForKeyFromPreference(getSyncDateKey(remoteServerId),"");
    }

    public static String getLeaveSettings(MyApplication application,String remoteServerId){
        String key=getLeaveSettingsKey(remoteServerId);
        return application.valueForKeyFromPreference(key, "");
    }

    /**
     * Suffix codes used in ApprovedUsers entries; of these, only Department changes what
     * loadApprovedUsers does.
     */
    protected enum ApprovedUsersCategory {
        User(""),Department("D");
        protected String categoryValue;
        ApprovedUsersCategory(String value) {
            this.categoryValue =value;
        }
        public String getCategoryValue() {
            return categoryValue;
        }
    }

    /**
     * Any exception stops parsing and is only printed. Sections before the failing one then hold
     * new data, the failing one is partly filled, and later ones keep the previous bind's
     * contents.
     */
    public void bind(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            mapApprover.clear();
            JSONArray jsonArray = Model.getJsonArray(jsonObject, KEY_APPROVERS);
            for (short i = 0; i < jsonArray.length(); i++) {
                Approver approver = new Approver();
                // Approver ids arrive as JSON integers and are stored as strings, matching the
                // string lookups in isApprover.
                approver.userid = ""+jsonArray.getInt(i);
                mapApprover.put(approver.userid, approver);
            }

            mapApprovedUsers.clear();
            // Approved users are reloaded only when the key is present; otherwise the map stays
            // empty after the clear above.
            approvedUsersKeyFound = Model.hasKey(jsonObject, KEY_APPROVED_USERS);
            if (approvedUsersKeyFound==true) {
                loadApprovedUsers(Model.getString(jsonObject, KEY_APPROVED_USERS));
            }

            listNotifyUser.clear();
            jsonArray = Model.getJsonArray(jsonObject, KEY_NOTIFY_USERS);
            for (int i = 0; i < jsonArray.length(); i++) {
                NotifyUser notifyUser = new NotifyUser();
                notifyUser.bind(jsonArray.getJSONObject(i));
                listNotifyUser.add(notifyUser);
            }

            mapLeaveType.clear();
            jsonArray = Model.getJsonArray(jsonObject, KEY_LEAVETYPES);
            for (short i = 0; i < jsonArray.length(); i++) {
                LeaveType leaveType = new LeaveType();
                leaveType.bind(jsonArray.getJSONObject(i));
                // A duplicate id overwrites the earlier value and keeps the earlier key's
                // position.
                mapLeaveType.put(leaveType.id, leaveType);
            }

            mapHoliday.clear();
            JSONObject json = Model.getJsonObject(jsonObject, KEY_CALENDER);
            // An empty Calendar object ends bind here: holidays stay cleared, while
            // officeStartTime and nonWorkingDayList keep what the previous bind set.
            if(json.length()==0){
                return;
            }

            jsonArray = Model.getJsonArray(json, KEY_HOLIDAYS);
            for (short i = 0; i < jsonArray.length(); i++) {
                Holiday holiday = new Holiday();
                holiday.bind(jsonArray.getJSONObject(i));
                mapHoliday.put(holiday.date, holiday);
            }

            officeStartTime=Model.getString(json,KEY_OFFICE_START_TIME);

            nonWorkingDayList.clear();
            jsonArray = Model.getJsonArray(json, KEY_NON_WORKING_DAYS);
            for (short i = 0; i < jsonArray.length(); i++) {
                String day =jsonArray.getString(i);
                nonWorkingDayList.add(day);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes either "-1" for all users or a comma-separated list of entries; an empty string adds
     * nothing.
     */
    private void loadApprovedUsers(String approvedUsers) {
        if(approvedUsers.isEmpty()==true){
            return;
        }

        // "-1" means every user is an approved user
        if(approvedUsers.equalsIgnoreCase("-1")){
            DataBaseAdapter dataBaseAdapter=application.getDataBaseAdapter();
            Cursor cursor=dataBaseAdapter.getAllUsers(new String[]{"userid"});
            // moveToFirst is false for an empty result, so the do-while runs only when a first row
            // exists.
            if(cursor.moveToFirst()==true){
                do{
                    String userId=cursor.getString(0);
                    Approver approver = createApprover(userId);
                    mapApprovedUsers.put(userId, approver);
                }while (cursor.moveToNext());
            }
            cursor.close();
            return;
        }

        // Example: "7,3||D,9||X" adds user 7, every user whose usergroup is 3, and nothing for 9,
        // because X matches no handled category. "5||" splits to a single element, since split
        // drops trailing empty strings, so 5 is added as a single user.
        String splits[]  = approvedUsers.split(",");
        String userCategroy =ApprovedUsersCategory.User.getCategoryValue();
        String deparmentCategroy =ApprovedUsersCategory.Department.getCategoryValue();
        DataBaseAdapter dataBaseAdapter=application.getDataBaseAdapter();
        String cols[]=new String[]{"userid"};

        // entries are "id" for a single user or "id||category"
        for(String str : splits){
            // The pipes are escaped because an unescaped | means alternation in a regex; this
            // splits on a literal "||".
            String split[] = str.split("\\|\\|");
            if(split.length == 1){
                Approver approver = createApprover(split[0]);
                mapApprovedUsers.put(approver.userid, approver);
            }else{
                String category = split[1];
                // The match ignores case, so "d" also selects the department branch.
                if(category.equalsIgnoreCase(deparmentCategroy))
                {
                    // The first part is a department id matched against the usergroup column, and
                    // every user returned is added.
                    Cursor cursor=dataBaseAdapter.getUsers(cols,"usergroup = ?",new String[]{split[0]});
                    if(cursor.moveToFirst()==true){
                        do{
                            Approver approver = createApprover(cursor.getString(0));
                            mapApprovedUsers.put(approver.userid, approver);
                        }while (cursor.moveToNext());
                    }
                    cursor.close();

                }
            }
        }
    }

    /**
     * The Approver starts unloaded; load resolves its name later.
     */
    private Approver createApprover(String userId){
        Approver approver = new Approver();
        approver.userid =userId;
        return approver;
    }

    /**
     * Only stores the raw text under this server's key; the in-memory state changes only when bind
     * is called.
     */
    public void saveLeaveSettings(String response){
        application.saveToPreference(getLeaveSettingsKey(remoteServerId), response);
    }

    public void saveSyncDate(String date){
        application.saveToPreference(getSyncDateKey(remoteServerId), date);
    }

    /**
     * Names come out in insertion order, which is response order, with one slot per leave type.
     */
    public String[] getAllLeaveTypeNames(){
        String typeArray[] =new String[mapLeaveType.size()];
        Iterator<LeaveType> iterator = mapLeaveType.values().iterator();
        short i =0;
        while (iterator.hasNext() == true){
            LeaveType leaveType = iterator.next();
            typeArray[i] = leaveType.name;
            i++;
        }
        return typeArray;
    }

    /**
     * Returns the id of the first leave type in response order. With no leave types loaded,
     * iterator.next() throws NoSuchElementException, so at least one type is required.
     */
    public int getDefaultLeaveTypeId() {
        Set<Map.Entry<Integer, LeaveType>> set = mapLeaveType.entrySet();
        Iterator<Map.Entry<Integer, LeaveType>> iterator = set.iterator();
        Map.Entry<Integer, LeaveType> entry = iterator.next();
        LeaveType leaveType = entry.getValue();
        return leaveType.id;
    }

    /**
     * The id is parsed from text, so a non-numeric id throws NumberFormatException; an unknown
     * numeric id gets the default colour.
     */
    public String getLeaveTypeColor(String leaveTypeId) {
        LeaveType leaveType = mapLeaveType.get(Integer.parseInt(leaveTypeId));
        if(leaveType != null) {
            return leaveType.color;
        }
        return DEFAULT_LEAVE_TYPE_COLOR;
    }

    /**
     * Linear scan by exact, case-sensitive name; the first match in response order wins, else the
     * default colour.
     */
    public String getLeaveTypeColorFromName(String leaveTypeName) {
        Collection<LeaveType> leaveTypes = mapLeaveType.values();
        Iterator<LeaveType> iterator = leaveTypes.iterator();
        while(iterator.hasNext()){
            LeaveType leaveType = iterator.next();
            if(leaveType.name.equals(leaveTypeName)){
                return leaveType.color;
            }
        }
        return DEFAULT_LEAVE_TYPE_COLOR;
    }

    /**
     * Uses the same scan as getLeaveTypeColorFromName and returns 0 when no name matches.
     */
    public int getLeaveTypeId(String leaveTypeName) {
        Collection<LeaveType> leaveTypes = mapLeaveType.values();
        Iterator<LeaveType> iterator = leaveTypes.iterator();
        while(iterator.hasNext()){
            LeaveType leaveType = iterator.next();
            if(leaveType.name.equals(leaveTypeName)){
                return leaveType.id;
            }
        }
        return 0;
    }

    /**
     * An unknown id yields the literal "UnKnown".
     */
    public String getLeaveTypeName(int leaveTypeId) {
        LeaveType leaveType = mapLeaveType.get(leaveTypeId);
        if(leaveType != null) {
            return leaveType.name;
        }
        return TXT_UNKNOWN;
    }

    /**
     * Returns the field itself, so changes made by a caller alter what isNonWorkingDay sees.
     */
    public ArrayList<String> getNonWorkingDayList() {
        return nonWorkingDayList;
    }

    /**
     * Returns a new list, so callers can change it without touching mapHoliday; the Holiday
     * objects are shared.
     */
    public  ArrayList<Holiday> getMessengerHoliday(){
        return new ArrayList<>(mapHoliday.values());
    }

    /**
     * Each conversion parses the stored date string, so a malformed holiday date throws here.
     */
    public  ArrayList<com.privalia.outputtaskkotlinlib.ui.calendar.Holiday> getAllHoliday(){
        ArrayList<com.privalia.outputtaskkotlinlib.ui.calendar.Holiday> arrayList=new ArrayList<>();
        for (Holiday holiday:mapHoliday.values()
             ) {
            arrayList.add(holiday.convertToKotlinHoliday());
        }
        return arrayList;
    }

    /**
     * Loads each approver's name on first use and leaves out restricted ones, whose name lookup
     * came back empty. The current user appears as "Me".
     */
    public ArrayList<com.privalia.outputtaskkotlinlib.classmodel.Approver> getAllApprover(){
        ArrayList<com.privalia.outputtaskkotlinlib.classmodel.Approver> array = new ArrayList<>();
        for(Approver approver:mapApprover.values()){
            approver.load();
            if(approver.isRestricted()==true){
                continue;
            }
            array.add(approver.convertToKotlinApprover());
        }
        return array;
    }

    /**
     * Applies the same loading and filtering as getAllApprover to the approved-users map.
     */
    public ArrayList<com.privalia.outputtaskkotlinlib.classmodel.Approver> getAllApprovedUsersList(){
        ArrayList<com.privalia.outputtaskkotlinlib.classmodel.Approver> array = new ArrayList<>();
        for(Approver approver:mapApprovedUsers.values()){
            approver.load();
            if(approver.isRestricted()==true){
                continue;
            }
            array.add(approver.convertToKotlinApprover());
        }
        return array;
    }

    /**
     * Returns null when no approvers were parsed. Otherwise it converts the first approver in
     * response order without calling load or checking restriction, so the name stays empty unless
     * a list method has already loaded it.
     */
    public com.privalia.outputtaskkotlinlib.classmodel.Approver defaultApprover(){
       if(mapApprover.size()==0){
           return null;
       }
       return mapApprover.entrySet().iterator().next().getValue().convertToKotlinApprover();
    }

    /**
     * True if any stored holiday matches, including recurring ones from other years.
     */
    public boolean isHoliday(Date date){
        for(Holiday holiday:mapHoliday.values()){
            if(holiday.isHoliday(date)==true){
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with ["Saturday","Sunday"] stored and an English default locale, a Sunday formats
     * as "Sunday" and matches. The comparison is case-sensitive.
     */
    public boolean isNonWorkingDay(Date date){
        SimpleDateFormat format =new SimpleDateFormat("EEEE");
        String day=format.format(date);
        for(String d:nonWorkingDayList){
            if(day.equals(d)==true){
                return true;
            }
        }
        return false;
    }

    /**
     * Combines both checks: a date that is both a holiday and a non-working day gets its own type
     * rather than either one.
     */
    public com.privalia.outputtaskkotlinlib.ui.calendar.DayType dayTypeForDate(Date date){
       boolean isHoliday=isHoliday(date);
       boolean isNonWorkingDay=isNonWorkingDay(date);
       if(isHoliday&&isNonWorkingDay){
           return com.privalia.outputtaskkotlinlib.ui.calendar.DayType.NonWorkingHoliDay;
       }else if(isHoliday){
           return com.privalia.outputtaskkotlinlib.ui.calendar.DayType.Holiday;
       }else if(isNonWorkingDay){
           return com.privalia.outputtaskkotlinlib.ui.calendar.DayType.NonWorkingDay;
       }
       return com.privalia.outputtaskkotlinlib.ui.calendar.DayType.WorkingDay;
    }

    /**
     * Checks only the parsed approver ids, without loading names or checking restriction.
     */
    public boolean isApprover(String userid){
        return mapApprover.containsKey(userid);
    }

    /**
     * Only WorkingDay counts, so any holiday or non-working weekday makes this false.
     */
    public boolean isWorkingDay(Calendar calendar){
        com.privalia.outputtaskkotlinlib.ui.calendar.DayType dayType=dayTypeForDate(calendar.getTime());
        if(dayType== com.privalia.outputtaskkotlinlib.ui.calendar.DayType.WorkingDay){
            return true;
        }
        return false;
    }

    public boolean isApprovedUsersKeyFound() {
        return approvedUsersKeyFound;
    }

    /**
     * Matches approverId ignoring case and keeps the order of listNotifyUser.
     */
    public ArrayList<NotifyUser> notifyUsersForApproverId(String approverId){
        ArrayList<NotifyUser> array = new ArrayList<>();
        for(NotifyUser user:listNotifyUser){
            if(user.approverId.equalsIgnoreCase(approverId) == true){
                array.add(user);
            }
        }
        return array;
    }


}
