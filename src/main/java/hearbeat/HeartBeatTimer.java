package hearbeat;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.XmlNode;

import privalia.outputmessenger.MyApplication;

/**
 * Keeps the connection to the server alive while signed in: every minute an XMPP ping
 * (urn:xmpp:ping) goes out, so idle links are not dropped and a dead one shows as a write error.
 */
public class HeartBeatTimer {
    private static final long INTERVAL_MS = 60 * 1000L;

    private static Timer timer = null;

    public static synchronized void Start(final MyApplication app) {
        stop(app);
        timer = new Timer("HeartBeatTimer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ping(app);
            }
        }, INTERVAL_MS, INTERVAL_MS);
    }

    public static synchronized void stop(MyApplication app) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private static void ping(MyApplication app) {
        if (app.client == null || !app.client.isAuthenticated()) {
            return;
        }
        XMPPConnection connection = app.client.getConnection();
        IQ ping = new IQ();
        ping.setType(IQ.Type.GET);
        ping.setChildElement(new XmlNode("ping").attr("xmlns", "urn:xmpp:ping"));
        try {
            connection.sendPacket(ping);
        } catch (RuntimeException e) {
            // the connection listener handles a broken link
        }
    }
}
