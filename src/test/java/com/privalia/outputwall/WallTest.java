package com.privalia.outputwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import java.awt.image.BufferedImage;
import backend.OutputWallHandler;
import com.privalia.chiplibrary.ContactsCompletionView;
import views.PollOption;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicReference;
import javax.imageio.ImageIO;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import privalia.outputmessenger.MyApplication;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;
import standin.server.MessengerServer;
import standin.server.WallServer;

/** The Wall tab of the app signed in as alice, against the wall stand-in; bob writes through the wall API. */
@RunWith(RobolectricTestRunner.class)
public class WallTest {
    private int port;
    private XMPPConnection bob;

    @After
    public void stop() {
        if (bob != null) bob.disconnect();
        // the app is closed, so its connection does not reconnect into the next test's server
        ((MyApplication) RuntimeEnvironment.getApplication()).disconnect(true, false);
        MessengerServer.stop();
    }

    private Phone signIn() throws Exception {
        port = MessengerServer.start(0);
        Phone phone = new Phone("privalia.outputmessenger.Activity_list", "xmpp.OutputMessengerChatService");
        Wait.id(phone, "launcher_host");   // the login form
        phone.signIn(port, "alice", "alice123");
        Wait.signedIn(phone);
        return phone;
    }

    private static List<String> texts(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Opens the Wall tab (it comes with the plug-in list) and waits for its feed. */
    private static void openWall(Phone phone) throws Exception {
        phone.click(Wait.text(phone, "Wall"));
        Wait.text(phone, "Write Something ... ");
    }

    private String bobWallToken() throws Exception {
        return wallToken("bob", "bob123");
    }

    /** The user signs in to the messenger elsewhere and trades its access token (sign-in field 49) for a wall token. */
    private String wallToken(String user, String password) throws Exception {
        AtomicReference<String> record = new AtomicReference<>();
        if (bob != null) bob.disconnect();
        bob = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        bob.addPacketListener(p -> record.set(((SASLMechanism.Success) p).getData()), p -> p instanceof SASLMechanism.Success);
        bob.connect();
        bob.login(user, password, "om");
        for (int i = 0; i < Wait.DEADLINE / 50 && record.get() == null; i++) Thread.sleep(50);   // listeners run on their own thread
        String access = record.get().split("\\^", -1)[49];
        JSONObject reply = wall("token", null, new JSONObject().put("auth_token", access).put("type", "OM"));
        return reply.getJSONObject("data").getString("auth_token");
    }

    private static JSONObject wall(String call, String token, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WallServer.port()
                + "/output/index.php/api/v1/wall/" + call).openConnection();
        if (token != null) c.setRequestProperty("Authorization-ot", token);
        c.setRequestProperty("wall_type", "OM");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
    }

    private static JSONObject wallGet(String call, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WallServer.port()
                + "/output/index.php/api/v1/wall/" + call).openConnection();
        c.setRequestProperty("Authorization-ot", token);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
    }

    private JSONObject bobPosts(String type, String message, String content) throws Exception {
        return wall("post_save", bobWallToken(), new JSONObject().put("post_type", type).put("post_subject", "")
                .put("post_message", message).put("post_content", content).put("post_input", ""));
    }

    private JSONObject firstAttachment() throws Exception {
        return wallGet("list/all", bobWallToken()).getJSONObject("data").getJSONArray("posts_attachments").getJSONObject(0);
    }

    /** A file sent as the new-post form sends it (multipart part posts_attachment). */
    private static JSONArray upload(String token, String name, byte[] data) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WallServer.port()
                + "/output/index.php/api/v1/wall/attachment").openConnection();
        c.setRequestProperty("Authorization-ot", token);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"posts_attachment\"; filename=\"" + name
                    + "\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(data);
            out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next()); }
    }

    /** The first post of the feed as the stand-in keeps it, seen by bob. */
    private JSONObject firstPost() throws Exception {
        return wallGet("list/all", bobWallToken()).getJSONObject("data").getJSONArray("posts").getJSONObject(0);
    }

    @Test
    public void feedShowsTheWallsPosts() throws Exception {
        Phone phone = signIn();
        String token = bobWallToken();
        wall("post_save", token, new JSONObject().put("post_type", "M").put("post_subject", "Lunch")
                .put("post_message", "Pizza at noon").put("post_content", "").put("post_input", ""));
        openWall(phone);
        Wait.text(phone, "Pizza at noon");
        assertNotNull(phone.findText("Lunch"));
        assertNotNull(phone.findText("Bob Baker"));

        // a post written after the feed came shows once the feed is pulled down
        wall("post_save", token, new JSONObject().put("post_type", "M").put("post_subject", "")
                .put("post_message", "Cake at four").put("post_content", "").put("post_input", ""));
        SwipeRefreshLayout pull = (SwipeRefreshLayout) phone.find("layout_post_message_parent").getParent().getParent();
        // the spinner is the layout's child that is not the list (each move of it brings it to the front): gone once its
        // shrinking ends; a pull while it still shrinks does not refresh
        Wait.until(phone, "the loading spinner gone", () -> !pull.isRefreshing()
                && pull.getChildAt(pull.getChildAt(0) instanceof ListView ? 1 : 0).getVisibility() == View.GONE);
        phone.swipe(null, "down");
        Wait.text(phone, "Cake at four");
    }

    @Test
    public void writeAnAnnouncement() throws Exception {
        Phone phone = signIn();
        openWall(phone);
        phone.click((View) phone.findText("Write Something ... ").getParent());
        // the tab strip: message, announcement (alice is an administrator), poll, award
        ViewGroup tabs = (ViewGroup) ((ViewGroup) phone.find("wall_id_8")).getChildAt(0);
        assertEquals(4, tabs.getChildCount());
        phone.click(tabs.getChildAt(1));
        phone.click(phone.findText("Acknowledgement"));
        phone.type("wall_id_10", "Office closed");
        phone.type("wall_id_11", "Closed on Friday");
        phone.click(phone.find("layout_newpost_footer_post"));
        JSONObject post = Wait.until(phone, "the announcement on the server", this::firstPost);
        assertEquals("A", post.getString("post_type"));
        assertEquals("Closed on Friday", post.getString("post_message"));
        assertEquals("1", new JSONObject(post.getString("post_content")).getString("ack_required"));
        Wait.text(phone, "Closed on Friday");
        assertNotNull(phone.findText("Write Something ... "));
    }

    @Test
    public void likeAPost() throws Exception {
        Phone phone = signIn();
        bobPosts("M", "Pizza at noon", "");
        openWall(phone);
        phone.click(Wait.id(phone, "post_footer_like"));
        JSONObject post = Wait.until(phone, "the like on the server", () -> firstPost().getInt("like_count") == 1 ? firstPost() : null);
        assertEquals("1", post.getString("liked"));
        Wait.until(phone, "the like counted", () -> "1".equals(((TextView) phone.find("post_footer_likecount")).getText().toString()));
    }

    @Test
    public void commentOnAPost() throws Exception {
        Phone phone = signIn();
        bobPosts("M", "Pizza at noon", "");
        openWall(phone);
        phone.click(Wait.id(phone, "post_footer_comment"));
        phone.type("layout_commentview_edittext", "Count me in");
        phone.click(phone.find("layout_commentview_postbutton"));
        JSONObject comment = Wait.until(phone, "the comment on the server",
                () -> wallGet("list/all", bobWallToken()).getJSONObject("data").getJSONArray("comments").getJSONObject(0));
        assertEquals("Count me in", comment.getString("message"));
        assertEquals("1", comment.getString("created_by"));
        Wait.text(phone, "Count me in");
        Wait.until(phone, "the comment counted", () -> "1".equals(((TextView) phone.find("post_footer_commentcount")).getText().toString()));
        // one's own comment: its delete control shows after a long press, and asks first
        View row = (View) phone.findText("Count me in").getParent().getParent();
        ImageView delete = row.findViewById(R.id.layout_comment_delete);
        assertFalse(delete.isShown());
        ((View) phone.findText("Show previous comments").getParent()).performLongClick();   // the list's header: nothing to delete
        row.performLongClick();                                  // the list's long press of the row
        assertTrue(delete.isShown());
        assertNotNull(delete.getDrawable());
        phone.click(delete);
        Wait.text(phone, "Delete this comment?");
        phone.click(phone.findText("DELETE"));
        List<View> windows = Phone.roots();
        View list = windows.get(windows.size() - 1);           // the comment list
        Wait.until(phone, "the comment gone", () -> !texts(list, new ArrayList<>()).contains("Count me in")
                && wallGet("list/all", bobWallToken()).getJSONObject("data").getJSONArray("comments").length() == 0);
    }

    @Test
    public void voteInAPoll() throws Exception {
        Phone phone = signIn();
        bobPosts("P", "Where to eat?", "{\"answers\":[{\"id\":\"1\",\"answer\":\"Pizza\"},{\"id\":\"2\",\"answer\":\"Sushi\"}],"
                + "\"multiple_choice\":\"0\",\"result_after_vote\":\"0\"}");
        openWall(phone);
        phone.click(Wait.text(phone, "Pizza"));
        // the feed is loaded again before the vote goes (here pulled down, bringing bob's new post; on a slow network
        // the feed's later pages come in after the first): the poll shows the choice again; a changed mind sends
        // the latest choice alone
        bobPosts("M", "Cake at four", "");
        View poll = phone.findText("Sushi");
        while (!(poll instanceof SwipeRefreshLayout)) poll = (View) poll.getParent();
        SwipeRefreshLayout pull = (SwipeRefreshLayout) poll;
        Wait.until(phone, "the loading spinner gone", () -> !pull.isRefreshing()
                && pull.getChildAt(pull.getChildAt(0) instanceof ListView ? 1 : 0).getVisibility() == View.GONE);
        phone.swipe(null, "down");
        Wait.text(phone, "Cake at four");
        assertTrue(((android.widget.CompoundButton) phone.findText("Pizza")).isChecked());
        phone.click(phone.findText("Sushi"));
        phone.click(phone.find("layout_post_poll_submit"));
        Wait.until(phone, "the vote on the server", () -> "1#2".equals(wallGet("list/all", bobWallToken()).getJSONObject("data")
                .getJSONArray("posts").getJSONObject(1).getString("post_input")));   // the poll, under bob's new post
    }

    @Test
    public void acknowledgeAnAnnouncement() throws Exception {
        Phone phone = signIn();
        wall("post_save", wallToken("alice", "alice123"), new JSONObject().put("post_type", "A").put("post_subject", "")
                .put("post_message", "Closed on Friday").put("post_content", "{\"ack_required\":\"1\"}").put("post_input", ""));
        openWall(phone);
        phone.click(Wait.id(phone, "layout_post_ackfooter_ackbutton"));
        JSONObject post = Wait.until(phone, "the acknowledgement on the server", () -> firstPost().getInt("ack_count") == 1 ? firstPost() : null);
        assertEquals("1", post.getString("ack"));
    }

    @Test
    public void announcementWithoutAcknowledgementHasNoAckButton() throws Exception {
        Phone phone = signIn();
        wall("post_save", wallToken("alice", "alice123"), new JSONObject().put("post_type", "A").put("post_subject", "")
                .put("post_message", "Canteen open late").put("post_content", "{\"ack_required\":\"0\"}").put("post_input", ""));
        openWall(phone);
        Wait.text(phone, "Canteen open late");
        assertFalse(phone.screen(), phone.screen().contains("\"Acknowledge\""));
    }

    @Test
    public void oneUsersPosts() throws Exception {
        Phone phone = signIn();
        bobPosts("M", "Pizza at noon", "");
        wall("post_save", wallToken("alice", "alice123"), new JSONObject().put("post_type", "M").put("post_subject", "")
                .put("post_message", "Office news").put("post_content", "").put("post_input", ""));
        openWall(phone);
        Wait.text(phone, "Pizza at noon");
        bobPosts("M", "Sushi tomorrow", "");     // after the feed was loaded
        phone.click((View) phone.findText("Bob Baker").getParent());
        List<String> shown = Wait.until(phone, "bob's posts", () -> {
            List<String> t = texts(phone.top().getWindow().getDecorView(), new ArrayList<>());
            return phone.top() instanceof Activity_WallUser && t.containsAll(Arrays.asList("Bob Baker", "Sushi tomorrow", "Pizza at noon")) ? t : null;
        });
        assertFalse(shown.toString(), shown.contains("Office news"));
    }

    @Test
    public void mediaViewerShowsAPostsPhoto() throws Exception {
        Phone phone = signIn();
        String token = bobWallToken();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        String key = upload(token, "office.png", png.toByteArray()).getJSONObject(2).getString("file_name");
        wall("post_save", token, new JSONObject().put("post_type", "M").put("post_subject", "").put("post_message", "Our new office")
                .put("post_content", "").put("post_input", "").put("attachments", new JSONArray().put(new JSONObject().put("tmp_key", key))));
        openWall(phone);
        phone.click(Wait.id(phone, "layout_attachment_postimage"));
        ImageView photo = Wait.until(phone, "the photo", () -> phone.top() instanceof Activity_ImageViewer
                && ((ImageView) phone.top().findViewById(R.id.wall_id_2)).getDrawable() != null
                && ((ImageView) phone.top().findViewById(R.id.wall_id_2)).getDrawable().getIntrinsicWidth() == 40
                ? (ImageView) phone.top().findViewById(R.id.wall_id_2) : null);
        assertEquals(firstAttachment().getString("file_path"), photo.getTransitionName());
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());     // the photo itself, not the file icon
    }

    @Test
    public void scrollingToTheEndLoadsOlderPages() throws Exception {
        Phone phone = signIn();
        String token = bobWallToken();
        for (int i = 1; i <= 35; i++)
            wall("post_save", token, new JSONObject().put("post_type", "M").put("post_subject", "")
                    .put("post_message", "Post " + i).put("post_content", "").put("post_input", ""));
        openWall(phone);
        ListView list = Wait.until(phone, "the feed",
                () -> (ListView) ((ViewGroup) phone.find("container_list")).findViewById(R.id.layout_post_message_parent).getParent());
        Wait.until(phone, "three pages", () -> list.getAdapter().getCount() - 2 >= 30);
        assertEquals(30, list.getAdapter().getCount() - 2);    // three pages of ten, between the header and footer
        list.setSelection(list.getAdapter().getCount() - 2);   // the last post
        Wait.until(phone, "the older page", () -> list.getAdapter().getCount() - 2 == 35);
        list.setSelection(list.getAdapter().getCount() - 2);   // the last post
        Wait.until(phone, "the end of the feed", () -> OutputWallHandler.getInstance().getPostLevelCount() == -1);
        assertEquals(35, list.getAdapter().getCount() - 2);
        assertNotNull(phone.findText("Post 1"));
        assertEquals(-1, OutputWallHandler.getInstance().getPostLevelCount());   // the end: no more pages asked for
    }

    @Test
    public void deleteOwnPost() throws Exception {
        Phone phone = signIn();
        bobPosts("M", "Pizza at noon", "");
        wall("post_save", wallToken("alice", "alice123"), new JSONObject().put("post_type", "M").put("post_subject", "")
                .put("post_message", "Typo post").put("post_content", "").put("post_input", ""));
        openWall(phone);
        ((View) Wait.text(phone, "Alice Archer").getParent()).performLongClick();
        phone.click(Wait.text(phone, "Delete"));
        phone.click(Wait.text(phone, "DELETE"));
        JSONArray posts = Wait.until(phone, "the post deleted on the server", () -> {
            JSONArray p = wallGet("list/all", bobWallToken()).getJSONObject("data").getJSONArray("posts");
            return p.length() == 1 ? p : null;
        });
        assertEquals("Pizza at noon", posts.getJSONObject(0).getString("post_message"));
        List<String> shown = Wait.until(phone, "the post gone", () -> {
            List<String> t = texts(phone.top().getWindow().getDecorView(), new ArrayList<>());
            return t.contains("Typo post") ? null : t;
        });
        assertTrue(shown.toString(), shown.contains("Pizza at noon"));
    }

    @Test
    public void whoLikedAPost() throws Exception {
        Phone phone = signIn();
        String token = bobWallToken();
        long id = bobPosts("M", "Pizza at noon", "").getJSONObject("data").getJSONObject("post").getLong("post_id");
        wall("like", token, new JSONObject().put("post_id", id));
        openWall(phone);
        phone.click(Wait.id(phone, "post_footer_likecountparent"));
        List<String> shown = Wait.until(phone, "who liked", () -> {
            List<String> t = texts(Phone.roots().get(Phone.roots().size() - 1), new ArrayList<>());
            return t.contains("Bob Baker") ? t : null;
        });
        assertFalse(shown.toString(), shown.contains("Alice Archer"));
    }

    @Test
    public void writeAPoll() throws Exception {
        Phone phone = signIn();
        openWall(phone);
        phone.click((View) phone.findText("Write Something ... ").getParent());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) phone.find("wall_id_8")).getChildAt(0);
        phone.click(tabs.getChildAt(2));                        // message, announcement, poll, award
        ViewGroup options = (ViewGroup) phone.findText(phone.top().getString(R.string.your_options)).getParent();
        phone.click(options.getChildAt(1));                     // the add button, twice
        phone.click(options.getChildAt(1));
        ViewGroup rows = (ViewGroup) options.getChildAt(2);
        ((PollOption) rows.getChildAt(0)).getEditText().setText("Pizza");
        ((PollOption) rows.getChildAt(1)).getEditText().setText("Sushi");
        phone.type("wall_id_11", "Where to eat?");
        phone.click(phone.find("layout_newpost_footer_post"));
        JSONObject post = Wait.until(phone, "the poll on the server", this::firstPost);
        assertEquals("P", post.getString("post_type"));
        JSONArray answers = new JSONObject(post.getString("post_content")).getJSONArray("answers");
        assertEquals("Sushi", answers.getJSONObject(1).getString("answer"));
        assertEquals("2", answers.getJSONObject(1).getString("id"));
        Wait.text(phone, "Where to eat?");
        assertNotNull(phone.findText("Sushi"));
    }

    @Test
    public void giveAnAward() throws Exception {
        Phone phone = signIn();
        openWall(phone);
        // the wall's users come after the form shows; the award's recipient field reads them once, as it opens
        Wait.until(phone, "the wall's users", () -> database.DatabaseAdapter.getInstance().isUser("2"));
        phone.click((View) phone.findText("Write Something ... ").getParent());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) phone.find("wall_id_8")).getChildAt(0);
        phone.click(tabs.getChildAt(3));                        // message, announcement, poll, award
        ContactsCompletionView to = Wait.until(phone, "the recipient field", () -> {
            ContactsCompletionView c = findRecipients(phone.top().getWindow().getDecorView());
            return c.isShown() ? c : null;                      // after the progress bar, once the users are read
        });
        to.requestFocus();                                      // a finger on the field, then the keyboard types "Bo"
        to.onCreateInputConnection(new EditorInfo()).commitText("Bo", 1);
        phone.click(Wait.until(phone, "Bob among the suggestions", () -> {
            to.showDropDown();   // Robolectric gives the window no focus, so the suggestions show only when asked
            return Wait.onTop("Bob Baker (bob@example.com)");
        }));
        phone.type("wall_id_11", "Great quarter");
        phone.click(phone.find("layout_newpost_footer_post"));
        JSONObject post = Wait.until(phone, "the award on the server", this::firstPost);
        assertEquals("W", post.getString("post_type"));
        assertEquals("2", post.getString("post_input"));
        Wait.until(phone, "the award in the feed", () -> "Great quarter".equals(((TextView) phone.find("layout_body_message")).getText().toString()));
        assertNotNull(phone.findText("Bob Baker"));           // the award holder under the post
    }

    @Test
    public void writeAPostWithAPhoto() throws Exception {
        Phone phone = signIn();
        openWall(phone);
        phone.click((View) phone.findText("Write Something ... ").getParent());
        phone.type("wall_id_11", "Our new office");
        phone.click(phone.find("wall_id_12"));                 // the attachment icon opens the media chooser
        // a photo on the phone's shared storage, outside the app's folders, picked in the system's picker (a content:// uri)
        File photo = new File(phone.top().getCacheDir(), "office.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        phone.device.put(photo.getPath(), Environment.DIRECTORY_PICTURES);
        Wait.until(phone, "the system's picker", () -> { phone.device.pick("office.png"); return true; });
        Wait.until(phone, "the photo on the form", () -> ((androidx.recyclerview.widget.RecyclerView) phone.find("wall_id_13")).getAdapter().getItemCount() > 0);
        // a blank message: the wall refuses the post, and the form stays with its subject and photo to post again
        phone.type("wall_id_10", "Office");
        phone.type("wall_id_11", " ");
        phone.click(phone.find("layout_newpost_footer_post"));
        phone.click(Wait.until(phone, "the wall's refusal", () -> Wait.onTop("OK")));
        assertEquals("Office", ((TextView) Wait.id(phone, "wall_id_10")).getText().toString());
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) phone.find("wall_id_13")).getAdapter().getItemCount());
        phone.type("wall_id_11", "Our new office");
        phone.click(phone.find("layout_newpost_footer_post"));
        JSONObject post = Wait.until(phone, "the post on the server", this::firstPost);
        assertEquals("Our new office", post.getString("post_message"));
        JSONObject attachment = firstAttachment();
        assertEquals(post.getString("post_id"), attachment.getString("module_id"));
        assertTrue(attachment.getLong("file_size") > 0);     // the compressed copy of the photo
        Wait.text(phone, "Our new office");
        assertNotNull(phone.find("layout_attachment_postimage"));   // the photo in the post's attachment list

        // the post's photo in the viewer; its menu shares the photo, opens it in another app, and downloads it
        phone.click(phone.find("layout_attachment_postimage"));
        Wait.until(phone, "the photo in the viewer", () -> ((ImageView) phone.top().findViewById(R.id.wall_id_2)).getDrawable() != null);
        Activity viewer = phone.top();
        assertTrue(viewer instanceof Activity_ImageViewer);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_postimage_share));
        Intent share = startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getAction());
        Uri shared = share.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(viewer.getPackageName() + ".provider", shared.getAuthority());   // the app's FileProvider
        assertTrue(new File(new File(viewer.getCacheDir(), "walltmp"), shared.getLastPathSegment()).length() > 0);
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_postimage_open));
        Intent open = startedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(attachment.getString("file_path"), open.getData().getLastPathSegment());
        viewer.onOptionsItemSelected(new RoboMenuItem(R.id.menu_postimge_download));
        Wait.until(phone, "the download's toast", () -> lastToast().endsWith("Saved to Downloads"));
    }

    /** The next activity the app asked the phone to start, the main looper run until it comes. */
    private static Intent startedActivity() throws Exception {
        Intent i = null;
        for (int n = 0; n < Wait.DEADLINE / 100 && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) == null; n++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertNotNull(i);
        return i;
    }

    private static String lastToast() {
        return String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    private static ContactsCompletionView findRecipients(View v) {
        if (v instanceof ContactsCompletionView) return (ContactsCompletionView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ContactsCompletionView c = findRecipients(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }
}
