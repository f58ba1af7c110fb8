/*
 * Fetches the server's plugin list, parses the XML reply into Plugin records, and matches each
 * known plugin against a stored preference. requestPlugin sends the query. The constructor
 * registers the instance as both filter and listener, so accept passes replies with command 87 to
 * processPacket. processPacket fills the shared plugins list through parseXML, whose helpers share
 * the plugin and stringBuilder fields. It then builds a value from each entry, compares it with
 * the saved one and saves any change. Finally it binds, restarts or removes each feature and
 * broadcasts a tab refresh.
 */
package xmpp;

import android.content.Intent;

import com.privalia.outputdesklib.OutputDesk;
import com.privalia.outputtaskkotlinlib.OutputTask;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import privalia.outputmessenger.MyApplication;

import xmpp.xml.DeskPlugin;
import xmpp.xml.Plugin;

public class PluginListener implements PacketListener, PacketFilter {

    private MyApplication myApplication;
    private XMPPConnection myConnnection;

    private final String VCI = "Video Conference Integration";
    /**
     * Plugin being filled during parsing. It is replaced at each Plugin start tag and appended to
     * plugins at the matching end tag.
     */
    private Plugin plugin = null;
    /**
     * Results of the latest parse. The list is cleared at the start of each processPacket call, so
     * it only reflects the newest reply.
     */
    private ArrayList<Plugin> plugins = null;
    /**
     * Text collected since the most recent start tag. parseXML appends to it and endElement reads
     * it to set a Plugin field.
     */
    private StringBuilder stringBuilder = null;

    public PluginListener(MyApplication myApplication, XMPPConnection myConnnection) {
        this.myApplication = myApplication;
        this.myConnnection = myConnnection;

        plugins = new ArrayList<Plugin>();

        // Registering this object as both listener and filter is all the setup needed: from here
        // on, each packet the connection delivers is checked by accept.
        this.myConnnection.addPacketListener(this, this);
    }

    /**
     * Sends a custom message with mt 5 and cmd 87 from the current user. The reply carries the
     * same command and is picked up by accept below. PluginModifiedListener also calls this to
     * fetch the list again.
     */
    public static void requestPlugin(XMPPConnection connection) {
        Message message = new Message();
        message.setType(Message.Type.custom);
        message.setFrom(connection.getUser());
        message.setMt("5");
        message.setCmd("87");
        connection.sendPacket(message);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof  Message) {
            Message message = (Message) packet;
            // The null check comes first, so messages without a command are rejected instead of
            // throwing.
            if (message.getCmd() != null && message.getCmd().equalsIgnoreCase("87")) return true;
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        // The cast cannot fail because accept admits only Message instances.
        Message message = (Message) packet;
        plugins.clear();
        parseXML(message.getBody("privalia"));

        // An empty list, including one left empty by a parse error, takes the else branch, which
        // forgets every stored plugin setting.
        if (plugins.size() > 0) {
            boolean isUrlFound = false;
            boolean isDeskUrlFound = false;
            boolean isOutputTaskUrlFound = false;
            boolean isOutputDriveUrlFound = false;
            boolean isNeedToRefreshTab = false;

            // None means the stored value equals the new one, New means nothing was stored, and
            // Modified means it differed. The states select restart or rebind after the loop.
            PluginState deskPluginState = PluginState.None;
            PluginState taskPluginState = PluginState.None;
            PluginState drivePluginState = PluginState.None;

            for (Plugin plugin : plugins) {
                if (plugin.name.equalsIgnoreCase("Output Wall")) {
                    try {
                        URL outputWallUrl = new URL(plugin.url);

                        String key = "PreferenceWallUrl";
                        String liveWallUrl = myApplication.valueForKeyFromPreference(key);
                        String formatedWallUrl = outputWallUrl.getProtocol() + "://" + myConnnection.getHost() + (outputWallUrl.getPort() == -1 ? "" : ":" + outputWallUrl.getPort()) + outputWallUrl.getPath();

                        // A missing or different stored URL is overwritten, which may also
                        // broadcast a wall refresh. An equal URL only marks the plugin as found.
                        if (liveWallUrl == null) {
                            saveOutputWallUrl(formatedWallUrl);
                            isNeedToRefreshTab = true;
                        } else if (! liveWallUrl.equalsIgnoreCase(formatedWallUrl)) {
                            saveOutputWallUrl(formatedWallUrl);
                            isNeedToRefreshTab = true;
                        }
                        // Reached only when nothing above threw, so a malformed URL leaves the
                        // flag false and the stored URL is removed after the loop.
                        isUrlFound = true;

                    } catch (Exception e) {

                    }
                    continue;
                } if (plugin.name.equalsIgnoreCase("Output Desk")) {
                    try {
                        String key = "PreferenceDeskConfig";
                        String liveDeskConfig = myApplication.valueForKeyFromPreference(key);

                        // The string form of this JSON is both what gets stored and what is
                        // compared, ignoring case, with the previous config.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("URL", plugin.url);
                        String[] split = plugin.url.split(":");
                        jsonObject.put(DeskPlugin.KEY_HOST, split[0]);
                        if (split.length == 2) {
                            jsonObject.put(DeskPlugin.KEY_PORT, Integer.parseInt(split[1]));
                        } else {
                            jsonObject.put(DeskPlugin.KEY_PORT, OutputDesk.PORT_NO);
                        }

                        // moredetails is split on a double pipe. Parts 0 to 3 are required, so
                        // fewer than four parts throw, leave isDeskUrlFound false and cause the
                        // desk config to be removed after the loop.
                        String[] mdSplit = plugin.moredetails.split("\\|\\|");
                        jsonObject.put(DeskPlugin.KEY_WEBPORT, Integer.parseInt(mdSplit[0]));
                        jsonObject.put(DeskPlugin.KEY_BASE_ATTACHMENT_URL, mdSplit[1]);
                        jsonObject.put(DeskPlugin.KEY_EMAILATTACHMENTUPLOADURL, mdSplit[2]);
                        jsonObject.put(DeskPlugin.KEY_CHATATTACHMENTUPLOADURL, mdSplit[3]);

                        // Parts 5 and 6 are read only when there are at least seven parts. With
                        // exactly six, these keys are simply left out.
                        if (mdSplit.length > 6) {
                            jsonObject.put(DeskPlugin.KEY_DESKAPP_CODE, mdSplit[5]);
                            jsonObject.put(DeskPlugin.KEY_INTERNAL_TICKETINGSYSTEM, Integer.parseInt(mdSplit[6]));
                        }

                        String currentValue = jsonObject.toString();

                        // Any difference saves the new config and marks the tab for refresh. The
                        // state records whether a config existed before.
                        if (liveDeskConfig == null || ! liveDeskConfig.equalsIgnoreCase(currentValue)) {
                            saveDeskConfig(currentValue);
                            isNeedToRefreshTab = true;
                            isDeskUrlFound = true;
                            if (liveDeskConfig == null) {
                                deskPluginState = PluginState.New;
                            } else {
                                deskPluginState = PluginState.Modified;
                            }
                        } else {
                            deskPluginState = PluginState.None;
                            isDeskUrlFound = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                } else if (plugin.name.equals(Plugin.OUTPUT_TASK)) {
                    try {
                        String key = "pref_outputtask_confg";
                        String liveTaskConfig = myApplication.valueForKeyFromPreference(key);

                        // The task config is built from the live connection's host and user plus
                        // the API port, so a reconnect to another host counts as a change.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("task_connectedhost", myConnnection.getHost());
                        jsonObject.put("task_port", XmppClient.PORT_API);
                        jsonObject.put("task_jabberid", myConnnection.getUser());
                        // The OT url is included only when moredetails equals Plugin.OT exactly.
                        if (plugin.moredetails.equals(Plugin.OT)) {
                            jsonObject.put("task_oturl", plugin.url);
                        }

                        String currentValue = jsonObject.toString();

                        if (liveTaskConfig == null || ! liveTaskConfig.equalsIgnoreCase(currentValue)) {
                            saveOutputTaskConfig(currentValue);
                            isNeedToRefreshTab = true;
                            isOutputTaskUrlFound = true;
                            if (liveTaskConfig == null) {
                                taskPluginState = PluginState.New;
                            } else {
                                taskPluginState = PluginState.Modified;
                            }
                        } else {
                            taskPluginState = PluginState.None;
                            isOutputTaskUrlFound = true;
                        }
                    } catch (Exception e) {

                    }
                } else if (plugin.name.equals(VCI)) {
                    // This only turns the feature on. A reply without this entry does not switch
                    // video conferencing off here.
                    myApplication.setEnableVideoConference(true);
                } else if (plugin.name.equals(Plugin.OUTPUT_DRIVE)) {
                    try {
                        String key = "pref_output_drive_config";
                        String liveDriveConfig = myApplication.valueForKeyFromPreference(key);

                        JSONObject jsonObject = new JSONObject();
                        // The drive config holds only the plugin name, so once saved it compares
                        // equal on later replies.
                        jsonObject.put("Name", plugin.name);

                        String currentValue = jsonObject.toString();

                        if (liveDriveConfig == null || ! liveDriveConfig.equalsIgnoreCase(currentValue)) {
                            saveOutputDriveConfig(currentValue);
                            isNeedToRefreshTab = true;
                            isOutputDriveUrlFound = true;
                            if (liveDriveConfig == null) {
                                drivePluginState = PluginState.New;
                            } else {
                                drivePluginState = PluginState.Modified;
                            }
                        } else {
                            drivePluginState = PluginState.None;
                            isOutputDriveUrlFound = true;
                        }
                    } catch (Exception e) {

                    }
                }
            }

            // If no wall entry parsed successfully, the stored URL is dropped.
            if (! isUrlFound) {
                String key = "PreferenceWallUrl";
                myApplication.removeValueFromPreference(key);
                isNeedToRefreshTab = true;
            }
            // A missing desk entry removes its config and broadcasts a refresh at once,
            // independent of the shared refresh flag.
            if (! isDeskUrlFound) {
                String key = "PreferenceDeskConfig";
                myApplication.removeValueFromPreference(key);
                refreshBottomTab();
            } else {
                // An unchanged desk config only auto-starts the desk.
                if (deskPluginState == PluginState.None) {
                    OutputDesk.getInstance().autoStartDesk();
                } else {
                    // Reset
                    String key = "PreferenceDeskConfig";
                    // A new or changed desk config is read back from preferences, where it was
                    // just saved, and bound before the running desk is stopped and cleared.
                    String confgStr = myApplication.valueForKeyFromPreference(key);
                    myApplication.bindDesk(confgStr);
                    OutputDesk.getInstance().stopDeskAndClear();
                }
            }

            // A missing task entry clears its config and binds null before auto-start, so the task
            // module starts without a configuration.
            if (! isOutputTaskUrlFound) {
                String key = "pref_outputtask_confg";
                myApplication.removeValueFromPreference(key);
                refreshBottomTab();
                myApplication.bindTask(null);
                OutputTask.Companion.getInstance().autoStartTask();
            } else {
                // Auto-start runs in both found cases. A changed config is rebound first so the
                // start uses it.
                if (taskPluginState == PluginState.None) {
                    OutputTask.Companion.getInstance().autoStartTask();
                } else {
                    // Reset
                    String key = "pref_outputtask_confg";
                    String confgStr = myApplication.valueForKeyFromPreference(key);
                    myApplication.bindTask(confgStr);
                    OutputTask.Companion.getInstance().autoStartTask();
                }
            }

            // A missing drive entry is removed and unbound. A new or changed one is rebound from
            // the saved value, and an unchanged one is left alone.
            if (! isOutputDriveUrlFound) {
                String key = "pref_output_drive_config";
                myApplication.removeValueFromPreference(key);
                myApplication.unBindDrive();
                isNeedToRefreshTab = true;
            } else {
                if (drivePluginState != PluginState.None) {
                    // Reset
                    String key = "pref_output_drive_config";
                    String confgStr = myApplication.valueForKeyFromPreference(key);
                    myApplication.bindDrive(confgStr);
                }
            }

            // Several branches above may already have broadcast a refresh, so one packet can send
            // this broadcast more than once.
            if (isNeedToRefreshTab) {
                refreshBottomTab();
            }
        } else {
            // No plugins at all: every stored plugin setting is removed, drive is unbound and the
            // task module restarts with a null config.
            String key = "PreferenceWallUrl";
            myApplication.removeValueFromPreference(key);
            key = "PreferenceDeskConfig";
            myApplication.removeValueFromPreference(key);
            key = "pref_outputtask_confg";
            myApplication.removeValueFromPreference(key);
            key = "pref_output_drive_config";
            myApplication.removeValueFromPreference(key);
            myApplication.unBindDrive();

            refreshBottomTab();

            myApplication.bindTask(null);
            OutputTask.Companion.getInstance().autoStartTask();
        }
    }

    /**
     * Errors are only printed. Plugins completed before the failure stay in the list, and the
     * caller sees whatever was added.
     */
    private void parseXML(String payload) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return local names, so the tag checks below match
            // without prefixes.
            factory.setNamespaceAware(true);
            XmlPullParser xmlPullParser = factory.newPullParser();

            xmlPullParser.setInput(new StringReader(payload));

            int eventType = xmlPullParser.getEventType();
            String tag = null;
            String text;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = xmlPullParser.getName();
                        startElement(tag);
                        break;
                    case XmlPullParser.TEXT:
                        text = xmlPullParser.getText();
                        if (text != null) {
                            // Text is appended to the builder created at the last start tag.
                            // Several TEXT events for one element join into one value.
                            stringBuilder.append(text);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        tag = xmlPullParser.getName();
                        endElement(tag);
                        break;
                }
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startElement(String tag) {
        // A fresh builder per start tag keeps text from one element out of the next element's
        // value.
        stringBuilder = new StringBuilder();
        if (tag.equalsIgnoreCase("Plugin")) {
            plugin = new Plugin();
        }
    }

    private void endElement(String tag) {
        // Tag names are matched ignoring case. Text under any other tag is collected but
        // discarded.
        if (tag.equalsIgnoreCase("Name")) {
            plugin.name = stringBuilder.toString();
        } else if (tag.equalsIgnoreCase("URL")) {
            plugin.url = stringBuilder.toString();
        } else if (tag.equalsIgnoreCase("NotificationCountURL")) {
            plugin.notificationurl = stringBuilder.toString();
        } else if (tag.equalsIgnoreCase("MoreDetails")) {
            plugin.moredetails = stringBuilder.toString();
        } else if (tag.equalsIgnoreCase("Plugin")) {
            // A Plugin is added only at its end tag, so an entry cut off by a parse error is never
            // added.
            plugins.add(plugin);
        }
    }

    /**
     * Saves first, then broadcasts a wall refresh only when outputWallState reports true.
     */
    private void saveOutputWallUrl(String url) {
        myApplication.saveToPreference("PreferenceWallUrl", url);
        if (myApplication.outputWallState()) {
            Intent intent = new Intent("Refresh Output Wall");
            myApplication.sendBroadcast(intent);
        }
    }

    private void saveDeskConfig(String config) {
        String key = "PreferenceDeskConfig";
        myApplication.saveToPreference(key, config);
    }

    private void saveOutputTaskConfig(String config) {
        String key = "pref_outputtask_confg";
        myApplication.saveToPreference(key, config);
    }

    private void saveOutputDriveConfig(String config) {
        String key = "pref_output_drive_config";
        myApplication.saveToPreference(key, config);
    }

    /**
     * The broadcast carries no extras. Receivers act on the action string alone.
     */
    private void refreshBottomTab() {
        Intent intentRefreshTabs = new Intent("ResetBottomTabs");
        myApplication.sendBroadcast(intentRefreshTabs);
    }

    private enum PluginState {
        None, Modified, New;
    }
}
