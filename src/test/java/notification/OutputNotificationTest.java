package notification;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.AccountTest;
import privalia.outputmessenger.Activity_Chat;
import privalia.outputmessenger.Activity_list;
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/**
 * Notifications: a chat message that arrives while the app is in the background posts a notification; a reply
 * from it reaches the sender and clears it; a tap on one opens the chat, with the Messenger list under it.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputNotificationTest {
    private XMPPConnection bob;

    @After
    public void stop() {
        if (bob != null) bob.disconnect();
        AccountTest.shutDown();
    }

    @Test
    public void messageInBackgroundIsNotified() throws Exception {
        // the user allowed notifications (Android 13+ asks)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Phone phone = AccountTest.signIn("alice", "alice123");
        Peer.userRow(phone, "Bob Baker");   // the roster first: a chat made before it knows no sender's name to notify
        // the user leaves the app (Home): the list screen is paused and stopped
        phone.device.home();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));

        bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", MessengerServer.port()));
        bob.connect();
        bob.login("bob", "bob123", "om");
        Message m = new Message("1@standin.local", Message.Type.chat);
        m.setBody("Lunch at noon?");
        bob.sendPacket(m);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(phone, "bob's message notified", () -> {   // another notification may come first
            StringBuilder texts = new StringBuilder();
            for (Notification n : shadowOf(nm).getAllNotifications()) texts.append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            return texts.toString().contains("Bob Baker");
        });
        // alice replies from the notification: bob gets the reply, and the notification (with its summary) goes away
        PacketCollector replies = bob.createPacketCollector(p -> p instanceof Message);
        phone.device.tapNotification(1, "Reply", "Yes, see you");
        Wait.until(phone, "the reply at bob's", () -> {
            for (Message got; (got = (Message) replies.pollResult()) != null; ) if ("Yes, see you".equals(got.getBody())) return true;
            return false;
        });
        Wait.until(phone, "the shade empty", () -> shadowOf(nm).getAllNotifications().isEmpty());
        Message next = new Message("1@standin.local", Message.Type.chat);   // the next one she marks as read from the notification
        next.setBody("And coffee?");
        bob.sendPacket(next);
        Wait.until(phone, "bob's next message notified", () -> phone.device.shade().contains("And coffee?"));
        phone.device.tapNotification(1, "Mark", null);
        Wait.until(phone, "the shade empty again", () -> shadowOf(nm).getAllNotifications().isEmpty());
        Message third = new Message("1@standin.local", Message.Type.chat);   // a tap on the next opens the chat; Back, the list
        third.setBody("Call me");
        bob.sendPacket(third);
        Wait.until(phone, "bob's third message notified", () -> phone.device.shade().contains("Call me"));
        phone.device.tapNotification(1, null, null);
        Wait.until(phone, "the chat with it", () -> phone.top() instanceof Activity_Chat && phone.findText("Call me") != null);
        Wait.until(phone, "the shade empty as the chat shows", () -> shadowOf(nm).getAllNotifications().isEmpty());
        phone.back();
        Wait.until(phone, "the Messenger list", () -> phone.top() instanceof Activity_list && phone.findText("Recent") != null);
        phone.device.home();   // Home from the list, then the app's icon: the list shows again
        phone.device.resume();
        Wait.until(phone, "the Messenger list again", () -> phone.findText("Recent") != null);
    }
}
