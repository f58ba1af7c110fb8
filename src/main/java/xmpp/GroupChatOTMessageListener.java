/*
 * Creates and joins a group chat when a message arrives from a category chat the app does not have
 * yet. accept takes groupchat messages that have a body, no cmd and a category chat sender, and
 * processPacket ignores any whose chat already exists. Otherwise it checks again two seconds
 * later. Only if the chat is still missing does it create it, name a task chat after its task,
 * join with the display name and pass the message to it.
 */
package xmpp;

import chats.GroupChat;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.model.Task;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;

import privalia.outputmessenger.MyApplication;

public class GroupChatOTMessageListener implements PacketFilter, PacketListener {

    public GroupChatOTMessageListener(XMPPConnection conn) {
        conn.addPacketListener(this, this);
    }

    @Override
    public boolean accept(Packet packet) {
        if (packet instanceof Message) {
            Message msg = (Message) packet;
            if (msg.getType()==Message.Type.groupchat) {
                if (msg.getCmd() == null && msg.getBody()!=null && GroupChat.isCategoryChat(msg.getFrom())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void processPacket(Packet packet) {
        Message message = (Message) packet;

        // Drops the resource part, so "room@host/nick" becomes "room@host".
        String gckey = StringUtils.parseBareAddress(message.getFrom());
        MyApplication application=MyApplication.appInstance;


        if (application.getChat(gckey) == null) {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Cancelling inside the task ends this timer's thread after its single run.
                    timer.cancel();
                    if (application.getChat(gckey) == null) {
                        GroupChat chat = application.newGroupChat(gckey);
                        if (chat.isTaskChat()) {
                            Task task = OutputTask.Companion.getInstance().getTask(chat.getTaskGroupChatKey());
                            if (task != null) {
                                chat.setName(task.getName());
                                chat.saveName();
                            }
                        }
                        chat.join(application.MyDisplayName);
                        chat.processPacket(message);
                    }
                }
            }, 2000);
        }
    }
}
