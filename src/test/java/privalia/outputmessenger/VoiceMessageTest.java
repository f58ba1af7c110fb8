package privalia.outputmessenger;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;

/** A voice message recorded in the chat with bob (the phone's microphone records a short silence). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp") // tall enough for both rows
public class VoiceMessageTest {
    @After
    public void stop() {
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    /** After a text, the mic records and Send sends: the chat shows the voice message's own row under the text's. */
    @Test
    public void recordAndSendAfterAText() throws Exception {
        int port = MessengerServer.start(0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Phone phone = Peer.signInAlice(port);
        phone.click(Peer.userRow(phone, "Bob Baker"));
        ChatTest.chatOpen(phone);
        ChatTest.send(phone, "Hello Bob");
        phone.click(ChatTest.chatView(phone, "icon_send"));     // the empty box's icon is the mic
        phone.click(Wait.text(phone, "Send"));                  // on the record box
        Wait.id(phone, "file_audio_right_description");
        Wait.id(phone, "rightmessageview_mesage");
    }
}
