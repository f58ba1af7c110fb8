package com.privalia.srimaxutility.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import privalia.outputmessenger.Activity_Chat;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Peer;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** The emoji panel of the chat composer: a picked emoji goes into the message box at the caret. */
@RunWith(RobolectricTestRunner.class)
public class EmojiPickerTest {
    @After
    public void stop() {
        // the app is closed, so its connection does not reconnect into the next test's server
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    @Test
    public void pickedEmojiGoesIntoTheMessageBox() throws Exception {
        int port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        // the chat screen builds its views in code: 5 is the message box, 7 the emoji button beside it
        EditText box = Wait.until(phone, "the chat's box", () -> phone.top() instanceof Activity_Chat ? (EditText) phone.top().findViewById(5) : null);
        box.setText("Hi ");
        box.setSelection(3);
        phone.click(phone.top().findViewById(7));
        TextView first = Wait.until(phone, "the emoji", () -> (TextView) ((ViewGroup) phone.find("util_emoji_recycler_view")).getChildAt(0));
        String emoji = first.getText().toString();
        assertFalse(emoji.isEmpty());
        phone.click(first);
        assertEquals("Hi " + emoji, box.getText().toString());
        assertEquals(3 + emoji.length(), box.getSelectionStart());
    }
}
