package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowViewConfiguration;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * What bob wrote in a room while alice was away shows in that room; alice makes a new room with bob in it, sees it
 * under Rooms (with her room of a remote server) and writes in it, mentioning bob; bob gets the message; she owns it.
 * bob changes General's photo twice; alice's phone keeps only the new one.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomTest {
    private Peer bob;

    @After
    public void stop() {
        if (bob != null) bob.close();
        MessengerServer.stop();
    }

    /** The shown view of the type in the top-most window that has one. */
    private static <T extends View> T shown(Class<T> type) {
        List<View> roots = Phone.roots();
        for (int i = roots.size() - 1; i >= 0; i--) {
            T v = Peer.find(roots.get(i), type);
            if (v != null && v.isShown()) return v;
        }
        throw new IllegalArgumentException("no " + type.getSimpleName() + " shown");
    }

    @Test
    public void newRoomWithBob() throws Exception {
        int port = MessengerServer.start(0);
        bob = new Peer(port, "bob", "bob123");
        Message early = new Message("general@conference." + StringUtils.parseServer(bob.connection.getUser()), Message.Type.groupchat);
        early.setBody("Standup moved to 10");                   // in General, before alice signs in
        bob.connection.sendPacket(early);
        ShadowViewConfiguration.setHasPermanentMenuKey(false);   // a phone without a menu key: the list has its overflow icon
        Phone phone = Peer.signInAlice(port);
        Peer.userRow(phone, "Bob Baker");   // the roster first: the member list reads the users once, as it opens
        phone.click(phone.top().findViewById(7));   // the list's overflow icon (made in code, id 7)
        phone.click(phone.findText("New Room"));
        phone.advance(300);
        shown(EditText.class).setText("Launch");
        phone.click(phone.findText("OK"));
        phone.click(Wait.until(phone, "the room's member list", () -> Wait.onTop("Bob Baker")));
        phone.click(shown(FloatingActionButton.class));
        phone.click(Wait.text(phone, "OK"));
        phone.click(Wait.text(phone, "Rooms"));
        Wait.text(phone, "Branch News\n3 Members");   // a room of the remote server that the server names (cmd 141)
        phone.click(Wait.text(phone, "General\n5 Members"));      // the room shows what bob wrote, under its own name
        Wait.text(phone, "Standup moved to 10");
        assertEquals("General", ((TextView) phone.find("navigationbar_title")).getText().toString());
        phone.back();
        phone.click(Wait.text(phone, "Launch\n2 Members"));   // the room list (cmd 65) shows the new room
        ChatTest.chatOpen(phone);
        phone.type("5", "@Bo");                                // "@" keyed in the box offers the members to mention
        phone.click(Wait.id(phone, "layout_mention_textview"));
        assertEquals("@BobBaker ", ((EditText) phone.find("5")).getText().toString());
        bob.received.clear();                                  // his own line in General came back to him too
        ChatTest.send(phone, "@BobBaker Hello room");
        Message got = bob.nextMessage(phone, Message.Type.groupchat);
        assertNotNull(got);
        assertEquals("@BobBaker Hello room", got.getBody());
        phone.click(phone.find("navigationbar_title"));       // the room's profile lists alice as its owner
        Wait.text(phone, "Alice Archer\n" + phone.top().getString(R.string.owner));

        // bob, an admin of General, changes its photo twice: alice's phone fetches each and keeps only the new one
        File photos = new File(phone.top().getCacheDir(), "room_avatar");
        roomPhoto(bob, "photo1.png");
        Wait.until(phone, "General's first photo at alice", () -> new File(photos, "photo1").exists());
        roomPhoto(bob, "photo2.png");
        Wait.until(phone, "General's second photo at alice", () -> new File(photos, "photo2").exists());
        assertFalse("the first photo still cached", new File(photos, "photo1").exists());
    }

    /** bob uploads the file as General's photo; its name less the extension is the photo key (cmd 114 to members). */
    private static void roomPhoto(Peer bob, String name) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(photo.toPath(), name.getBytes(StandardCharsets.UTF_8));
        OutgoingFileTransfer upload = new FileTransferManager(bob.connection)
                .createOutgoingFileTransfer("general@conference." + StringUtils.parseServer(bob.connection.getUser()));
        upload.setSilent(true);
        upload.setUploadroomprofile(true);
        upload.sendFile(photo, "");
    }
}
