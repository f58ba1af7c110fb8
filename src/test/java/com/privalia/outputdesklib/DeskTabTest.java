package com.privalia.outputdesklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.gui.EmailReplyView;
import com.privalia.outputdesklib.gui.NotesReplyView;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.nio.file.Files;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.DeskServer;
import standin.server.MessengerServer;

/** The Desk tab against the desk stand-in: alice signs in to the messenger, then to the desk as operator. */
@RunWith(RobolectricTestRunner.class)
public class DeskTabTest {
    @After
    public void stop() {
        // the app is closed, so its connection does not reach into the next test
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    private Phone openDesk() throws Exception {
        Phone phone = signIn();
        phone.click(phone.findText("Desk"));
        Wait.id(phone, "layout_desk_login_username");
        phone.type("layout_desk_login_username", "alice");
        phone.type("layout_desk_login_password", "alice123");
        phone.click(phone.find("layout_desk_login_signin"));
        Wait.text(phone, "Pending (1)");
        Wait.text(phone, "Cannot sign in to the portal");
        Wait.text(phone, "Invoice 2291 shows the wrong amount");
        return phone;
    }

    /** Alice signs in to the messenger; the Desk tab comes with the stand-in's plug-in list. */
    private Phone signIn() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.text(phone, "Desk");
        Wait.text(phone, "More");     // the rest of the plug-in list (it resets the desk) is taken: its last tabs show
        return phone;
    }

    @Test
    public void signInListsTickets() throws Exception {
        Phone phone = openDesk();
        assertNotNull(Wait.text(phone, "Open (1)"));
        assertNotNull(Wait.text(phone, "Cannot sign in to the portal"));
        assertNotNull(Wait.text(phone, "Invoice 2291 shows the wrong amount"));
    }

    @Test
    public void contactSignInListsOwnTickets() throws Exception {
        Phone phone = signIn();
        post("/standin/mail", "{\"email\":\"alice@example.com\",\"name\":\"Alice Archer\",\"subject\":\"Laptop fan is loud\",\"content\":\"<p>It started today.</p>\"}");
        phone.click(phone.findText("Desk"));
        phone.click(Wait.id(phone, "layout_desk_login_not_operator"));
        assertNotNull(Wait.text(phone, "Laptop fan is loud"));
    }

    @Test
    public void closedListAndSearch() throws Exception {
        Phone phone = openDesk();
        Fragment desk = ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("Oum_OutputDesk")
                .getChildFragmentManager().findFragmentById(R.id.layout_desk_ticketlist_fragment);
        drawerEntry(phone, desk, "Closed");
        assertNotNull(Wait.text(phone, "Password reset mail not received"));
        drawerEntry(phone, desk, "Tickets");
        Wait.until(phone, "the open tickets", () -> !phone.screen().contains("Password reset mail not received"));

        ((Fragment_Desk) desk).onMenuItemClick((MenuItem) field(desk, "item_search"));
        phone.settle(500);
        EditText search = (EditText) field(desk, "editText_search");
        search.setText("reset mail");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNotNull(Wait.text(phone, "Password reset mail not received"));
    }

    @Test
    public void newMailNotifiesAndServerSignsOff() throws Exception {
        Phone phone = openDesk();
        shadowOf(phone.top().getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        post("/standin/mail", "{\"email\":\"nina@new.example\",\"name\":\"Nina New\",\"subject\":\"Where is my order?\",\"content\":\"<p>Order 77 has not arrived.</p>\"}");
        assertNotNull(Wait.text(phone, "Where is my order?"));
        NotificationManager nm = (NotificationManager) phone.top().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(phone, "the mail's notification", () -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> String.valueOf(shadowOf(n).getContentText()).contains("Order 77 has not arrived.")
                || String.valueOf(shadowOf(n).getContentTitle()).contains("Nina New")));

        post("/standin/alert", "{\"user\":\"1\",\"message\":\"Signed off by the administrator\",\"logoff\":true}");
        Wait.id(phone, "layout_desk_login_signin");
    }

    @Test
    public void openTicketShowsItsMessages() throws Exception {
        Phone phone = openDesk();
        phone.click(phone.findText("Cannot sign in to the portal"));
        assertNotNull(Wait.text(phone, "Hello, since yesterday I cannot sign in to the portal."));
        assertNotNull(Wait.text(phone, "The account was locked after three wrong passwords."));
        // the note's eye: who read it and when (its writer, as it was posted: the time beside it)
        String clock = ((TextView) phone.find("layout_ticketmessage_time_txtview", 2)).getText().toString().replaceAll(".* (\\d+:\\d\\d \\S+)$", "$1");
        phone.click(phone.find("layout_ticketmessage_eyeview"));
        Wait.until(phone, "the read time", () -> phone.screen().matches("(?s).*\"Carol Chen\\\\n[^\"]*" + clock + "\".*"));
    }

    @Test
    public void failedWriteSignsInAgain() throws Exception {
        Phone phone = openDesk();
        openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");
        // the network breaks under the next request the app writes
        Object writer = field(OutputDesk.getInstance().tcpClient, "jsonMessageWriter");
        Field out = writer.getClass().getDeclaredField("writer");
        out.setAccessible(true);
        out.set(writer, new Writer() {
            @Override public void write(char[] b, int off, int len) throws IOException { throw new IOException("Broken pipe"); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        phone.click(phone.findText("Load previous messages"));
        assertNotNull(Wait.text(phone, "Connection failed"));
        Wait.until(phone, "the desk signed in again", () -> !phone.screen().contains("NetworkStatusView"));
        phone.back();
        openTicket(phone, "Invoice 2291 shows the wrong amount", "Invoice 2291 charges 12 licences, we have 10.");
    }

    @Test
    public void replyByMailAndNote() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");
        phone.click((View) field(detail, "imgview_replymenu"));
        phone.click((View) field(detail, "imgview_mailreply"));
        later(phone, 1000);
        View mail = ((EmailReplyView) field(detail, "emailReplyView")).getParentLayout();
        phone.type("layout_desk_slide_up_view_htmleditor", "Your account is unlocked now.");
        ((Toolbar) mail.findViewById(R.id.layout_desk_slide_up_view_toolbar)).getMenu().performIdentifierAction(R.id.menu_desk_emailreply_send, 0);
        later(phone, 1000);
        assertNotNull(Wait.text(phone, "Your account is unlocked now."));

        phone.click((View) field(detail, "imgview_replymenu"));
        phone.click((View) field(detail, "imgview_notesreply"));
        later(phone, 1000);
        View note = ((NotesReplyView) field(detail, "notesReplyView")).getParentLayout();
        ((EditText) note.findViewById(R.id.layout_desk_slide_up_notesview_edittext)).setText("Told Paul by phone too.");
        Menu noteMenu = ((Toolbar) note.findViewById(R.id.layout_desk_slide_up_notesview_toolbar)).getMenu();
        noteMenu.performIdentifierAction(noteMenu.getItem(0).getItemId(), 0);
        later(phone, 1000);
        assertNotNull(Wait.text(phone, "Told Paul by phone too."));

        // the stand-in mailed the reply to the contact and kept the note to the operators
        eventually(phone, "/standin/ticket?ticket=1001", "Your account is unlocked now.");
        assertFalse(get("/standin/ticket?ticket=1001").contains("Told Paul by phone too."));
    }

    @Test
    public void changeStatusDepartmentAndAssignee() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");
        phone.click((View) field(detail, "imgview_toolbarother"));

        pick(phone, (Spinner) field(detail, "spinner"), "Progress");
        assertNotNull(Wait.text(phone, "Status: Open → Progress"));
        // the change's loading alert closes when the server confirms it: a person waits for it (it takes every touch)
        Wait.until(phone, "the loading alert closed", () -> !ShadowDialog.getLatestDialog().isShowing());
        pick(phone, (Spinner) field(detail, "spinner_department"), "Sales");
        Wait.until(phone, "the department saved", () -> ShadowToast.showedToast("Saved"));

        ((Toolbar) field(detail, "toolbar")).getMenu().performIdentifierAction(R.id.menu_desk_tmessagelist_operator, 0);
        phone.click(Wait.text(phone, "Bob Baker"));
        phone.click(phone.findText(phone.top().getString(R.string.desk_change)));
        assertEquals("P", DatabaseAdapter.getInstance().getTicket("tk1001").status);
        eventually(phone, "/standin/ticket?ticket=1001", "\"department_pid\":\"sales\"");
        eventually(phone, "/standin/ticket?ticket=1001", "\"assignee\":\"2\"");        // bob
        Wait.until(phone, "bob the assignee", () -> "2".equals(DatabaseAdapter.getInstance().getTicket("tk1001").assignee));
    }

    /** Picks the item from the spinner's drop-down, as a person does. */
    private static void pick(Phone phone, Spinner spinner, String item) throws Exception {
        phone.click(spinner);
        phone.click(Wait.until(phone, "the drop-down's " + item, () -> Wait.onTop(item)));
    }

    @Test
    public void mailReplyWithCannedResponseAndFile() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Invoice 2291 shows the wrong amount", "Invoice 2291 charges 12 licences, we have 10.");
        Activity ticketScreen = phone.top();
        phone.click((View) field(detail, "imgview_replymenu"));
        phone.click((View) field(detail, "imgview_mailreply"));
        later(phone, 1000);
        View mail = ((EmailReplyView) field(detail, "emailReplyView")).getParentLayout();
        Menu menu = ((Toolbar) mail.findViewById(R.id.layout_desk_slide_up_view_toolbar)).getMenu();
        menu.performIdentifierAction(R.id.menu_desk_emailreply_canned, 0);
        phone.click(Wait.text(phone, "Solved"));   // the phone hands the picker's result to the screen that asked for it
        // a file from the phone's storage, as the picker returns it
        File file = new File(ticketScreen.getCacheDir(), "licences.txt");
        Files.write(file.toPath(), "10 licences".getBytes(StandardCharsets.UTF_8));
        menu.performIdentifierAction(R.id.menu_desk_emailreply_attachment, 0);
        phone.click(Wait.text(phone, "Attach File"));
        Intent filePicker = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        Wait.until(phone, "the picker asked", () -> { // the picker answers once the app has asked for it
            shadowOf(ticketScreen).receiveResult(filePicker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            return true;
        });
        menu.performIdentifierAction(R.id.menu_desk_emailreply_send, 0);
        later(phone, 1000);
        assertNotNull(Wait.text(phone, "We consider this solved. Reply to this mail if anything is still open."));
        eventually(phone, "/standin/ticket?ticket=1002", "\"file\":\"licences.txt\"");
    }

    @Test
    public void tagsFollowersAndContactTags() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");

        phone.click(Wait.text(phone, " Tag (1) "));
        later(phone, 500);
        Object tags = field(detail, "tagsView");
        ((EditText) field(tags, "editText")).setText("urgent");
        phone.click(phone.findText("Add"));
        assertNotNull(Wait.text(phone, "urgent"));
        phone.back();
        assertNotNull(Wait.text(phone, " Tags (2) "));

        phone.click(phone.findText(" Follower "));
        later(phone, 500);
        Object cc = field(detail, "ccview");
        ((EditText) field(cc, "editText")).setText("boss@customer.example");
        phone.click(phone.findText("Add"));
        assertNotNull(Wait.text(phone, "boss@customer.example"));
        phone.back();
        assertNotNull(Wait.text(phone, " Follower (1) "));

        phone.click((View) field(detail, "imgview_toolbarother"));
        phone.click((View) field(detail, "imgview_contactags"));
        later(phone, 500);
        assertNotNull(Wait.text(phone, "vip"));
        ((EditText) field(field(detail, "contactTagsView"), "editText")).setText("reseller");
        phone.click(phone.findText("Add"));
        assertNotNull(Wait.text(phone, "reseller"));

        eventually(phone, "/standin/ticket?ticket=1001", "\"cc\":[\"boss@customer.example\"]");
    }

    @Test
    public void secondFollowerAddedBeforeTheFirstIsSaved() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");
        phone.click(Wait.text(phone, " Follower "));
        later(phone, 500);
        Object cc = field(detail, "ccview");
        View add = phone.findText("Add");
        // two taps in a row: the server has not answered the first when the second is sent
        ((EditText) field(cc, "editText")).setText("boss@customer.example");
        add.performClick();
        ((EditText) field(cc, "editText")).setText("it@customer.example");
        add.performClick();
        eventually(phone, "/standin/ticket?ticket=1001", "\"cc\":[\"boss@customer.example\",\"it@customer.example\"]");
    }

    @Test
    public void mergeTickets() throws Exception {
        Phone phone = openDesk();
        Object detail = openTicket(phone, "Cannot sign in to the portal", "Hello, since yesterday I cannot sign in to the portal.");
        phone.click((View) field(detail, "imgview_toolbarother"));
        phone.click((View) field(detail, "imgview_merge"));
        phone.click(Wait.text(phone, "#1003  Quote for 50 more seats  (Pending)"));
        phone.click(phone.findText("Merge"));
        Wait.until(phone, "the merge saved", () -> ShadowToast.showedToast("Merged"));
        phone.click((View) field(detail, "imgview_toolbarother"));   // the extra toolbar, opened for the merge, closed: room for the messages
        assertNotNull(Wait.text(phone, "Please send a quote for 50 more seats."));
        eventually(phone, "/standin/ticket?ticket=1003", "\"mergedwith\":\"tk1001\"");
    }

    @Test
    public void chatWithWebVisitor() throws Exception {
        Phone phone = openDesk();
        String chat = post("/standin/chat", "{\"email\":\"vera@visitor.example\",\"name\":\"Vera Visitor\",\"content\":\"Do you ship to Norway?\"}");
        String code = chat.replaceAll("(?s).*\"ticket_code\":(\\d+).*", "$1");
        Object detail = openTicket(phone, "Do you ship to Norway?", "Do you ship to Norway?");
        ((EditText) field(detail, "editText_message")).setText("Yes, in five days.");
        phone.click((View) field(detail, "imgview_send"));
        later(phone, 1000);
        assertNotNull(Wait.text(phone, "Yes, in five days."));
        eventually(phone, "/standin/ticket?ticket=" + code, "Yes, in five days.");

        post("/standin/chat", "{\"email\":\"vera@visitor.example\",\"ticket\":\"" + code + "\",\"content\":\"Great, thanks!\"}");
        assertNotNull(Wait.text(phone, "Great, thanks!"));
    }

    /** Taps the ticket on the list and waits for its screen to show the message; the screen's detail fragment. */
    private static Object openTicket(Phone phone, String subject, String message) throws Exception {
        phone.click(Wait.text(phone, subject));
        Wait.text(phone, message);
        return ((FragmentActivity) phone.top()).getSupportFragmentManager().findFragmentByTag("Desk_Fragment_Detail");
    }

    private static String post(String path, String json) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://127.0.0.1:" + DeskServer.httpPort() + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Taps an entry of the desk's drawer (Robolectric draws nothing, so the drawer cannot slide open). */
    private static void drawerEntry(Phone phone, Object desk, String entry) throws Exception {
        ListView list = (ListView) field(desk, "drawerList");
        for (int i = 0; i < list.getCount(); i++)
            if (entry.equals(list.getItemAtPosition(i))) list.performItemClick(list.getChildAt(i), i, i);
        phone.settle(200);
    }

    /** Waits for the stand-in's answer at path to contain text (the app works in the background). */
    private static void eventually(Phone phone, String path, String text) throws Exception {
        Wait.until(phone, path + " with " + text, () -> get(path).contains(text));
    }

    private static String get(String path) throws Exception {
        URL url = new URL("http://127.0.0.1:" + DeskServer.httpPort() + path);
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Lets the app's delayed runnables (postDelayed) fall due: the main looper's clock moves on by `millis`. */
    private static void later(Phone phone, long millis) throws Exception {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        phone.settle(100);
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }
}
