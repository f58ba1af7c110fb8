package com.privalia.outputtaskkotlinlib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import privalia.outputmessenger.Wait;
import privalia.outputmessenger.launch.Phone;

/** A new task with a picked file: the file goes up with the task and can be fetched again (cmd 123). */
@RunWith(RobolectricTestRunner.class)
public class TaskAttachmentTest extends TaskSession {
    @Test
    public void taskWithAnAttachmentIsSavedAndItsFileFetched() throws Exception {
        Phone phone = signIn();
        openMore(phone, "Task");
        Toolbar bar = (Toolbar) phone.findText("Task").getParent();
        bar.getMenu().performIdentifierAction(bar.getMenu().getItem(0).getItemId(), 0);
        Wait.id(phone, "layout_task_edit_editbox_name");
        phone.type("layout_task_edit_editbox_name", "Plan the trip");
        phone.click(phone.find("layout_task_edit_imgview_attachment"));
        File plan = new File(phone.top().getCacheDir(), "plan.txt");
        Files.write(plan.toPath(), "day 1: museum".getBytes(StandardCharsets.UTF_8));
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        shadowOf(phone.top()).receiveResult(Intent.createChooser(pick, "Select a file"), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(plan)));
        Wait.text(phone, "plan.txt");
        phone.click(phone.find("layout_task_edit_button_save"));
        Wait.text(phone, "Plan the trip");

        // alice elsewhere: the task names the file, and the server hands it out for the task's group chat key
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration("127.0.0.1", port));
        other.connect();
        other.login("alice", "alice123", "desk");
        JSONObject task = Wait.until(phone, "the task with its file on the server", () -> {
            JSONArray tasks = tasksOf(other);
            JSONObject last = tasks.getJSONObject(tasks.length() - 1);
            return "Plan the trip".equals(last.getString("name")) && last.getInt("has_attachments") == 1 ? last : null;
        });
        File got = new File(phone.top().getCacheDir(), "plan-got.txt");
        CountDownLatch done = new CountDownLatch(1);
        new FileTransferManager(other).addFileTransferListener(request -> {
            try {
                IncomingFileTransfer in = request.accept();
                in.recieveFile(got, "");
                while (!in.isDone()) Thread.sleep(50);
                done.countDown();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Message m = new Message();
        m.setType(Message.Type.custom);
        m.setTo(other.getUser());
        m.setMt("5");
        m.setCmd("123");
        m.setPluginid("2R4Qq1nJ0p/RKgKsqTO3nw==");
        m.setBody("plan.txt");
        Map<String, String> attrs = new HashMap<>();
        attrs.put("gkey", task.getString("groupchat_key"));
        m.setAttribute(attrs);
        other.sendPacket(m);
        assertEquals(true, done.await(Wait.DEADLINE, TimeUnit.MILLISECONDS));
        other.disconnect();
        assertEquals("day 1: museum", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
    }

    /** bob's task names a file the server does not have: the download fails, the row stops showing progress, and a tap asks again. */
    @Test
    public void attachmentTheServerLacksFailsAndCanBeAskedAgain() throws Exception {
        Phone phone = signIn();
        bobTask("addtask", new JSONObject().put("taskid", 0).put("userid", 2).put("taskname", "Read the agenda")
                .put("assigneeid", 1).put("taskstatusid", 1).put("source", "").put("isclosed", 0)
                .put("groupchatkey", "t2agenda@conference.com").put("attachmentfiles", "agenda.txt;"));
        openMore(phone, "Task");
        phone.click(Wait.text(phone, "Read the agenda"));
        Wait.text(phone, "agenda.txt");
        Wait.until(phone, "the failure shown", () -> ShadowToast.showedToast("Download failed: agenda.txt"));
        Wait.until(phone, "the row no longer downloading", () -> ((View) phone.findText("agenda.txt").getParent())
                .findViewById(R.id.layout_task_attachment_pbar_progress).getVisibility() == View.GONE);
        int shown = ShadowToast.shownToastCount();
        phone.click((View) phone.findText("agenda.txt").getParent());
        Wait.until(phone, "the failure of the second request", () -> ShadowToast.shownToastCount() > shown);
    }
}
