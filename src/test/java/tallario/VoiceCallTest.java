package tallario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ServiceConnection;
import android.view.MotionEvent;
import android.view.View;
import dk.galbemex.Channel;
import dk.galbemex.ClientEvent;
import dk.galbemex.TeamTalkBase;
import java.util.HashMap;
import java.util.Map;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import privalia.outputmessenger.Activity_Chat;
import privalia.outputmessenger.Activity_VoiceCall;
import privalia.outputmessenger.ChatTest;
import notification.OutputNotification;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;
import tallario.voicecall.VoiceCallState;

/**
 * Voice calls between alice (the app) and bob through the stand-ins: bob on a phone of his own (a second app), or a plain
 * connection plus a voice client.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceCallTest.NullConnectionUnbind.class)
public class VoiceCallTest {
    private XMPPConnection bob;
    private TeamTalkBase bobVoice;
    private PacketCollector bobCalls;
    private final StringBuilder bobSaw = new StringBuilder();
    private int port;
    private Phone phone;

    /** Android's unbindService throws at once for a null connection (the call screen catches it); Robolectric's posts an NPE. */
    @Implements(className = "android.app.ContextImpl")
    public static class NullConnectionUnbind extends ShadowContextImpl {
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            if (connection == null) throw new IllegalArgumentException("connection is null");
            super.unbindService(connection);
        }
    }

    @After
    public void stop() throws Exception {
        // the process outlives this test's app: a call left on (its receivers, the open call screen) would
        // meet the next test's broadcasts and keep its call screen from opening
        if (app().voiceChat != null) {
            app().voiceChat.disconnectVoiceCall();
            noCall();
        }
        Activity_VoiceCall.voiceCallScreenOpen = false;
        if (bobVoice != null) bobVoice.disconnect();
        if (bob != null) bob.disconnect();
        // the app is closed, so its connection does not reconnect into the next test's server
        app().disconnect(true, false);
        MessengerServer.stop();
    }

    private static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in servers. */
    private void startServers() throws Exception {
        port = MessengerServer.start(0);
    }

    /** Starts the stand-in servers and signs bob in through a plain connection that collects cmd 56. */
    private void startBob() throws Exception {
        startServers();
        bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        bob.connect();
        bob.login("bob", "bob123", "om");
        bobCalls = bob.createPacketCollector(p -> p instanceof Message && "56".equals(((Message) p).getCmd()));
        bob.sendPacket(new Presence(Presence.Type.available));
    }

    /** Signs alice in through the login form; returns her phone. */
    private Phone signInAlice() throws Exception {
        phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        return phone;
    }

    private Phone signIn() throws Exception {
        startBob();
        return signInAlice();
    }

    /** A cmd 56 message; mt null = none (group signalling carries none). */
    private static Message signal(Message.Type type, String to, String mt, String... attrs) {
        Message m = new Message();
        m.setType(type);
        m.setTo(to);
        if (mt != null) m.setMt(mt);
        m.setCmd("56");
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < attrs.length; i += 2) map.put(attrs[i], attrs[i + 1]);
        m.setAttribute(map);
        return m;
    }

    private static Message signal(String to, String... attrs) {
        return signal(Message.Type.custom, to, "2", attrs);
    }

    /** Bob's voice client logs in and joins channel `name`. */
    private void bobJoins(String name) throws Exception {
        bobVoice = new TeamTalkBase();
        bobVoice.connect("127.0.0.1", 14124, 14124, 0, 0, false);
        bobSees("joined:Bob Baker", name);
    }

    /** The joins bob's voice client has seen so far, read until `until` is among them (or Wait's deadline). */
    private String bobSees(String until, String channel) {
        StringBuilder seen = bobSaw;
        ClientEvent e = new ClientEvent();
        long end = System.currentTimeMillis() + Wait.DEADLINE;
        while (System.currentTimeMillis() < end && !seen.toString().contains(until)) {
            if (!bobVoice.getMessage(e, 200)) continue;
            if (e.nClientEvent == ClientEvent.CLIENTEVENT_CON_SUCCESS) bobVoice.doLogin("Bob Baker", "guest", "");
            if (e.nClientEvent == ClientEvent.CLIENTEVENT_CMD_MYSELF_LOGGEDIN) {
                Channel c = new Channel();
                c.nParentID = bobVoice.getRootChannelID();
                c.szName = channel;
                c.szPassword = channel;
                bobVoice.doJoinChannel(c);
            }
            if (e.nClientEvent == ClientEvent.CLIENTEVENT_CMD_USER_JOINED) seen.append("joined:").append(e.user.szNickname).append(';');
        }
        return seen.toString();
    }

    /**
     * Opens the chat of a row of the user list and waits for its header to show the user online: the row shows as
     * the roster comes, the user's presence comes after it on another thread, and the app calls no one it has offline.
     */
    private static void openChat(Phone phone, String name) throws Exception {
        phone.click(Peer.userRow(phone, name));
        chatOpen(phone);
        ChatTest.peerOnline(phone);
    }

    /** Waits for the opened chat screen with its call icon (id 9, made in code). */
    private static void chatOpen(Phone phone) throws Exception {
        Wait.until(phone, "the chat screen", () -> phone.top() instanceof Activity_Chat && phone.top().findViewById(9) != null);
    }

    /** Opens the room General from the Rooms tab (the room list comes a little after sign-in). */
    private static void openGeneral(Phone phone) throws Exception {
        phone.click(Wait.text(phone, "Rooms"));
        phone.click(Wait.text(phone, "General\n5 Members"));
        chatOpen(phone);
    }

    /** Waits (the call is set up and torn down on other threads) for the call to reach this state. */
    private void callState(VoiceCallState state) throws Exception {
        Wait.until(phone, "the call " + state, () -> app().voiceChat != null && app().voiceChat.getVoiceCallState() == state);
    }

    /** Waits for the call to be over. */
    private void noCall() throws Exception {
        Wait.until(phone, "no call", () -> app().voiceChat == null);
    }

    /** Taps the open chat's call icon (and picks the voice call when video is offered too); waits for the call screen. */
    private static void callFromChat(Phone phone) throws Exception {
        phone.click(phone.top().findViewById(9));
        try { phone.click(phone.findText("Voice Call")); } catch (IllegalArgumentException noChoice) { }
        Wait.until(phone, "the call screen", () -> phone.top() instanceof Activity_VoiceCall);
    }

    /** The next cmd 56 message bob gets (the app sends it from its own threads, the phone runs on meanwhile). */
    private Message bobGets(String what) throws Exception {
        return (Message) Wait.until(phone, what, bobCalls::pollResult);
    }

    @Test
    public void aliceCallsBobFromTheChat() throws Exception {
        Phone phone = signIn();
        openChat(phone, "Bob Baker");
        callFromChat(phone);
        assertTrue(phone.top() instanceof Activity_VoiceCall);

        Message request = bobGets("the call request");
        assertNotNull("bob gets the call request", request);
        String channel = request.toNode().attr("K");
        assertEquals("1", request.toNode().attr("R"));

        bob.sendPacket(signal(request.getFrom(), "A", "1", "K", channel));
        callState(VoiceCallState.Joined);
        bobJoins(channel);
        assertTrue(bobSees("joined:Alice", channel).contains("joined:Alice"));
    }

    /** A finger on `v`: down at its middle, moved by dy (twice, so the moved view is where the second move looks), up. */
    private static void drag(Phone phone, View v, float dy) throws Exception {
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 0; i < 2; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y + dy, 0));
            phone.settle(100);
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y + dy, 0));
        phone.settle(200);
    }

    /** Bob on his own phone (a second app) calls alice, who answers; both join the call; alice hangs up. */
    @Test
    public void bobCallsAliceWhoAnswersAndHangsUp() throws Exception {
        startServers();
        try (SecondPhone bobsPhone = new SecondPhone()) {
            Phone phone = signInAlice();
            bobsPhone.signIn(port, "bob", "bob123", "Alice Archer", phone);
            bobsPhone.send("tap Alice Archer");
            bobsPhone.await("navigationbar_title \"Alice Archer\"", phone); // his chat with her
            bobsPhone.await("util_id_19 \" *Online\"", phone); // her presence has reached his phone
            bobsPhone.send("click 9");
            bobsPhone.await("util_id_8 \"Calling", phone); // his call screen
            callState(VoiceCallState.Ringing);
            Wait.until(phone, "the call screen", () -> phone.top() instanceof Activity_VoiceCall);

            drag(phone, phone.find("util_id_3"), -100); // the answer button, up onto the arrows
            callState(VoiceCallState.Joined);
            bobsPhone.await("util_id_8 \"(Joined|\\d\\d:\\d\\d)\"", phone); // bob is in the call too

            tap(Wait.id(phone, "util_id_4")); // end call
            noCall();
            Wait.until(phone, "the call screen closed", () -> !(phone.top() instanceof Activity_VoiceCall));
            bobsPhone.await("Call from Bob Baker", phone); // his call ended: his chat tells of it
        }
    }

    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void rejectedCallsEndOnBothSides() throws Exception {
        Phone phone = signIn();
        // bob rejects alice's call
        openChat(phone, "Bob Baker");
        callFromChat(phone);
        Message request = bobGets("the call request");
        bob.sendPacket(signal(request.getFrom(), "A", "0", "K", request.toNode().attr("K")));
        noCall();
        Wait.until(phone, "the call screen closed", () -> !(phone.top() instanceof Activity_VoiceCall));

        // alice rejects bob's call
        bob.sendPacket(signal(request.getFrom(), "R", "1", "K", "bob_alice_1"));
        callState(VoiceCallState.Ringing);
        tap(Wait.id(phone, "util_id_5"));
        Message reject = bobGets("alice's rejection");
        assertEquals("0", reject.toNode().attr("A"));
        assertEquals("bob_alice_1", reject.toNode().attr("K"));
        noCall();
        Wait.until(phone, "the call screen closed", () -> !(phone.top() instanceof Activity_VoiceCall));
    }

    @Test
    public void aliceStartsAGroupCallThatBobAnswers() throws Exception {
        startBob();
        String room = "general@conference." + StringUtils.parseServer(bob.getUser());
        new MultiUserChat(bob, room).join("Bob Baker");
        Phone phone = signInAlice();
        openGeneral(phone);
        callFromChat(phone);
        assertTrue(phone.top() instanceof Activity_VoiceCall);

        Message request = bobGets("the group call");
        assertNotNull("bob gets the group call", request);
        assertEquals(Message.Type.groupchat, request.getType());
        String channel = request.toNode().attr("K");
        bob.sendPacket(signal(Message.Type.custom, app().client.getUser(), null, "A", "1", "gkey", room, "K", channel));
        callState(VoiceCallState.Joined);
        bobJoins(channel);
        assertTrue(bobSees("joined:Alice", channel).contains("joined:Alice"));

        // bob hangs up as the app does (he leaves the channel, then logs out): alice, left alone, ends the call
        bobVoice.doLeaveChannel();
        bobVoice.doLogout();
        noCall();
    }

    @Test
    public void aliceDeclinesAGroupCallThenJoinsItFromTheRoom() throws Exception {
        startBob();
        String room = "general@conference." + StringUtils.parseServer(bob.getUser());
        new MultiUserChat(bob, room).join("Bob Baker");
        Phone phone = signInAlice();
        Wait.until(phone, "alice in the room", () -> app().getRoom(room).isJoined());
        String channel = "general_" + System.currentTimeMillis();
        bob.sendPacket(signal(Message.Type.groupchat, room, null, "R", "1", "K", channel));
        bobJoins(channel);
        callState(VoiceCallState.Ringing);
        tap(Wait.id(phone, "util_id_5")); // decline
        Message decline = bobGets("alice's decline");
        assertEquals("0", decline.toNode().attr("A"));
        assertEquals(room, decline.toNode().attr("gkey"));
        noCall();

        openGeneral(phone);
        assertTrue("the room offers to join the call", app().getRoom(room).isRejoinVoiceCall());
        phone.click(phone.top().findViewById(9));
        Message join = bobGets("alice's join");
        assertEquals("1", join.toNode().attr("A"));
        assertEquals(channel, join.toNode().attr("K"));
        callState(VoiceCallState.Joined);
        assertTrue(bobSees("joined:Alice", channel).contains("joined:Alice"));
    }

    /** Sends the PendingIntent of the call notification's action with this title, once the notification offers it. */
    private void notificationAction(String title) throws Exception {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Wait.until(phone, "the call notification's " + title, () -> {
            Notification n = shadowOf(nm).getNotification(3);
            if (n != null && n.actions != null) for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a;
            return null;
        }).actionIntent.send();
    }

    @Test
    public void callNotificationActions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Phone phone = signIn();
        Peer.userRow(phone, "Bob Baker"); // the roster comes after the app listens for calls: a ring before it is lost
        String alice = app().client.getUser();
        bob.sendPacket(signal(alice, "R", "1", "K", "bob_alice_1"));
        callState(VoiceCallState.Ringing);
        notificationAction(OutputNotification.ACTION_VOICECALL_DECLINE);
        Message decline = bobGets("alice's decline");
        assertEquals("0", decline.toNode().attr("A"));
        noCall();

        bob.sendPacket(signal(alice, "R", "1", "K", "bob_alice_2"));
        callState(VoiceCallState.Ringing);
        notificationAction(OutputNotification.ACTION_VOICECALL_ANSWER);
        Message answer = bobGets("alice's answer");
        assertEquals("1", answer.toNode().attr("A"));
        callState(VoiceCallState.Joined);

        notificationAction(OutputNotification.ACTION_VOICECALL_HANGUP);
        Message hangUp = bobGets("alice's hang-up");
        assertEquals("1", hangUp.toNode().attr("C"));
        assertEquals("bob_alice_2", hangUp.toNode().attr("K"));
        noCall();
    }
}
