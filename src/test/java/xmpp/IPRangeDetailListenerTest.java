package xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import model.NetworkName;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import privalia.outputmessenger.AccountTest;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;

/** Background jobs of the sign-in: the server's network names (cmd 98) and plug-in list (cmd 87) are taken in and kept. */
@RunWith(RobolectricTestRunner.class)
public class IPRangeDetailListenerTest {
    @After
    public void stop() {
        AccountTest.shutDown();
    }

    @Test
    public void networkNamesAndPluginsArriveAfterSignIn() throws Exception {
        Phone phone = AccountTest.signIn("alice", "alice123");
        MyApplication app = MyApplication.appInstance;
        Wait.until(phone, "the network names and the wall's address", () -> !"2".equals(NetworkName.getSharedInstance().getNetworkname("2"))
                && app.valueForKeyFromPreference("pref_iprange_info") != null && app.outputWallState());
        assertEquals("Head office", NetworkName.getSharedInstance().getNetworkname("1"));
        assertEquals("Branch office", NetworkName.getSharedInstance().getNetworkname("2"));
        assertTrue(app.valueForKeyFromPreference("pref_iprange_info").contains("Head office"));
        // the wall module's address came with the plug-in list
        assertTrue(app.outputWallState());

        // a later reply names a third network without a name: the others are still kept, and "3" reads as its id
        Message reply = new Message();
        reply.setCmd("98");
        Map<String, String> udate = new HashMap<>();
        udate.put("udate", "2026-01-02 10:00:00");
        reply.setAttribute(udate);
        reply.setBody("1||Head office;2||Branch office East;3||");
        new IPRangeDetailListener(app, app.client.getConnection()).processPacket(reply);
        assertEquals("Branch office East", NetworkName.getSharedInstance().getNetworkname("2"));
        assertEquals("3", NetworkName.getSharedInstance().getNetworkname("3"));
        assertEquals("2026-01-02 10:00:00", app.valueForKeyFromPreference("pref_iprange_udate"));
    }
}
