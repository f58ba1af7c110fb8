package com.privalia.outputdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * Alice signed in, on her drive, against the stand-in server: helpers of the drive tests (each test class is one
 * run of the app, as the drive keeps its singletons for the life of the process).
 */
abstract class DriveSession {
    int port;
    Phone phone;

    @After
    public void stop() {
        MessengerServer.stop();
    }

    /** Alice signed in, her roster in (the drive's user pickers read it once, as they open), on the drive screen. */
    void openDrive() throws Exception {
        port = MessengerServer.start(0);
        phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        Peer.userRow(phone, "Bob Baker");
        phone.click(Wait.text(phone, "More"));   // the tab comes with the plug-in list
        phone.click(Wait.text(phone, "Drive"));
        Wait.id(phone, "layout_main_outputdrive_toolbar");
    }

    /** Whether the upload list shows uploads, each through (its status icon shows). */
    static boolean uploadsDone() {
        List<View> status = new ArrayList<>();
        collect(topRoot(), R.id.layout_drive_recent_item_imgview_uploadstatus, status);
        for (View v : status) if (!v.isShown()) return false;
        return !status.isEmpty();
    }

    private static void collect(View v, int id, List<View> out) {
        if (v.getId() == id) out.add(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, out);
    }

    /** Uploads a phone file through "+" / Upload File and the system picker; `answer` = button of the conflict dialog, or null. */
    void upload(String name, String content, String answer) throws Exception {
        File file = new File(phone.top().getExternalFilesDir(null), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        upload(phone, file, answer);
    }

    /** "+" / Upload File, the system picker answering with the file; `answer` = button of the name conflict dialog, or null. */
    static void upload(Phone phone, File file, String answer) throws Exception {
        ((Toolbar) Wait.id(phone, "layout_main_outputdrive_toolbar")).getMenu().performIdentifierAction(R.id.menu_drive_main_add, 0);
        phone.click(Wait.text(phone, "Upload File"));
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Wait.until(phone, "the picker asked", () -> { // the picker answers once the app has asked for it
            shadowOf(phone.top()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            return true;
        });
        if (answer != null) phone.click(Wait.text(phone, answer));
        Wait.until(phone, "the upload through", DriveSession::uploadsDone);
        phone.back();
    }

    /** Taps an option of the file row's menu. */
    void option(String name, int option) throws Exception {
        View row = Wait.text(phone, name);
        while (row.findViewById(R.id.layout_drive_file_imgview_option) == null) row = (View) row.getParent();
        phone.click(row.findViewById(R.id.layout_drive_file_imgview_option));
        phone.click(phone.findText(phone.top().getString(option)));
    }

    /** The first view of the type under v. */
    static <T extends View> T first(View v, Class<T> type) {
        if (type.isInstance(v) && v.isShown()) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    static View topRoot() {
        return Phone.roots().get(Phone.roots().size() - 1);
    }

    /** The names of the files a user sees in "Shared to me" (cmd 125 to -1@server), asked on a plain connection. */
    String sharedToMe(String user, String password) throws Exception {
        XMPPConnection c = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        c.connect();
        c.login(user, password, "om");
        Message m = new Message();
        m.setType(Message.Type.custom);
        m.setTo("-1@" + StringUtils.parseServer(c.getUser()));
        m.setMt("5");
        m.setCmd("125");
        m.setPluginid("UdqEWzO8mfEEXKR5Ai+Aow==");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("orderby", "name");
        attrs.put("tmsg", "15");
        attrs.put("ordertype", "asc");
        attrs.put("sval", "");
        m.setAttribute(attrs);
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(m.getPacketID()));
        c.sendPacket(m);
        Message reply = (Message) collector.nextResult(Wait.DEADLINE);
        c.disconnect();
        StringBuilder names = new StringBuilder();
        JSONArray files = new JSONObject(reply.getBody()).getJSONArray("DriveFiles");
        for (int i = 0; i < files.length(); i++) names.append(files.getJSONObject(i).getString("FileName")).append(';');
        return names.toString();
    }


    /** The content of the file after a tap downloaded it into the drive cache. */
    String opened(String name) throws Exception {
        phone.click(Wait.text(phone, name));
        File drive = new File(phone.top().getFilesDir(), "OutputDrive");
        File got = Wait.until(phone, "the downloaded " + name, () -> {
            File[] found = new File[1];
            if (drive.exists()) Files.walk(drive.toPath()).filter(p -> p.getFileName().toString().equals(name)).forEach(p -> found[0] = p.toFile());
            return found[0] != null && found[0].length() > 0 ? found[0] : null;
        });
        return new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8);
    }
}
