package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** A file sent from the chat with bob reaches bob; a file bob sends is stored and shown in the chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // tall enough for both files' rows
public class FileTransferTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    @Test
    public void sendAndReceiveAFile() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        phone.click(phone.findText("Bob Baker"));
        phone.settle(2000);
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

        // paperclip -> "Send File" -> the document picker answers with one file -> preview -> Send
        phone.click(chat.findViewById(8));
        phone.click(phone.findText(chat.getString(R.string.send_file)));
        Alice.later(phone, 300); // the popup answers 200 ms after the tap
        File picked = new File(app.getCacheDir(), "report.txt");
        Files.write(picked.toPath(), "quarterly figures".getBytes(StandardCharsets.UTF_8));
        phone.device.put(picked.getPath(), null);   // onto the phone's storage, then picked in the system's picker
        phone.device.pick("report.txt");
        phone.click(phone.findText(chat.getString(R.string.send)));
        for (int i = 0; i < 50 && bobs.length() < 17; i++) phone.settle(200);
        assertEquals("quarterly figures", new String(Files.readAllBytes(bobs.toPath()), StandardCharsets.UTF_8));
        assertTrue(offeredName.get(), offeredName.get().endsWith(".txt"));

        // bob sends a file: it is downloaded into the received files and shown in the open chat
        File sent = new File(app.getCacheDir(), "minutes.txt");
        Files.write(sent.toPath(), "meeting minutes".getBytes(StandardCharsets.UTF_8));
        bobFiles.createOutgoingFileTransfer(app.getDataBaseAdapter().myjabberid).sendFile(sent, "");
        File got = new File(app.getReceivedFilePath(), "minutes.txt");
        for (int i = 0; i < 50 && got.length() < 15; i++) phone.settle(200);
        Alice.later(phone, 500);
        assertEquals("meeting minutes", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        Alice.await(phone, "minutes.txt");
        bob.disconnect();

        // and listed among the received files (overflow menu)
        phone.back();
        View bar = phone.findText("Alice Archer");
        while (bar.findViewById(7) == null) bar = (View) bar.getParent();
        phone.click(bar.findViewById(7));
        phone.click(phone.findText("Received Files"));
        Alice.later(phone, 300); // the popup answers 200 ms after the tap
        Alice.await(phone, "minutes.txt");
        assertEquals(ActivityFileViewer.class, phone.top().getClass());
    }
}
