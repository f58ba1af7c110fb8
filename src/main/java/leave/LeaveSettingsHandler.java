/*
 * Keeps one LeaveSettings per server id in a map and answers every leave lookup from it. The
 * constructor loads the local server's stored JSON under the empty-string key, then does the same
 * for each remote server id the application lists. request queues a network fetch on a
 * DispatchQueue that the constructor starts; saveSettings binds a given JSON string into the
 * cached object and persists it, with an optional sync date. The per-server getters all go through
 * getLeaveSettings, which creates an empty entry for an unknown id, so they always get a non-null
 * settings object.
 */
package leave;

import com.privalia.outputtaskkotlinlib.classmodel.Approver;
import com.privalia.outputtaskkotlinlib.ui.calendar.Holiday;
import com.privalia.srimaxutility.DispatchQueue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import privalia.outputmessenger.MyApplication;

import xmpp.LeaveSettingsListener;

public class LeaveSettingsHandler {

    /**
     * Null until initialize runs, so getInstance returns null before that.
     */
    private static LeaveSettingsHandler staticInstance;

    /**
     * Each call builds a fresh handler, reloading every server's settings from storage.
     */
    public static void initialize(MyApplication application ) {
        staticInstance = new LeaveSettingsHandler( application );
    }

    public static LeaveSettingsHandler getInstance() {
        return staticInstance;
    }


    private MyApplication  myApplication;
    /**
     * Keyed by server id; the empty string is the local server.
     */
    private HashMap<String,LeaveSettings> mapLeaveSettings;
    private DispatchQueue dispatchQueue;

    LeaveSettingsHandler(MyApplication application ) {
        myApplication = application;
        mapLeaveSettings = new HashMap<>();
        dispatchQueue = new DispatchQueue();
        // The queue is started before any settings are loaded.
        activate();

        //--------------Local Settings
        LeaveSettings settings = new LeaveSettings( application ,"");
        String json = LeaveSettings.getLeaveSettings( application ,"");
        settings.bind(json);
        mapLeaveSettings.put( "", settings);

        //-------------For All Other Servers
        ArrayList<String> servers = application.allRemoteServerIdAsList();
        for ( String serverId: servers ) {
            // The local entry is already stored under the empty key, so an empty id here is
            // skipped rather than loaded twice.
            if ( serverId.isEmpty() ) {
                continue;//Local Servers Already Handled
            }
            settings = new LeaveSettings( application ,serverId);
            json = LeaveSettings.getLeaveSettings( application ,serverId);
            settings.bind(json);
            mapLeaveSettings.put( serverId, settings);
        }
    }

    private void activate() {
        dispatchQueue.start();
    }

    private void deActivate() {
        dispatchQueue.stop();
    }

    public void request( final String serverId ) {
        // Runs later on the queue's thread, so the caller does not wait for the request.
        dispatchQueue.add(new Runnable() {
            @Override
            public void run() {
                // The connection is read when the task runs, not when it was queued.
                LeaveSettingsListener.request( myApplication, myApplication.client.getConnection(),serverId);
            }
        });
    }

    public LeaveSettings getLeaveSettings(String serverId ) {
        // An id with no entry, such as a server added after construction, gets a new unbound
        // LeaveSettings that is cached and reused until saveSettings binds JSON into it.
        LeaveSettings settings = mapLeaveSettings.get( serverId );
        if (settings == null) {
            settings = new LeaveSettings( myApplication ,serverId);
            mapLeaveSettings.put( serverId, settings);
        }
        return settings;
    }

    public LeaveSettings getLocalServerLeaveSettings() {
        // Always present, since the constructor stores the empty-key entry and entries are never
        // removed.
        return mapLeaveSettings.get( "");
    }


    public void saveSettings( String serverId, String json, String syncDate ) {
        LeaveSettings settings = getLeaveSettings( serverId );
        // Binding first keeps the cached object in step with the JSON being saved.
        settings.bind( json );
        settings.saveLeaveSettings( json );
        // A null syncDate leaves any previously stored sync date in place.
        if ( syncDate != null ) {
            settings.saveSyncDate( syncDate );
        }
    }

    //--------------------------------------------------------------------------------------
    public String[] getAllLeaveTypeNames(String serverId ) {
        return getLeaveSettings( serverId ).getAllLeaveTypeNames();
    }

    public int getDefaultLeaveTypeId(String serverId) {
        return getLeaveSettings( serverId ).getDefaultLeaveTypeId();
    }

    public String getLeaveTypeColor( String leaveType, String serverId ) {
        return getLeaveSettings( serverId ).getLeaveTypeColor( leaveType );
    }

    public int getLeaveTypeId( String leaveType, String serverId ){
        return getLeaveSettings( serverId ).getLeaveTypeId( leaveType );
    }

    public String getLeaveTypeName(int leaveTypeId, String serverId ) {
        return  getLeaveSettings( serverId ).getLeaveTypeName( leaveTypeId );
    }

    public String getLeaveTypeColorFromName(String name, String serverId ){
        return getLeaveSettings( serverId ).getLeaveTypeColorFromName( name );
    }


    // WEEKEND LEAVE CONFIG
    public ArrayList<String> getNonWorkingDayList(String serverId ){
        return getLeaveSettings( serverId ).getNonWorkingDayList();
    }

    // HOLIDAY LEAVE CONFIG
    public ArrayList<Holiday> getAllHoliday(String serverId){
        return getLeaveSettings( serverId ).getAllHoliday();
    }



    // LEAVE APPROVER
    public ArrayList<Approver> getAllApprover(String serverId) {
        return getLeaveSettings( serverId ).getAllApprover();
    }

    // LEAVE APPROVED USERS
    public ArrayList<Approver> getAllApprovedUsers(String serverId) {
        return getLeaveSettings( serverId ).getAllApprovedUsersList();
    }

    public Approver defaultApprover(String serverId) {
        return getLeaveSettings( serverId ).defaultApprover();
    }

    public boolean isWorkingDay(Calendar calendar, String serverId) {
        return getLeaveSettings( serverId ).isWorkingDay( calendar );
    }

    public ArrayList<NotifyUser> notifyUsers(String approverId, String serverId) {
        return getLeaveSettings( serverId ).notifyUsersForApproverId( approverId );
    }


}
