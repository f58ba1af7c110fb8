package xmpp.xml;

/**
 * One entry of the plug-in list (cmd 87): the text of its Name, URL, NotificationCountURL and
 * MoreDetails elements, filled by PluginListener while it parses the list.
 */
public class Plugin {

    /** Names the server gives the task and drive plug-ins. */
    public static final String OUTPUT_TASK = "Output Task";
    public static final String OUTPUT_DRIVE = "Output Drive";
    /** MoreDetails of the task plug-in when its URL is the OT (time sheet) web address. */
    public static final String OT = "OT";

    public String name = "";
    public String url = "";
    public String notificationurl = "";
    public String moredetails = "";
}
