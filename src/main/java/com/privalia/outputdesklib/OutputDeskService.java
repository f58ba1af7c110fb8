package com.privalia.outputdesklib;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

import client.TcpClient;
import client.callbacks.OnMessageFilter;
import client.callbacks.OnMessageListener;
import client.callbacks.TcpReconnectionManager;

import com.privalia.outputdesklib.common.TicketLocalCategory;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.desknotification.OutputDeskNotification;
import com.privalia.outputdesklib.listeners.TicketCountListener;
import com.privalia.outputdesklib.model.CannedResponse;
import com.privalia.outputdesklib.model.ContactTicket;
import com.privalia.outputdesklib.util.DeskUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the desk connection alive in the background and turns the desk server's messages into the
 * desk_* broadcasts the screens listen for (message shapes: see DeskLogin). Started without a
 * signed-in desk, it signs in with the saved settings.
 */
public class OutputDeskService extends Service {
    private static final String EXTRA_FOREGROUND = "com.privalia.outputdesklib.foreground";
    private static final String EXTRA_TICKETID = "com.privalia.outputdesklib.ticketid";
    private static final MessageHandler messageHandler = new MessageHandler();

    public static void startOutputDeskService(Context context) {
        context.startService(new Intent(context, OutputDeskService.class));
    }

    /**
     * From Android 8 a service started from the background must show a notification.
     */
    public static void startOutputDeskForgroundService(Context context) {
        Intent intent = new Intent(context, OutputDeskService.class);
        intent.putExtra(EXTRA_FOREGROUND, true);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Makes the server's messages on this connection reach the screens.
     */
    public static void attach(TcpClient tcpClient) {
        tcpClient.addMessageListener(messageHandler, messageHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false))
            startForeground(OutputDeskNotification.getInstance().getForegroundNotificaitonId(),
                    OutputDeskNotification.getInstance().getForegroundNotification());
        OutputDesk outputDesk = OutputDesk.getInstance();
        if (outputDesk != null && outputDesk.deskLogin == null
                && (outputDesk.tcpClient == null || !outputDesk.tcpClient.isConnected())) {
            TcpReconnectionManager.forceconnect = true;
            outputDesk.signin();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
    }

    /**
     * Handles every server message except the ones the request collectors and the ticket list
     * listener take (GTL, GCONTL, GOL, GDL, SCT, RCT). Runs on the connection's listener thread,
     * so uploads are moved to threads of their own.
     */
    private static class MessageHandler implements OnMessageFilter, OnMessageListener {

        @Override
        public boolean messageAccept(JSONObject jsonObject) {
            switch (jsonObject.optString("type")) {
                case "GTL":
                case "GCONTL":
                case "GOL":
                case "GDL":
                case "SCT":
                case "RCT":
                    return false;
                default:
                    return true;
            }
        }

        @Override
        public void messageReceived(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            String type = json.optString("type");
            switch (type) {
                case "PING":
                    OutputDeskHandler.getInstance().pongServer();
                    break;
                case "GTC":
                    new TicketCountListener().messageReceived(json);
                    break;
                case "GCRL":
                    CannedResponse.setAll(array(json, "cannedresponses"));
                    desk.removeCommand(Fragment_Desk_CannedResponse.CMD_CANNED_RESPONSE_LIST);
                    desk.sendBroadCast("desk_cannedresponse_list");
                    break;
                case "GCRD": {
                    String cannedId = json.optString("cannedid");
                    CannedResponse.setDescription(cannedId, json.optString("description"));
                    Intent intent = new Intent("desk_cannedresponse_detail");
                    intent.putExtra("com.privalia.outputdesklib.gui.cannedid", cannedId);
                    desk.sendBroadCast(intent);
                    break;
                }
                case "GTD":
                    ticketDetail(json);
                    break;
                case "GCONTLREP":
                    if (json.optInt("pageno", 1) > 1)
                        moreMessages(json);
                    else
                        ticketDetail(json);
                    break;
                case "GREP":
                    moreMessages(json);
                    break;
                case "STD":
                    ticketChanged(json);
                    break;
                case "SAVREP":
                    emailReplySaved(json);
                    break;
                case "RMS":
                    updateMessage(json.optString("replyid"), TicketMessage.SendStatus.Send);
                    desk.sendRefreshTicketMessage(json.optString("ticketid"), "desk_refresh_ticketmessages_notscroll");
                    break;
                case "SNOT":
                    noteSaved(json);
                    break;
                case "DREP":
                    DatabaseAdapter.getInstance().deleteTicketMessage(TicketMessage.C_MESSAGEID + " = ?", new String[]{json.optString("replyid")});
                    desk.sendRefreshTicketMessage(json.optString("ticketid"), "desk_refresh_ticketmessages_notscroll");
                    break;
                case "STT":
                case "RTT":
                    tagsSaved(json, "STT".equals(type));
                    break;
                case "SAVFOL":
                    if (!json.has("error"))
                        ticket(json.optString("ticketid")).updateCC(array(json, "CC").toString());
                    desk.sendRefreshTicketMessage(json.optString("ticketid"), "desk_cc_saved");
                    break;
                case "SEARTIC": {
                    int saved = saveTickets(array(json, "tickets"), TicketLocalCategory.Search_Result);
                    Intent intent = new Intent("desk_broadcast_search_result");
                    intent.putExtra("com.privalia.outputdesklib.resultfound", saved > 0);
                    desk.sendBroadCast(intent);
                    break;
                }
                case "GLMT": {
                    saveTickets(array(json, "tickets"), TicketLocalCategory.None);
                    Intent intent = new Intent("desk_broadcast_more_tickets");
                    intent.putExtra("com.privalia.outputdesklib.ticketstatus", json.optString("status"));
                    intent.putExtra("com.privalia.outputdesklib.nomoretickets", json.optBoolean("nomoretickets"));
                    desk.sendBroadCast(intent);
                    break;
                }
                case "DCALLHIS":
                    saveTickets(array(json, "tickets"), TicketLocalCategory.Recent);
                    desk.sendBroadCast("desk_broadcast_recent_tickets");
                    break;
                case "GCONT": {
                    String ticketId = json.optString("ticketid");
                    ContactTicket.addAll(ticketId, array(json, "tickets"));
                    Intent intent = new Intent("desk_contactticketlist_received");
                    intent.putExtra(EXTRA_TICKETID, ticketId);
                    intent.putExtra("com.privalia.outputdesklib.gui.contactticket", json.optBoolean("nomoretickets"));
                    desk.sendBroadCast(intent);
                    break;
                }
                case "GMTL": {
                    Intent intent = new Intent("desk_broadcast_merge_tickets");
                    intent.putExtra("com.privalia.outputdesklib.mergetickets", array(json, "tickets").toString());
                    intent.putExtra("com.privalia.outputdesklib.pageno", json.optInt("pageno"));
                    desk.sendBroadCast(intent);
                    break;
                }
                case "SAVMER": {
                    String primaryId = json.optString("primaryid");
                    if (json.optBoolean("success", true))
                        OutputDeskHandler.getInstance().requestTicketDetail(primaryId);
                    desk.sendRefreshTicketMessage(primaryId, "desk_broadcast_merge_saved");
                    break;
                }
                case "NTIC":
                    newTicket(json);
                    break;
                case "NREP":
                    newMessage(json);
                    break;
                case "VON":
                    visitorOnline(json);
                    break;
                case "TN":
                    typing(json);
                    break;
                case "ALERT":
                    if (desk.deskLogin != null)
                        desk.deskLogin.showLoginAlertMessage(json.optString("message"));
                    break;
                case "LOGOFF":
                    if (desk.deskLogin != null)
                        desk.deskLogin.userlogoff();
                    break;
                default:
                    break;
            }
        }

        private static JSONArray array(JSONObject json, String key) {
            JSONArray array = json.optJSONArray(key);
            return array == null ? new JSONArray() : array;
        }

        /**
         * The open ticket itself when it is the one, so the screen showing it sees the change;
         * otherwise the stored ticket.
         */
        private static Ticket ticket(String ticketId) {
            Ticket active = OutputDesk.getInstance().getActiveTicket();
            if (active != null && active.ticket_id.equals(ticketId))
                return active;
            return DatabaseAdapter.getInstance().getTicket(ticketId);
        }

        private static int saveTickets(JSONArray tickets, TicketLocalCategory category) {
            int saved = 0;
            for (int i = 0; i < tickets.length(); i++) {
                try {
                    Ticket ticket = new Ticket(category);
                    ticket.bind(tickets.getJSONObject(i));
                    ticket.save();
                    saved++;
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return saved;
        }

        /**
         * Stores the ticket of a reply or push; null when there is none or it cannot be read.
         */
        private static Ticket saveTicket(JSONObject json) {
            JSONObject object = json.optJSONObject("ticket");
            if (object == null)
                return null;
            try {
                Ticket ticket = new Ticket();
                ticket.bind(object);
                ticket.save();
                return ticket;
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Stores the messages and returns the ids of the visitor's messages this operator has not
         * read yet.
         */
        private static JSONArray saveMessages(JSONArray messages, String ticketId, String entityId) {
            JSONArray unseen = new JSONArray();
            String myId = OutputDesk.getInstance().user_id;
            for (int i = 0; i < messages.length(); i++) {
                try {
                    TicketMessage message = new TicketMessage();
                    message.bind(messages.getJSONObject(i));
                    if (message.ticketid.isEmpty())
                        message.ticketid = ticketId;
                    message.ticket_entityid = entityId;
                    message.save();
                    if (!message.isOp && !message.messageid.isEmpty() && !message.seen.contains("\"" + myId + "\""))
                        unseen.put(message.messageid);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return unseen;
        }

        /**
         * First page of a ticket: the ticket and its messages replace what is stored (messages not
         * yet mailed stay), the new ones are marked read.
         */
        private static void ticketDetail(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            Ticket ticket = saveTicket(json);
            String ticketId = ticket != null ? ticket.ticket_id : json.optString("ticketid");
            if (ticket == null)
                ticket = DatabaseAdapter.getInstance().getTicket(ticketId);
            if (json.optBoolean("visitor_online"))
                Ticket.addToVisitorOnlineList(ticket.from_id);
            DatabaseAdapter.getInstance().deleteTicketMessage(TicketMessage.C_TICKETID + " = ? and " + TicketMessage.C_SENDSTATUS + " != ?",
                    new String[]{ticketId, String.valueOf(TicketMessage.SendStatus.Local.ordinal())});
            JSONArray unseen = saveMessages(array(json, "messages"), ticketId, ticket.entity_id);
            if (unseen.length() > 0)
                OutputDeskHandler.getInstance().sendReplySeen(ticketId, unseen);
            if (!ticket.seenbyme && !ticket.ticket_id.isEmpty()) {
                ticket.updateSeenByMe(true);
                desk.updateDeskTabUnreadIndicator();
            }
            desk.sendRefreshTicketMessage(ticketId, "desk_ticketdetail_received");
        }

        private static void moreMessages(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            String ticketId = json.optString("ticketid");
            Ticket ticket = DatabaseAdapter.getInstance().getTicket(ticketId);
            saveMessages(array(json, "messages"), ticketId, ticket.entity_id);
            desk.sendRefreshTicketMessage(ticketId, "desk_refresh_ticketmessages_notscroll");
            desk.sendRefreshTicketMessage(ticketId, "desk_stopheaderloading");
        }

        /**
         * STD: a status change, a department move or an assignment.
         */
        private static void ticketChanged(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            String ticketId = json.optString("ticketid");
            JSONObject status = json.optJSONObject("status");
            if (status != null) {
                String before = status.optString("before");
                String after = status.optString("after");
                if (json.has("error")) {
                    after = before;
                } else {
                    Ticket.updateTicketStatus(ticketId, after);
                    Ticket active = desk.getActiveTicket();
                    if (active != null && active.ticket_id.equals(ticketId))
                        active.status = after;
                    desk.changeStatusCount(before, after);
                    JSONObject message = json.optJSONObject("message");
                    if (message != null) {
                        JSONArray messages = new JSONArray();
                        messages.put(message);
                        saveMessages(messages, ticketId, ticket(ticketId).entity_id);
                    }
                }
                Intent intent = new Intent("desk_ticketsatus_changed");
                intent.putExtra(EXTRA_TICKETID, ticketId);
                intent.putExtra("com.privalia.outputdesklib.ticketstatus", after);
                desk.sendBroadCast(intent);
            } else if (json.has("deptid")) {
                Ticket ticket = ticket(ticketId);
                if (json.has("error"))
                    ticket.updateDepartment(ticket.department_pid, ticket.department_id);
                else
                    ticket.updateDepartment(json.optString("department_pid"), json.optString("department_id"));
                desk.sendBroadCast("desk_refresh_tikcetlist");
            } else if (json.has("assignee")) {
                if (json.optBoolean("success", false)) {
                    ticket(ticketId).updateAssignee(json.optString("assignee"));
                    desk.sendBroadCast("desk_refresh_tikcetlist");
                }
            }
        }

        private static void updateMessage(String messageId, TicketMessage.SendStatus sendStatus) {
            ContentValues cv = new ContentValues();
            cv.put(TicketMessage.C_SENDSTATUS, sendStatus.ordinal());
            DatabaseAdapter.getInstance().updateTicketMessage(cv, TicketMessage.C_MESSAGEID + " = ?", new String[]{messageId});
        }

        /**
         * The server holds the reply: its files are uploaded, then the mail is sent (RMS). The
         * mail is not sent when no file of a reply with files could be uploaded.
         */
        private static void emailReplySaved(JSONObject json) {
            final OutputDesk desk = OutputDesk.getInstance();
            final String cmsgid = json.optString("cmsgid");
            final String messageId = json.optString("messageid");
            final String ticketId = json.optString("ticketid");
            ContentValues cv = new ContentValues();
            cv.put(TicketMessage.C_MESSAGEID, messageId);
            DatabaseAdapter.getInstance().updateTicketMessage(cv, TicketMessage.C_CMSGID + " = ?", new String[]{cmsgid});
            final TicketMessage message = TicketMessage.removePending(cmsgid);
            final boolean signature = TicketMessage.removeSignature(cmsgid);
            if (json.has("error") || messageId.isEmpty()) {
                desk.sendRefreshTicketMessage(ticketId, "desk_refresh_ticketmessages");
                return;
            }
            new Thread() {
                @Override
                public void run() {
                    boolean mail = true;
                    if (message != null && message.hasFilesToSend()) {
                        message.messageid = messageId;
                        OutputDeskHandler.getInstance().sendTicketMessageAttachments(message);
                        mail = !DatabaseAdapter.getInstance().getTicketMessageAttachments(messageId).isEmpty();
                    } else {
                        desk.sendRefreshTicketMessage(ticketId, "desk_refresh_ticketmessages");
                        Intent intent = new Intent("desk_emailreply_close");
                        intent.putExtra("com.privalia.outputlib.ticket_cmsgid", cmsgid);
                        desk.sendBroadCast(intent);
                    }
                    if (mail)
                        OutputDeskHandler.getInstance().sendReplymail(messageId, signature);
                }
            }.start();
        }

        private static void noteSaved(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            String cmsgid = json.optString("cmsgid");
            TicketMessage.removePending(cmsgid);
            ContentValues cv = new ContentValues();
            cv.put(TicketMessage.C_MESSAGEID, json.optString("messageid"));
            cv.put(TicketMessage.C_SENDSTATUS, TicketMessage.SendStatus.Send.ordinal());
            DatabaseAdapter.getInstance().updateTicketMessage(cv, TicketMessage.C_CMSGID + " = ?", new String[]{cmsgid});
            desk.sendRefreshTicketMessage(json.optString("ticketid"), "desk_refresh_ticketmessages");
            Intent intent = new Intent("desk_internalnotes_close");
            intent.putExtra("com.privalia.outputlib.ticket_cmsgid", cmsgid);
            desk.sendBroadCast(intent);
        }

        /**
         * "tags" is an array, or a single tag as text.
         */
        private static void tagsSaved(JSONObject json, boolean added) {
            String ticketId = json.optString("ticketid");
            ArrayList<String> tags = new ArrayList<>();
            JSONArray array = json.optJSONArray("tags");
            if (array != null) {
                for (int i = 0; i < array.length(); i++)
                    tags.add(array.optString(i));
            } else if (!json.optString("tags").isEmpty()) {
                tags.add(json.optString("tags"));
            }
            if (!json.has("error")) {
                Ticket ticket = ticket(ticketId);
                if (added)
                    ticket.updateTag(tags);
                else
                    ticket.removeTags(tags);
            }
            OutputDesk.getInstance().sendRefreshTicketMessage(ticketId, "desk_tag_saved");
        }

        private static void newTicket(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            Ticket ticket = saveTicket(json);
            if (ticket == null)
                return;
            desk.sendBroadCast("desk_refresh_tikcetlist");
            desk.updateDeskTabUnreadIndicator();
            raiseNotification(ticket, "ticket_" + ticket.ticket_id, ticket.subject);
        }

        private static void newMessage(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            Ticket ticket = saveTicket(json);
            JSONObject object = json.optJSONObject("message");
            if (object == null)
                return;
            String ticketId = ticket != null ? ticket.ticket_id : object.optString("ticketid");
            if (ticket == null)
                ticket = DatabaseAdapter.getInstance().getTicket(ticketId);
            JSONArray messages = new JSONArray();
            messages.put(object);
            JSONArray unseen = saveMessages(messages, ticketId, ticket.entity_id);
            desk.sendBroadCast("desk_refresh_tikcetlist");
            if (ticket.isActive() && desk.isApplicationOpen()) {
                if (unseen.length() > 0)
                    OutputDeskHandler.getInstance().sendReplySeen(ticketId, unseen);
                desk.sendRefreshTicketMessage(ticketId, "desk_refresh_ticketmessages");
            } else if (!object.optBoolean("isop", false)) {
                desk.updateDeskTabUnreadIndicator();
                raiseNotification(ticket, object.optString(Ticket.jsonkey__id), object.optString("content"));
            }
        }

        /**
         * Raises a notification unless the ticket is on screen or the settings exclude it.
         */
        private static void raiseNotification(Ticket ticket, String messageId, String content) {
            OutputDesk desk = OutputDesk.getInstance();
            OutputDeskNotification notification = OutputDeskNotification.getInstance();
            if (ticket.ticket_id.isEmpty() || (ticket.isActive() && desk.isApplicationOpen()))
                return;
            if (!notification.notificationEnabled(ticket.assignee, ticket.src))
                return;
            String title = ticket.from_name.isEmpty() ? ticket.getcTicketCode() : ticket.from_name + " " + ticket.getcTicketCode();
            notification.fireNotification(ticket.ticket_id, messageId, title, DeskUtil.jsoup_striphtml(content),
                    System.currentTimeMillis(), notification.uri_ticketmsg);
        }

        private static void visitorOnline(JSONObject json) {
            OutputDesk desk = OutputDesk.getInstance();
            String visitorId = json.optString("visitor_id");
            boolean online = json.optBoolean("online");
            if (online)
                Ticket.addToVisitorOnlineList(visitorId);
            else
                Ticket.removeFromVistorOnlineList(visitorId);
            Intent intent = new Intent("desk_enable_chat");
            intent.putExtra(EXTRA_TICKETID, json.optString("ticketid"));
            intent.putExtra("com.privalia.outputlib.ticketchatenable", online);
            desk.sendBroadCast(intent);
            desk.sendBroadCast("desk_refresh_tikcetlist");
        }

        /**
         * Only the visitor's typing is shown, and only on the open ticket.
         */
        private static void typing(JSONObject json) {
            if ("O".equals(json.optString("sender")))
                return;
            Ticket active = OutputDesk.getInstance().getActiveTicket();
            if (active != null && active.ticket_id.equals(json.optString("ticketid"))) {
                active.setTypingMessage(json.optString("msg"));
                active.setTyping(true);
            }
        }
    }
}
