/*
 * Builds JSON requests for a help-desk server and sends them over a shared TCP client, mostly as
 * fire-and-forget messages. Requests that need a reply get a JsonCollector, created from a
 * listener that reads the reply. These are usually queued on DispatchQueue so the send and the
 * collector run off the caller's thread. A few methods instead send and run the collector right
 * away, then update a local Ticket from the listener's result. Ticket reloads, refresh throttling
 * and attachment uploads tie the network layer to the local database and to broadcast intents that
 * tell the UI to redraw.
 */
package com.privalia.outputdesklib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import client.JsonCollector;
import client.callbacks.OnMessageFilter;
import client.callbacks.TcpReconnectionManager;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.ANResponse;
import com.privalia.outputdesklib.common.CommandState;
import com.privalia.srimaxutility.DispatchQueue;
import com.privalia.outputdesklib.database.DatabaseAdapter;
import com.privalia.outputdesklib.database.models.Ticket;
import com.privalia.outputdesklib.database.models.TicketMessage;
import com.privalia.outputdesklib.listeners.DepartmentListener;
import com.privalia.outputdesklib.listeners.OperatorListListener;
import com.privalia.outputdesklib.listeners.TicketCountListener;
import com.privalia.outputdesklib.listeners.TicketGTLMoreListener;
import com.privalia.outputdesklib.listeners.TicketListener;
import com.privalia.outputdesklib.listeners.TicketRCTListener;
import com.privalia.outputdesklib.listeners.TicketSCTListener;
import com.privalia.outputdesklib.listeners.collector.TicketASNCollectorListener;
import com.privalia.outputdesklib.listeners.contact.CONTicketListener;
import com.privalia.outputdesklib.model.Department;
import com.privalia.outputdesklib.model.DeskFile;
import com.privalia.outputdesklib.model.MergeTicket;
import com.privalia.outputdesklib.model.PostExecute;
import com.privalia.outputdesklib.model.PreExecute;
import com.privalia.outputdesklib.model.contact.TicketStatus;
import com.privalia.outputdesklib.util.DeskApi;
import com.privalia.srimaxutility.Util;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that holds the database adapter and the OutputDesk instance. Every send goes through
 * sendJsonObject, which reads the token and TCP client from OutputDesk at call time.
 */
public class OutputDeskHandler {

    /**
     * Set only by initialize, so getInstance returns null until initialize has run. Calling
     * initialize again replaces the instance and its refresh and listener state.
     */
    private static OutputDeskHandler handler;

    private Context myContext = null;
    private DatabaseAdapter dbAdapter = null;
    private OutputDesk outputDesk = null;
    /**
     * Created on the first operator reload and then reused. Each reload removes it before the GTL
     * request and adds it back after the collector has run.
     */
    private TicketGTLMoreListener ticketMoreListener = null;

    /**
     * Wall-clock milliseconds of the last reload started by refresh. It starts at 0, so the first
     * refresh always passes the 10-second check.
     */
    private long lastRefreshTime = 0;

    /**
     * Must run before getInstance is used, because init captures the DatabaseAdapter and
     * OutputDesk singletons that every other method relies on.
     */
    public static void initialize(Context context) {
        handler = new OutputDeskHandler();
        handler.init(context);
    }

    public static OutputDeskHandler getInstance() {
        return handler;
    }

    private void init(Context context) {
        myContext = context;
        dbAdapter = DatabaseAdapter.getInstance();
        outputDesk = OutputDesk.getInstance();
    }

    /**
     * Adds the session token to the caller's object, so the passed JSONObject is changed in place.
     * The ";EOL;" suffix marks where one message ends on the TCP stream. Each request method
     * builds its payload and then ends here.
     */
    private void sendJsonObject(JSONObject jsonObject) throws JSONException {
        jsonObject.put("token", outputDesk.token);
        outputDesk.tcpClient.sendString(jsonObject.toString() + ";EOL;");
    }

    /**
     * Queues the send on DispatchQueue so it does not run on the caller's thread. With a null
     * collector, nothing is waited for. Otherwise collector.execute() runs only after a successful
     * send. A JSONException cancels the collector instead, so a listener never runs for a request
     * that was not sent.
     */
    private void asyncSendJsonObjectWaitForResponse(final JSONObject jsonObject, final JsonCollector collector) {
        DispatchQueue.addToQueue(new Runnable() {
            @Override
            public void run() {

                if (collector == null) {
                    try {
                        sendJsonObject(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    try {
                        sendJsonObject(jsonObject);
                        collector.execute();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        collector.cancel();
                    }
                }
            }
        });

    }

    /**
     * Same flow as the two-argument overload, with hooks around it. preExecute is called
     * unchecked, so it must not be null; it gets the payload before sending and can add fields
     * that are read at send time. postExecute may be null and runs after the collector, even if
     * sending failed.
     */
    private void asyncSendJsonObjectWaitForResponse(final JSONObject jsonObject, final PreExecute preExecute, final PostExecute postExecute, final JsonCollector collector) {
        DispatchQueue.addToQueue(() -> {
            preExecute.execute(jsonObject);
            if (collector == null) {
                try {
                    sendJsonObject(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } else {
                try {
                    sendJsonObject(jsonObject);
                    collector.execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                    collector.cancel();
                }
            }
            if (postExecute != null) {
                postExecute.execute();
            }

        });

    }

    /**
     * Drops all local tickets and messages and zeroes the status counts. It then broadcasts so the
     * list and count views redraw empty before new data arrives. Operators and contacts load
     * tickets through different request types.
     */
    public void reloadTickets() {
        dbAdapter.deleteTicketsAndMessages();
        outputDesk.clearStatusCount();
        outputDesk.sendBroadCast("desk_refresh_tikcetlist");
        outputDesk.sendBroadCast("desk_ticket_count");
        // Operator path: one GTL request with empty status_id and date. That asks for a full list,
        // unlike requestTickets, which sends the newest stored update time.
        if (outputDesk.tcpClient.isOperator()) {
            TicketListener ticketListener = new TicketListener(outputDesk.tcpClient, "GTL");
            JsonCollector collector = outputDesk.tcpClient.createJsonCollector(ticketListener);
            collector.setOnMessageListener(ticketListener);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GTL");
                jsonObject.put("status_id", "");
                jsonObject.put("date", "");
                jsonObject.put("latest", false);
                // The department is added inside preExecute, so the filter is read on the queue
                // thread just before sending rather than when reload is called.
                asyncSendJsonObjectWaitForResponse(jsonObject, new PreExecute() {
                    @Override
                    public void execute(JSONObject jsonObject) {
                        try {
                            jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));

                        } catch (JSONException jsonException) {
                            jsonException.printStackTrace();
                        }
                        // Removing the existing listener before the request and re-adding it in
                        // postExecute keeps it from handling messages while the collector gathers
                        // the GTL reply.
                        if (ticketMoreListener == null) {
                            ticketMoreListener = new TicketGTLMoreListener(outputDesk.tcpClient);
                        } else {
                            ticketMoreListener.removeListener();
                        }
                    }
                }, new PostExecute() {
                    @Override
                    public void execute() {
                        ticketMoreListener.addListener();
                    }
                }, collector);
            } catch (JSONException e) {
                e.printStackTrace();
                collector.cancel();
            }
        } else {
            TicketStatus.resetAll();
            requestContactLoginTickets("O");
            requestContactLoginTickets("C");
            outputDesk.setDeskStatus(DeskLogin.Status.TicketsLoaded);
        }

    }

    /**
     * Incremental fetch: the date is the newest updated-on value in the local database, unlike
     * reloadTickets, which clears the tables and sends an empty date.
     */
    public void requestTickets() {

        TicketListener ticketListener = new TicketListener(outputDesk.tcpClient, "GTL");
        JsonCollector collector = outputDesk.tcpClient.createJsonCollector(ticketListener);
        collector.setOnMessageListener(ticketListener);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GTL");
            jsonObject.put("status_id", "");
            jsonObject.put("date", dbAdapter.getMaxUpdatedOn());
            jsonObject.put("latest", false);
            asyncSendJsonObjectWaitForResponse(jsonObject, collector);
        } catch (Exception e) {
            e.printStackTrace();
            collector.cancel();
        }
    }

    public void requestStatusCount() {
        // The filter accepts only messages whose "type" is "GTC". A message with no type, or one
        // that throws while being read, is rejected, so other traffic never reaches
        // TicketCountListener.
        JsonCollector collector = outputDesk.tcpClient.createJsonCollector(new OnMessageFilter() {
            @Override
            public boolean messageAccept(JSONObject jsonObject) {
                try {
                    if (jsonObject.has("type") && jsonObject.getString("type").equals("GTC")) {
                        return true;
                    }
                } catch (JSONException e) {

                }
                return false;
            }
        });
        try {
            collector.setOnMessageListener(new TicketCountListener());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GTC");
            jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));
            asyncSendJsonObjectWaitForResponse(jsonObject, collector);
        } catch (JSONException e) {
            // The payload could not be built, so the collector is cancelled and the request is
            // never queued.
            collector.cancel();
        }
    }

    public void requestOperator() {

        OperatorListListener listener = new OperatorListListener("GOL");
        JsonCollector collector = outputDesk.tcpClient.createJsonCollector(listener);
        collector.setOnMessageListener(listener);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GOL");
            asyncSendJsonObjectWaitForResponse(jsonObject, collector);
        } catch (JSONException e) {
            collector.cancel();
        }
    }

    public void requestDepartments() {
        DepartmentListener listener = new DepartmentListener();
        JsonCollector collector = outputDesk.tcpClient.createJsonCollector(listener);
        collector.setOnMessageListener(listener);
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GDL");
            asyncSendJsonObjectWaitForResponse(jsonObject, collector);
        } catch (JSONException e) {
            collector.cancel();
        }
    }

    /**
     * A null collector means nothing waits for the reply here. The command is marked Requested as
     * soon as the send is queued, which may be before it is actually written.
     */
    public void requestCannedResponseList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GCRL");
            asyncSendJsonObjectWaitForResponse(jsonObject, null);
            outputDesk.addToActiveCmds(Fragment_Desk_CannedResponse.CMD_CANNED_RESPONSE_LIST, CommandState.Requested);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads only when tickets are already loaded. This happens if hidereactive is true or more
     * than 10000 ms have passed since the last reload. Example: last reload at 50000, now 57000
     * gives a gap of 7000, so it is skipped unless hidereactive is true.
     */
    public void refresh(boolean hidereactive) {
        if (OutputDesk.deskStatus == DeskLogin.Status.TicketsLoaded) {
            long current = System.currentTimeMillis();
            if (hidereactive || (current - lastRefreshTime) > 10000) {
                // Switching to TicketsLoading first means a second refresh during the reload fails
                // the TicketsLoaded check and does nothing.
                outputDesk.setDeskStatus(DeskLogin.Status.TicketsLoading);
                reloadTickets();       // clears the counts: before they are asked for
                requestStatusCount();
                // The time is taken after the reload and count requests are queued, so the
                // 10-second window counts from the end of this call.
                lastRefreshTime = System.currentTimeMillis();
            }
        } else if (OutputDesk.deskStatus == DeskLogin.Status.Connection_Failed || OutputDesk.deskStatus == DeskLogin.Status.No_Network) {
            if (Util.isConnectingToInternet(outputDesk.getMyContext())) {
                outputDesk.setDeskStatus(DeskLogin.Status.Connecting);
                outputDesk.tcpClient.setNetworkAvailable(true);
                TcpReconnectionManager.forceconnect = true;
            }
        }
    }

    /**
     * Operators ask for detail with GTD; contacts use GCONTLREP, the same type requestMoreMessages
     * uses, but without a page number. Both are sent directly on the calling thread, with no
     * collector.
     */
    public void requestTicketDetail(String ticketId) {
        if (outputDesk.isOperator()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GTD");
                jsonObject.put("ticketid", ticketId);
                sendJsonObject(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GCONTLREP");
                jsonObject.put("ticketid", ticketId);
                sendJsonObject(jsonObject);
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * pageNo is sent as given. The operator request also carries srcType, which the contact
     * variant leaves out.
     */
    public void requestMoreMessages(String ticketId, String srcType, int pageNo) {
        if (outputDesk.isOperator()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GREP");
                jsonObject.put("ticketid", ticketId);
                jsonObject.put("srctype", srcType);
                jsonObject.put("pageno", pageNo);
                sendJsonObject(jsonObject);
            } catch (JSONException e) {
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GCONTLREP");
                jsonObject.put("ticketid", ticketId);
                jsonObject.put("pageno", pageNo);
                sendJsonObject(jsonObject);
            } catch (Exception ignored) {

            }
        }
    }


    /**
     * STD is also the type used by sendDepartment and sendTicketAssignee. Here the change is
     * carried as a nested object with "before" and "after", and the other two use flat fields.
     */
    public void sendStatus(String statusBefore, String statusAfter, String ticketId) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "STD");
            jsonObject.put("ticketid", ticketId);

            JSONObject status = new JSONObject();
            status.put("before", statusBefore);
            status.put("after", statusAfter);
            jsonObject.put("status", status);
            sendJsonObject(jsonObject);

        } catch (JSONException ignored) {
        }

    }

    /**
     * Routes by message source: "E" sends an email reply and "N" an internal note. Any other value
     * sends nothing, and a null src makes the string switch throw NullPointerException.
     */
    public void sendTicketMessage(TicketMessage ticketMessage) {
        switch (ticketMessage.src) {
            case "E":
                sendEmailReply(ticketMessage);
                break;
            case "N":
                sendInternalNotes(ticketMessage);
                break;
        }
    }

    /**
     * The cmsgid sent here is the value sendTicketMessageAttachments later puts on its close
     * broadcast.
     */
    private void sendEmailReply(TicketMessage ticketMessage) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SAVREP");
            jsonObject.put("ticketid", ticketMessage.ticketid);
            jsonObject.put("content", ticketMessage.content);
            jsonObject.put("status", ticketMessage.snd_status);
            jsonObject.put("cc", ticketMessage.snd_cc_array);
            jsonObject.put("rt", ticketMessage.snd_rt);
            jsonObject.put("cmsgid", ticketMessage.cmsgid);
            sendJsonObject(jsonObject);

        } catch (JSONException ignored) {
        }

    }

    /**
     * Uploads each file with AndroidNetworking's blocking executeForString, one after another, so
     * this must be called off the main thread. A progress broadcast goes out before each upload.
     * Example: with three files, the second reads "Uploading Attachments 2/3".
     */
    public void sendTicketMessageAttachments(TicketMessage ticketMessage) {
        ArrayList<DeskFile> deskFiles = ticketMessage.getFilesCollectionToSend();
        String urlString = outputDesk.getAttachmentUrl() + DeskApi.API_UPLOAD_ATTACHMENT + ticketMessage.messageid;
        String accesstoken = outputDesk.tcpClient.getClientConfig().accesstoken;
        Intent intent = new Intent("desk_emailreply_infomessage");
        int s = deskFiles.size();
        short count = 0;
        String returnValue = null;
        // returnValue holds the body of the last successful upload only. An earlier success is
        // overwritten by a later one, and a failed upload leaves the previous value.
        for (DeskFile deskFile : deskFiles) {
            count++;
            intent.putExtra("com.privalia.outputdesklib.infomessage", "Uploading Attachments " + count + "/" + s);
            outputDesk.sendBroadCast(intent);
            ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(urlString)
                    .addHeaders("accesstoken", accesstoken)
                    .addMultipartFile("attachments", deskFile.file);
            ANRequest anRequest = builder.build();
            ANResponse anResponse = anRequest.executeForString();
            if (anResponse.isSuccess()) {
                returnValue = anResponse.getResult().toString();
            }
        }

        // Runs only if at least one upload succeeded. It then stores the response in the message's
        // attachment column, asks the message view to refresh, and broadcasts the close intent
        // with the cmsgid. With an empty file list or all uploads failing, none of this happens.
        if (returnValue != null) {
            ContentValues cv = new ContentValues();
            cv.put(TicketMessage.C_ATT, returnValue);
            DatabaseAdapter.getInstance().updateTicketMessage(cv, TicketMessage.C_MESSAGEID + " = ?", new String[]{ticketMessage.messageid});
            outputDesk.sendRefreshTicketMessage(ticketMessage.ticketid, "desk_refresh_ticketmessages");
            Intent intent1 = new Intent("desk_emailreply_close");
            intent1.putExtra("com.privalia.outputlib.ticket_cmsgid", ticketMessage.cmsgid);
            outputDesk.sendBroadCast(intent1);
        }

    }


    public void sendInternalNotes(TicketMessage ticketMessage) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SNOT");
            jsonObject.put("ticketid", ticketMessage.ticketid);
            jsonObject.put("content", ticketMessage.content);
            jsonObject.put("cmsgid", ticketMessage.cmsgid);
            sendJsonObject(jsonObject);

        } catch (JSONException ignored) {
        }

    }

    public void sendReplymail(String replyId, boolean sigon) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "RMS");
            jsonObject.put("signature", (sigon ? "1" : "0"));
            jsonObject.put("replyid", replyId);
            sendJsonObject(jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * tags is sent as a JSON array; the String overload of sendRemoveTicketTag sends a single tag
     * as a plain string under the same key.
     */
    public void sendTicketTag(String ticketid, JSONArray tags) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "STT");
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("tags", tags);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendRemoveTicketTag(String ticketid, JSONArray tags) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "RTT");
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("tags", tags);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendRemoveTicketTag(String ticketid, String tag) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "RTT");
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("tags", tag);
            sendJsonObject(jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * The key is written as "cc".toUpperCase(), so the server receives "CC".
     */
    public void sendCC(String ticketid, JSONArray followers) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SAVFOL");
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("cc".toUpperCase(), followers);
            sendJsonObject(jsonObject);
        } catch (Exception ignored) {

        }


    }

    public void sendDepartment(String ticketId, String departmentId) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "STD");
            jsonObject.put("ticketid", ticketId);

            jsonObject.put("deptid", departmentId);
            sendJsonObject(jsonObject);

        } catch (JSONException ignored) {
        }
    }

    /**
     * With no files this sends a plain PRY text message. With files, each one is uploaded with a
     * blocking call first, and the message is sent carrying the uploaded file objects.
     */
    public void sendChatMessage(String ticketid, String visitor_id, String message, ArrayList<DeskFile> filesCollectionToSend) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "PRY");
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("visitor_id", visitor_id);
            jsonObject.put("msg", message);
            if (filesCollectionToSend != null && filesCollectionToSend.size() > 0) {
                String urlString = outputDesk.getAttachmentUrl() +
                        DeskApi.API_CHAT_UPLOAD_ATTACHMENT + ticketid;
                String accesstoken = outputDesk.tcpClient.getClientConfig().accesstoken;
                JSONArray files = new JSONArray();
                // p is the 1-based index of the file being uploaded and s the total. Example: with
                // two files, the progress is stored as "1/2" and then "2/2".
                int p = 1, s = filesCollectionToSend.size();

                Intent intent = new Intent("desk_update_file_transfer_count");
                try {
                for (DeskFile dfile : filesCollectionToSend) {
                    Ticket.addTicketChatAttachments(ticketid, p + "/" + s);
                    outputDesk.sendBroadCast(intent);
                    ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(urlString)
                            .addHeaders("accesstoken", accesstoken)
                            .addMultipartFile("attachments", dfile.file);
                    ANRequest anRequest = builder.build();
                    ANResponse anResponse = anRequest.executeForString();
                    // Each successful response is read as a JSON array, and only its first object
                    // is added to files. A failed upload adds nothing, so files can be shorter
                    // than the list sent.
                    if (anResponse.isSuccess()) {
                        JSONArray returned = new JSONArray(anResponse.getResult().toString());
                        files.put(returned.getJSONObject(0));
                    }
                    p++;
                }
                } finally {
                Ticket.removeChatAttachmentCount(ticketid);
                outputDesk.sendBroadCast(intent);
                }
                jsonObject.put("content", files);
                jsonObject.put("file", true);
            }
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void sendDeleteEmailReply(TicketMessage ticketMessage) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "DREP");
            jsonObject.put("replyid", ticketMessage.messageid);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Marked as sent by the operator ("O"). Besides the ticket id and visitor, it carries the
     * assignee, department ids, followers, and the operator's id, name and access token taken from
     * OutputDesk.
     */
    public void sendTypingNotification(Ticket ticket) {
        try {
            OutputDesk desk = OutputDesk.getInstance();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sender", "O");
            jsonObject.put("type", "TN");
            jsonObject.put("ticketid", ticket.ticket_id);

            jsonObject.put(Ticket.C_ASSIGNEE, ticket.assignee);
            jsonObject.put(Ticket.C_DEPARTMENT_ID, ticket.department_id);
            jsonObject.put(Ticket.C_DEPARTMENT_PID, ticket.department_pid);

            jsonObject.put("visitor_id", ticket.from_id);
            jsonObject.put("msg", "Operator is typing");

            jsonObject.put("user_id", desk.user_id);
            jsonObject.put("name", desk.myname);
            jsonObject.put("accesstoken", desk.tcpClient.getClientConfig().accesstoken);
            jsonObject.put(Ticket.C_FOLLOWERS, ticket.getFollowersAsJsonArray());

            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void searchTicket(String findText, int pageNo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SEARTIC");
            jsonObject.put("searchval", findText);
            jsonObject.put("pageno", pageNo);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages back through one status: the date is the oldest updated-on value stored for that
     * status. The filter's department is added too.
     */
    public void requestMorePrimaryTicket(String primaryStatus) {
        try {
            String lastUpdatedOn = DatabaseAdapter.getInstance().getMinUpdatedOn(primaryStatus);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GTL");
            jsonObject.put("date", lastUpdatedOn);
            jsonObject.put("latest", false);
            jsonObject.put("status_id", primaryStatus);
            jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));
            sendJsonObject(jsonObject);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Same oldest-date paging under GLMT. mindate is left out when the database returns an empty
     * string, and no department is sent.
     */
    public void requestMoreTicket(String status) {
        try {
            String lastUpdatedOn = DatabaseAdapter.getInstance().getMinUpdatedOn(status);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GLMT");
            jsonObject.put("status", status);
            if (!lastUpdatedOn.isEmpty()) {
                jsonObject.put("mindate", lastUpdatedOn);
            }
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Page-number variant of GLMT. It sends pageno and the filter's department instead of a date.
     */
    public void requestMoreTicketWithPageNo(String status, int page) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GLMT");
            jsonObject.put("status", status);
            jsonObject.put("pageno", page);
            jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
        }
    }

    public void requestMentionList(int pageNo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GMENTL");
            jsonObject.put("pageno", pageNo);
            jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestRecentList(int pageNo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "DCALLHIS");
            jsonObject.put("pageno", pageNo);
            sendJsonObject(jsonObject);
        } catch (JSONException ignored) {
        }
    }

    public void pingServer() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "PING");
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void pongServer() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "PONG");
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestCannedResponseDetail(String cannedId) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cannedid", cannedId);
            jsonObject.put("type", "GCRD");
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void requestContactTicketList(String ticketId, String cid, int pageNo) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ticketid", ticketId);
            jsonObject.put("type", "GCONT");
            jsonObject.put("cid", cid);
            jsonObject.put("pageno", pageNo);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendReplySeen(String ticketid, JSONArray msgids) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("ticketid", ticketid);
            jsonObject.put("type", "RSEN");
            jsonObject.put("reply_ids", msgids);
            sendJsonObject(jsonObject);
        } catch (JSONException ignored) {
        }
    }

    public void requestMergeTicket(String query, String cemail, int pageno) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "GMTL");
            jsonObject.put("tcode", query);
            jsonObject.put("pageno", pageno);
            jsonObject.put("email", cemail);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The two ticket codes are joined to "" so they go out as JSON strings whatever their field
     * type.
     */
    public void sendSaveMergeTicket(Ticket currentTicket, MergeTicket selectedTicket) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SAVMER");
            jsonObject.put("mergeid", selectedTicket.mergeTicketid);
            jsonObject.put("primaryid", currentTicket.ticket_id);
            jsonObject.put("mergecode", "" + selectedTicket.ticketCode);
            jsonObject.put("primarycode", "" + currentTicket.ticket_code);
            jsonObject.put("primarysrc", currentTicket.src);
            jsonObject.put("mergestatus", selectedTicket.status);
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends on the calling thread, then runs the collector. The ticket's local tag list changes
     * only if the listener reports the tag as added.
     */
    public void sendSaveContactTag(Ticket selectedTicket, String tag) {
        try {
            TicketSCTListener listener = new TicketSCTListener();
            JsonCollector collector = outputDesk.tcpClient.createJsonCollector(listener);
            collector.setOnMessageListener(listener);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "SCT");
            jsonObject.put("contactid", selectedTicket.from_id);
            JSONArray tags = new JSONArray();
            tags.put(tag);
            jsonObject.put("tags", tags);
            sendJsonObject(jsonObject);
            collector.execute();
            if (listener.isAdded()) {
                selectedTicket.addContactTag(tag);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as sendSaveContactTag. The tag leaves the local ticket only when the listener
     * reports it removed.
     */
    public void sendRemoveContactTag(Ticket selectedTicket, String tag) {
        try {
            TicketRCTListener listener = new TicketRCTListener();
            JsonCollector collector = outputDesk.tcpClient.createJsonCollector(listener);
            collector.setOnMessageListener(listener);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "RCT");
            jsonObject.put("contactid", selectedTicket.from_id);
            JSONArray tags = new JSONArray();
            tags.put(tag);
            jsonObject.put("tags", tags);
            sendJsonObject(jsonObject);
            collector.execute();
            if (listener.isRemoved()) {
                selectedTicket.removeContactTag(tag);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Returns the listener's success flag after the collector has run. The local assignee is
     * updated only on success, and false is returned if the payload cannot be built.
     */
    public boolean sendTicketAssignee(Ticket selectedTicket, String assignee) {
        try {
            TicketASNCollectorListener listener = new TicketASNCollectorListener(selectedTicket.ticket_id);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "STD");
            jsonObject.put("ticketid", selectedTicket.ticket_id);
            jsonObject.put("assignee", assignee);
            JsonCollector jsonCollector = outputDesk.tcpClient.createJsonCollector(listener);
            jsonCollector.setOnMessageListener(listener);
            sendJsonObject(jsonObject);
            jsonCollector.execute();
            if (listener.isSuccess()) {
                selectedTicket.updateAssignee(assignee);
            }
            return listener.isSuccess();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void changeMyStatus(boolean availabel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "CS");
            // The status value is "1" when available and "A1" otherwise, and "force" is always
            // "1".
            jsonObject.put("status", availabel ? "1" : "A1");
            jsonObject.put("force", "1");
            sendJsonObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops once TicketStatus marks this status as completed. Otherwise it queues the page
     * TicketStatus holds for the status, and that status and page number are also given to
     * CONTicketListener.
     */
    public void requestContactLoginTickets(String status) {
        try {
            if (!TicketStatus.isCompleted(status)) {
                short pageNo = TicketStatus.getPageNo(status);
                CONTicketListener listener = new CONTicketListener(status, pageNo);
                JsonCollector collector = outputDesk.tcpClient.createJsonCollector(listener);
                collector.setOnMessageListener(listener);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "GCONTL");
                jsonObject.put("pageno", pageNo);
                jsonObject.put("status", status);
                jsonObject.put("department", Department.departmentIdFromNameForFilter(outputDesk.getFilter()));
                asyncSendJsonObjectWaitForResponse(jsonObject, collector);
            }
        } catch (JSONException ignored) {
        }

    }


}
