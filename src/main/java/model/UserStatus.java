/*
 * Parses caret-separated status records and keeps them in a static, insertion-ordered index. Each
 * record is added both to the "All" list and to a list for its network id. In the per-network
 * list, a record that repeats the previous status replaces that entry instead of adding a new one.
 * Network names come from NetworkName, so that object should be bound before records are parsed.
 */
package model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UserStatus {
    public static final String ALL = "All";
    /**
     * Maps a network id string, or ALL, to its list of records. The map and the lists it holds are
     * synchronized wrappers.
     */
    private static Map<String, List<UserStatus>> map = Collections.synchronizedMap(new LinkedHashMap<String, List<UserStatus>>());

    public String date;
    public String time;
    public String status;
    public String updatedDate;
    public String networkName = "";
    public int networkid = 0;
    private SimpleDateFormat format_local;
    private SimpleDateFormat format_gmt = null;

    public UserStatus (String data) {
        // The first four fields are required; fewer fields throw ArrayIndexOutOfBoundsException.
        String[] values = data.split ("\\^");// date^time^status^updatedDate[^networkId]
        date = values[0];
        time = values[1];
        status = values[2];
        updatedDate = values[3];
        try {
            // Converts a GMT timestamp with milliseconds into local time using the default zone.
            // If parsing fails, the raw string is kept.
            format_gmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format_gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date finalDate = format_gmt.parse(updatedDate);
            format_local = new SimpleDateFormat("dd MMM yyyy     hh:mm aa");
            updatedDate = format_local.format(finalDate);
        } catch (ParseException e) {
        }
        // The fifth field is optional; a non-numeric value makes parseInt throw
        // NumberFormatException. Network 0 gets no name lookup.
        if (values.length == 5 && !values[4].isEmpty ()) {
            networkid = Integer.parseInt (values[4]);
            if (networkid != 0) {
                networkName = NetworkName.getSharedInstance ().getNetworkname (values[4]);
            }
        }
    }

    /**
     * Records without a network id are filed under the key "0".
     */
    public static void addUserStatus (UserStatus userStatus) {
        List<UserStatus> listUserStatus = map.get(ALL);
        if (null == listUserStatus) {
            listUserStatus = Collections.synchronizedList(new ArrayList<UserStatus>());
            map.put(ALL, listUserStatus);
        }
        listUserStatus.size ();
        listUserStatus.add (userStatus);

        listUserStatus = map.get ("" + userStatus.networkid);
        if (listUserStatus == null) {
            listUserStatus = Collections.synchronizedList (new ArrayList<UserStatus>());
            map.put("" + userStatus.networkid, listUserStatus);
        }

        // Collapses consecutive repeats in the per-network list only: adding "Away" twice leaves
        // one entry, the newer one, while "All" keeps both.
        int curSize = listUserStatus.size ();
        if (curSize != 0) {
            UserStatus status = listUserStatus.get (curSize - 1);
            if (status.status.equals (userStatus.status)) {
                listUserStatus.remove (curSize - 1);
            }
        }
        listUserStatus.add (userStatus);
    }

    /**
     * Returns the live list, or null for an unknown id.
     */
    public static List<UserStatus> getStatusForNetwork (String networkid) {
        return map.get(networkid);
    }

    /**
     * The result includes ALL once any record has been added, in insertion order.
     */
    public static String[] getNetworkIds () {
        return map.keySet ().toArray (new String[map.size ()]);
    }

    public static void clear () {
        map.clear ();
    }

}
