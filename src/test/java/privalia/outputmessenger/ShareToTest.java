package privalia.outputmessenger;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** Text shared from another app (ACTION_SEND) waits in the edit box of the chat the user then picks. */
@RunWith(RobolectricTestRunner.class)
public class ShareToTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    @Test
    public void sharedTextReachesTheChosenChat() throws Exception {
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
    }
}
