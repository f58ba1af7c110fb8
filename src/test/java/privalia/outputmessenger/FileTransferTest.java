package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * A file bob sends shows in the chat alice opened from Users and is stored; a file sent from it reaches bob; where the
 * server keeps no files, alice's phone serves the files she sent; a voice message reaches bob, and a text sent after it
 * too; in a room bob's voice message and then alice's show each on its sender's side.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // tall enough for both files' rows
public class FileTransferTest {
    @After
    public void stop() {
        System.clearProperty("standin.users");
        AccountTest.shutDown();
    }

    /** From the open chat: paperclip -> "Send File" -> the document picker answers with the file -> preview -> Send. */
    private static void sendFile(Phone phone, Activity chat, String name, String text) throws Exception {
        MyApplication app = (MyApplication) chat.getApplication();
        phone.click(chat.findViewById(8));
        phone.click(phone.findText(chat.getString(R.string.send_file)));
        File picked = new File(app.getCacheDir(), name);
        Files.write(picked.toPath(), text.getBytes(StandardCharsets.UTF_8));
        phone.device.put(picked.getPath(), null);   // onto the phone's storage, then picked in the system's picker
        Wait.until(phone, "the system's picker", () -> { phone.device.pick(name); return true; });
        phone.click(Wait.text(phone, chat.getString(R.string.send)));   // the preview comes once the app has read the file
    }

    @Test
    public void sendAndReceiveAFile() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Activity chat = phone.top();
        MyApplication app = (MyApplication) chat.getApplication();
        // bob: a plain connection that takes every file offered to it
        XMPPConnection bob = Alice.session(port, "bob", "bob123", "om");
        File bobs = new File(app.getCacheDir(), "bob-got");
        AtomicReference<String> offeredName = new AtomicReference<>();
        FileTransferManager bobFiles = new FileTransferManager(bob);
        bobFiles.addFileTransferListener(request -> {
            try {
                offeredName.set(request.getFileName());
                request.accept().recieveFile(bobs, "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // bob sends a file while alice's phone is off Wi-Fi: it shows at once in the chat opened from Users, and Download
        // stores it in the received files
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        File sent = new File(app.getCacheDir(), "minutes.txt");
        Files.write(sent.toPath(), "meeting minutes".getBytes(StandardCharsets.UTF_8));
        bobFiles.createOutgoingFileTransfer(app.getDataBaseAdapter().myjabberid).sendFile(sent, "");
        Wait.text(phone, "minutes.txt");
        phone.click(Wait.text(phone, " Download "));
        File got = new File(app.getReceivedFilePath(), "minutes.txt");
        Wait.until(phone, "bob's file", () -> got.length() >= 15);
        assertEquals("meeting minutes", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

        sendFile(phone, chat, "report.txt", "quarterly figures");
        Wait.until(phone, "the file at bob", () -> bobs.length() >= 17);
        assertEquals("quarterly figures", new String(Files.readAllBytes(bobs.toPath()), StandardCharsets.UTF_8));
        assertTrue(offeredName.get(), offeredName.get().endsWith(".txt"));
        bob.disconnect();

        // and listed among the received files (overflow menu)
        phone.back();
        View bar = phone.findText("Alice Archer");
        while (bar.findViewById(7) == null) bar = (View) bar.getParent();
        phone.click(bar.findViewById(7));
        phone.click(phone.findText("Received Files"));
        Wait.until(phone, "the received files", () -> phone.top() instanceof ActivityFileViewer ? Wait.onTop("minutes.txt") : null);
        assertEquals(ActivityFileViewer.class, phone.top().getClass());
    }

    /** Paperclip -> "Take Photo": the camera closed without a photo shows nothing; the photo taken next comes to the preview. */
    @Test
    public void cameraCancelledThenAPhoto() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Activity chat = phone.top();
        phone.click(chat.findViewById(8));
        phone.click(phone.findText(chat.getString(R.string.take_photo)));
        Wait.until(phone, "the camera", () -> { phone.device.cancel(); return true; });
        phone.click(chat.findViewById(8));
        phone.click(phone.findText(chat.getString(R.string.take_photo)));
        Wait.until(phone, "the camera", () -> { phone.device.capture(false); return true; });
        Wait.text(phone, chat.getString(R.string.send));   // the preview of the photo
        assertFalse(ShadowToast.showedToast(chat.getString(R.string.file_warning_msg2)));
    }

    /** With the server keeping no files (its data: keepfiles|0), bob's download request goes to alice's phone, which sends the file. */
    @Test
    public void serveMyFileToAPeer() throws Exception {
        Path data = Files.createTempFile("users", ".txt");
        try (InputStream in = MessengerServer.class.getResourceAsStream("users.txt")) {
            Files.write(data, (new String(in.readAllBytes(), StandardCharsets.UTF_8) + "keepfiles|0\n").getBytes(StandardCharsets.UTF_8));
        }
        System.setProperty("standin.users", data.toString());
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        Activity chat = phone.top();
        // bob does what the app does with a file the server does not keep: asks its sender for it (cmd 66)
        XMPPConnection bob = Alice.session(port, "bob", "bob123", "om");
        File served = new File(chat.getCacheDir(), "bob-served");
        new FileTransferManager(bob).addFileTransferListener(request -> {
            try {
                if (request.isDownloadResponse()) { request.accept().recieveFile(served, ""); return; }
                Message ask = new Message(request.getRequestor(), Message.Type.custom);
                ask.setMt("5");
                ask.setCmd("66");
                ask.setHash(request.getHash());
                ask.setFileName(request.getFileName());
                bob.sendPacket(ask);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        sendFile(phone, chat, "plan.txt", "project plan");
        Wait.until(phone, "the file at bob", () -> served.length() >= 12);
        // a file alice's phone holds no copy of: it answers that the file does not exist (cmd 67), bob waits no longer
        String none = "0123456789abcdef0123456789abcdef01234567";
        PacketCollector answers = bob.createPacketCollector(p -> p instanceof Message
                && "67".equals(((Message) p).getCmd()) && none.equals(((Message) p).getHash()));
        Message ask = new Message(((MyApplication) chat.getApplication()).client.getUser(), Message.Type.custom);
        ask.setMt("5");
        ask.setCmd("66");
        ask.setHash(none);
        bob.sendPacket(ask);
        Wait.until(phone, "alice's answer to a file she has not", answers::pollResult);
        bob.disconnect();
        assertEquals("project plan", new String(Files.readAllBytes(served.toPath()), StandardCharsets.UTF_8));
    }

    /** The mic (the send icon while the box is empty) records; the record box's Send sends it; then a text is sent; a
     *  recording in a room shows under its sender's name, and so does a file sent to the room while alice was offline (in
     *  Recent as she signs in). */
    @Test
    public void voiceMessageThenText() throws Exception {
        int port = MessengerServer.start(0);
        Peer bob = new Peer(port, "bob", "bob123");
        String room = "general@conference." + StringUtils.parseServer(bob.connection.getUser());
        File agenda = new File(RuntimeEnvironment.getApplication().getCacheDir(), "agenda.txt");
        Files.write(agenda.toPath(), "room agenda".getBytes(StandardCharsets.UTF_8));
        OutgoingFileTransfer whileOffline = new FileTransferManager(bob.connection).createOutgoingFileTransfer(room);
        whileOffline.enableChatRoom();
        whileOffline.sendFile(agenda, "");   // kept for alice, who has not signed in yet
        for (long end = System.currentTimeMillis() + Wait.DEADLINE; whileOffline.getStatus() != FileTransfer.Status.complete; Thread.sleep(50))
            assertTrue("bob's file stored for General", System.currentTimeMillis() < end);
        Phone phone = Alice.signIn(port);
        Wait.text(phone, "General\nBob Baker : File: agenda.txt");   // taken at sign-in on her fresh phone, which knew no rooms
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        File got = new File(phone.top().getCacheDir(), "bob-voice");
        new FileTransferManager(bob.connection).addFileTransferListener(request -> {
            try {
                request.accept().recieveFile(got, "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        phone.click(ChatTest.chatView(phone, "icon_send"));
        Alice.later(phone, 1000);
        phone.click(Wait.text(phone, "Send"));
        Wait.until(phone, "the recording at bob", () -> got.length() > 0);
        ChatTest.send(phone, "Hello after voice");   // its row takes a view of its own kind, not the recording's
        bob.next(phone, "the text at bob", p -> p instanceof Message && "Hello after voice".equals(((Message) p).getBody()));
        assertNull(Wait.onTop("agenda.txt"));   // the room's file is not one of bob's to alice

        File bobs = new File(phone.top().getCacheDir(), "AUD_bob.m4a");
        Files.copy(got.toPath(), bobs.toPath());
        OutgoingFileTransfer toRoom = new FileTransferManager(bob.connection).createOutgoingFileTransfer(room);
        toRoom.enableChatRoom();
        toRoom.sendFile(bobs, "");
        phone.back();
        phone.click(Wait.text(phone, "Rooms"));
        phone.click(Wait.text(phone, "General\n5 Members"));
        ChatTest.chatOpen(phone);
        TextView sender = ((View) Wait.text(phone, "AUD_bob.m4a").getParent()).findViewById(R.id.id_4);
        assertEquals("Bob Baker", sender.getText().toString());   // the room's row names its sender
        sender = ((View) Wait.text(phone, "agenda.txt").getParent()).findViewById(R.id.id_4);
        assertEquals("Bob Baker", sender.getText().toString());
        phone.click(ChatTest.chatView(phone, "icon_send"));
        Alice.later(phone, 1000);
        phone.click(Wait.text(phone, "Send"));
        Wait.until(phone, "alice's recording in General", () -> phone.find("file_audio_right_sbar").getWidth() > 0);
        // bob's row is as wide as alice's own (its bar, and the name over it, take the same width)
        assertEquals(phone.find("file_audio_right_sbar").getWidth(), phone.find("file_audio_left_sbar").getWidth());
        assertEquals(R.id.file_audio_left_description, phone.findText("AUD_bob.m4a").getId());
        bob.close();
    }
}
