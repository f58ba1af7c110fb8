package leave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Calendar;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * The leave settings the server sends at sign-in (cmd 134 USERSETTINGS) are kept, and the next start reads them
 * without the JSONException a fresh install logs (nothing is stored before the first sign-in).
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveSettingsTest {
    @After
    public void stop() {
        MessengerServer.stop();
    }

    @Test
    public void settingsFromTheServerAreReadAtTheNextStart() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // stored for each server the app knows: its own, and the remote server that cmd 141 names at sign-in, whose
        // settings come later in answer to a request of their own (the next start reads them too)
        Wait.until(phone, "the leave settings stored", () -> {
            java.util.List<String> servers = app.allRemoteServerIdAsList();
            servers.add("");
            return servers.contains("branch.standin.local") && servers.stream().noneMatch(id -> LeaveSettings.getLeaveSettings(app, id).isEmpty());
        });

        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            LeaveSettingsHandler.initialize(app); // what MyApplication.onCreate does at the next start
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString(), log.toString().contains("JSONException"));
        LeaveSettingsHandler settings = LeaveSettingsHandler.getInstance();
        assertEquals("[Annual Leave, Sick Leave]", Arrays.toString(settings.getAllLeaveTypeNames("")));
        assertEquals(2, settings.getAllApprover("").size()); // alice (A) and bob (M)
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        assertFalse(settings.isWorkingDay(sunday, ""));
    }
}
