package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * Text shared from another app (ACTION_SEND) waits in the edit box of the chat the user then picks; a file of the
 * phone's storage shared so reaches the user picked, through the preview's Send.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareToTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    @Test
    public void sharedTextAndFileReachTheChosenChat() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = Alice.signIn(port);
        // the system's share sheet picks the app's receiving activity by its intent filter
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at this offer");
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0);
        assertEquals(Activity_ShareTo.class.getName(), target.activityInfo.name);
        share.setClassName(target.activityInfo.packageName, target.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(share);
        Wait.until(phone, "the share screen", () -> phone.top() instanceof Activity_ShareTo);
        Alice.later(phone, 2500); // the share screen hands the text on after 2 s and opens the chat list
        phone.click(Peer.userRow(phone, "Bob Baker"));
        Wait.text(phone, "Look at this offer"); // in the chat's edit box

        XMPPConnection bob = Alice.session(port, "bob", "bob123", "om");
        File got = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bob-got");
        new FileTransferManager(bob).addFileTransferListener(request -> {
            try {
                request.accept().recieveFile(got, "");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        File report = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report-q3.txt");
        Files.write(report.toPath(), "Q3 figures".getBytes(StandardCharsets.UTF_8));
        phone.device.put(report.getPath(), null);
        phone.device.share(null, "report-q3.txt");
        Alice.later(phone, 2500);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        phone.click(Wait.text(phone, "Send")); // the preview of the shared file
        Wait.until(phone, "the file at bob", () -> got.length() >= 10);
        bob.disconnect();
    }
}
